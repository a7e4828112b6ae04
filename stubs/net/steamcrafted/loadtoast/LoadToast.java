// Stand-in for the loadtoast library's LoadToast: a small bordered pill shown at the top of an
// activity's content, holding a spinner and a text while work runs; success() turns the spinner
// into a check mark and error() into a cross, and the toast then fades out.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {
    static final String TAG = "LoadToast";

    private static final long SHOW_RESULT_MS = 1200;
    private static final long FADE_MS = 300;
    private static final int SUCCESS_COLOR = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int ERROR_COLOR = Color.rgb(0xF4, 0x43, 0x36);

    private final Context context;
    private final LinearLayout view;
    private final ProgressBar spinner;
    private final TextView result;
    private final TextView label;
    private final GradientDrawable background;
    private int borderColor = Color.LTGRAY;
    private int borderWidthPx;
    private int translationY;
    private boolean finished;

    public LoadToast(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), dp(6), dp(16), dp(6));
        background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(24));
        view.setBackground(background);
        view.setElevation(dp(4));

        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        view.addView(spinner, new LinearLayout.LayoutParams(dp(28), dp(28)));
        result = new TextView(context);
        result.setGravity(Gravity.CENTER);
        result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        result.setVisibility(View.GONE);
        view.addView(result, new LinearLayout.LayoutParams(dp(28), dp(28)));
        label = new TextView(context);
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(dp(8));
        view.addView(label, labelParams);
        applyBorder();
    }

    /** Distance in pixels from the top of the content. */
    public LoadToast setTranslationY(int pixels) {
        translationY = pixels;
        view.setTranslationY(pixels);
        return this;
    }

    public LoadToast setText(String text) {
        label.setText(text);
        return this;
    }

    public LoadToast setBorderColor(int color) {
        borderColor = color;
        applyBorder();
        return this;
    }

    public LoadToast setBorderWidthDp(int widthDp) {
        borderWidthPx = dp(widthDp);
        applyBorder();
        return this;
    }

    public LoadToast show() {
        ViewGroup content = contentOf(context);
        if (content == null) {
            Log.w(TAG, "No activity content to show \"" + label.getText() + "\" in");
            return this;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        finished = false;
        spinner.setVisibility(View.VISIBLE);
        result.setVisibility(View.GONE);
        view.setAlpha(1f);
        view.setTranslationY(translationY);
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return this;
    }

    public void success() {
        finish("\u2713", SUCCESS_COLOR);
    }

    public void error() {
        finish("\u2715", ERROR_COLOR);
    }

    private void finish(String mark, int color) {
        if (finished) {
            return;
        }
        finished = true;
        spinner.setVisibility(View.GONE);
        result.setText(mark);
        result.setTextColor(color);
        result.setVisibility(View.VISIBLE);
        Log.d(TAG, label.getText() + " " + (color == SUCCESS_COLOR ? "succeeded" : "failed"));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                });
            }
        }, SHOW_RESULT_MS);
    }

    private void applyBorder() {
        background.setStroke(borderWidthPx, borderColor);
    }

    private static ViewGroup contentOf(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (!(c instanceof Activity)) {
            return null;
        }
        View content = ((Activity) c).findViewById(android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
