/*
 * Button that draws its caption over the normal button drawing, limited to two lines and centered
 * vertically. setCaption stores the text and asks for a redraw. draw then wraps the caption into
 * at most two lines, or uses the caption's own line breaks if it has any. SavedState carries the
 * caption through instance state save and restore.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class TwoLinesButton extends AppCompatButton {

    Rect mBounds = new Rect();
    @Override
    public void draw(Canvas canvas) {
        // The normal button is drawn first, so the caption is painted on top of it.
        super.draw(canvas);

        //keep a reference because I will use it twice
        TextPaint textPaint = getPaint();
        canvas.save();
        boolean bMultilineCaption = caption.contains("\n");

        // Wrap width is the view width minus 5 pixels and the left padding; only the first two
        // wrapped lines are kept, each trimmed and with embedded newlines removed.
        StaticLayout textLayout = new StaticLayout(caption, textPaint, getWidth()-5-this.getTotalPaddingLeft(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        final int NUM_LINES = 2;
        int lines = textLayout.getLineCount();
        StringBuilder captionTwoLines = new StringBuilder();
        for (int i = 0; i < Math.min(lines, NUM_LINES); i++) {
            if (i > 0)
                captionTwoLines.append("\n");

            captionTwoLines.append(caption.substring(textLayout.getLineStart(i),textLayout.getLineEnd(i)).replace("\n", "").trim());
        }
        // A single line gets a trailing newline so the layout is two lines high. A short caption
        // is then placed at the same height as the first line of a two-line caption.
        if (lines == 1)
            captionTwoLines.append("\n");


        StaticLayout staticLayout = new StaticLayout(captionTwoLines.toString().replace("\n\n","\n"), textPaint, getWidth() - 5 - this.getTotalPaddingLeft(),
                Layout.Alignment.ALIGN_NORMAL, 1.f, 0, false);

        //translate the text on y axe
        // (bottom-top)/2 to vertically center the text in button
        int nYLocation = (getHeight() - staticLayout.getHeight()) / 2;
        if (bMultilineCaption) {
            //get the button bounds and resize the clipping to be no bigger than it will be
            canvas.save();
            // The clip cuts off text that would run into the right padding, because explicit lines
            // are drawn without wrapping.
            canvas.clipRect(0,0,this.getWidth()-this.getPaddingRight(),this.getBottom());
            drawMultilineText(caption, this.getTotalPaddingLeft(), nYLocation, textPaint, canvas);
            canvas.restore();
        } else {
            canvas.translate(this.getTotalPaddingLeft(), nYLocation);
            staticLayout.draw(canvas);

        }
        // This matches the save at the start of the method and undoes the translate from the
        // single-line branch.
        canvas.restore();
    }

    /**
     * Starts empty so draw can call contains before any setCaption.
     */
    private String caption = "";

    public TwoLinesButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setCaption(String sValue) {
        caption = sValue;
        invalidate();
    }


    void drawMultilineText(String text, int x, int y, Paint paint, Canvas canvas) {
        String[] lines = text.split("\n");
        int txtSize = 0;

        // The bounds of "Ig" cover both a tall letter and a descender, giving one line height;
        // line spacing is 1.2 times that height.
        paint.getTextBounds("Ig",0,2, mBounds);

        //interline
        txtSize = (int) (mBounds.height()*1.2);
        int currentY = 0;
        for (int i = 0; i < Math.min(lines.length,2); i++) {
            // Each line's baseline sits one line height below its top. With a height of 20, the
            // baselines are y+20 and y+44, and only the first two lines are drawn.
            canvas.drawText(lines[i], x, y+currentY +mBounds.height(), paint);
            currentY += txtSize;
        }
    }

    static class SavedState extends View.BaseSavedState {
        String stateToSave;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.stateToSave = in.readString();
        }

        /**
         * Writes the parent state first and then the caption, the same order the Parcel
         * constructor reads them back.
         */
        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.stateToSave);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }


    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        //end

        ss.stateToSave = caption;

        return ss;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        //begin boilerplate code so parent classes can restore state
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        //end

        caption = ss.stateToSave;
    }
}
