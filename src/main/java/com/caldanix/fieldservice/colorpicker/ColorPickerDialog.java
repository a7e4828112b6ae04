package com.caldanix.fieldservice.colorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog that offers a set of colours as round swatches in rows of a given number of columns
 * (layout R$layout.calendar_color_picker_dialog, swatches go into the table R$id.color_picker).
 * The selected colour carries a check mark; a tap on a swatch reports its colour to the
 * OnColorSelectedListener and closes the dialog.
 *
 * The listener is not kept when the dialog is recreated (after a rotation, for example); the
 * activity finds the dialog again by its tag and sets the listener anew.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    /** Big swatches, for wide screens. */
    public static final int SIZE_LARGE = 1;
    /** Small swatches. */
    public static final int SIZE_SMALL = 2;

    protected static final String KEY_TITLE_ID = "title_id";
    protected static final String KEY_COLORS = "colors";
    protected static final String KEY_SELECTED_COLOR = "selected_color";
    protected static final String KEY_COLUMNS = "columns";
    protected static final String KEY_SIZE = "size";

    protected int mTitleResId = R$string.color_picker_default_title;
    protected int[] mColors = null;
    protected int mSelectedColor;
    protected int mColumns;
    protected int mSize;

    private TableLayout mPalette;
    protected ColorPickerSwatch.OnColorSelectedListener mListener;

    public ColorPickerDialog() {
        // Empty constructor required for dialog fragments.
    }

    /**
     * @param titleResId string resource of the dialog title
     * @param colors the colours offered
     * @param selectedColor the colour marked as chosen
     * @param columns swatches per row
     * @param size SIZE_LARGE or SIZE_SMALL
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTitleResId = args.getInt(KEY_TITLE_ID, mTitleResId);
            mColors = args.getIntArray(KEY_COLORS);
            mSelectedColor = args.getInt(KEY_SELECTED_COLOR);
            mColumns = args.getInt(KEY_COLUMNS);
            mSize = args.getInt(KEY_SIZE);
        }
        if (savedInstanceState != null) {
            // The choice made so far survives a recreation.
            mSelectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR, mSelectedColor);
        }
        if (mColors == null) {
            mColors = new int[0];
        }
        if (mColumns <= 0) {
            mColumns = 4;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = requireActivity();

        View view = LayoutInflater.from(activity).inflate(R$layout.calendar_color_picker_dialog, null);
        mPalette = (TableLayout) view.findViewById(R$id.color_picker);
        drawPalette();

        return new AlertDialog.Builder(activity)
                .setTitle(mTitleResId)
                .setView(view)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_COLOR, mSelectedColor);
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        mSelectedColor = color;
        dismissAllowingStateLoss();
    }

    /** Fills the table with one swatch per colour, mColumns to a row. */
    private void drawPalette() {
        if (mPalette == null) {
            return;
        }
        mPalette.removeAllViews();
        Resources res = getResources();
        int swatchLength;
        int swatchMargin;
        if (mSize == SIZE_LARGE) {
            swatchLength = res.getDimensionPixelSize(R$dimen.color_swatch_large);
            swatchMargin = res.getDimensionPixelSize(R$dimen.color_swatch_margins_large);
        } else {
            swatchLength = res.getDimensionPixelSize(R$dimen.color_swatch_small);
            swatchMargin = res.getDimensionPixelSize(R$dimen.color_swatch_margins_small);
        }

        TableRow row = null;
        for (int i = 0; i < mColors.length; i++) {
            if (i % mColumns == 0) {
                row = new TableRow(getActivity());
                mPalette.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
            }
            int color = mColors[i];
            boolean selected = color == mSelectedColor;
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, selected, this);
            swatch.setContentDescription(selected
                    ? res.getString(R$string.color_swatch_description_selected, i + 1)
                    : res.getString(R$string.color_swatch_description, i + 1));
            TableRow.LayoutParams params = new TableRow.LayoutParams(swatchLength, swatchLength);
            params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
            row.addView(swatch, params);
        }
    }
}
