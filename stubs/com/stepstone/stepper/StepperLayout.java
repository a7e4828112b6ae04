// Stand-in for the stepstone stepper library's StepperLayout: shows the steps of an
// AbstractFragmentStepAdapter one at a time in a pager that cannot be swiped, with a bottom bar of
// Back, a dot per step and Next (Complete on the last step). Next verifies the step first; Back on
// the first step and Complete on the last are handed to the StepperListener.
package com.stepstone.stepper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        /** The Complete button on the last step was pressed and the step verified. */
        void onCompleted(View completeButton);

        /** The shown step's verifyStep returned this error. */
        void onError(VerificationError verificationError);

        /** The step at this position is now shown. */
        void onStepSelected(int newStepPosition);

        /** Back was pressed on the first step. */
        void onReturn();
    }

    private static final String LABEL_BACK = "BACK";
    private static final String LABEL_NEXT = "NEXT";
    private static final String LABEL_COMPLETE = "COMPLETE";

    private TextView titleView;
    private ViewPager pager;
    private Button backButton;
    private Button nextButton;
    private DotsView dotsView;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateNavigation();
        }
    };

    public StepperLayout(Context context) {
        super(context);
        init(context);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StepperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        titleView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pager = new LockedViewPager(context);
        // A fixed id derived from this layout's id: the pager's fragments are tagged with it and
        // must find the same container again when the activity is recreated.
        int ownId = getId();
        pager.setId(ownId != NO_ID ? (ownId & 0x00FFFFFF) | 0x7E000000 : 0x7E5E0001);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNavigation();
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int barPadding = (int) (8 * density);
        bar.setPadding(barPadding, 0, barPadding, 0);

        backButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        backButton.setText(LABEL_BACK);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        bar.addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        dotsView = new DotsView(context);
        bar.addView(dotsView, new LayoutParams(0, (int) (24 * density), 1f));

        nextButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        nextButton.setText(LABEL_NEXT);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked(v);
            }
        });
        bar.addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (56 * density)));
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the adapter's steps from the first one. The listener hears about the first step once
     * the current pass of the UI thread is over, so a caller may finish its setup first.
     */
    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0, false);
        updateNavigation();
        final AbstractFragmentStepAdapter shown = adapter;
        post(new Runnable() {
            @Override
            public void run() {
                if (StepperLayout.this.adapter == shown && shown.getCount() > 0) {
                    notifySelected(pager.getCurrentItem());
                }
            }
        });
    }

    public AbstractFragmentStepAdapter getAdapter() {
        return adapter;
    }

    private int getCurrentStepPosition() {
        return pager.getCurrentItem();
    }

    /** Moves to the position without verifying the shown step. */
    private void setCurrentStepPosition(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        pager.setCurrentItem(position, true);
        updateNavigation();
        notifySelected(position);
    }

    private void onBackClicked() {
        int position = getCurrentStepPosition();
        if (position <= 0) {
            if (listener != null) {
                listener.onReturn();
            }
        } else {
            setCurrentStepPosition(position - 1);
        }
    }

    private void onNextClicked(View button) {
        if (adapter == null) {
            return;
        }
        int position = getCurrentStepPosition();
        Step step = adapter.findStep(position);
        VerificationError error = step != null ? step.verifyStep() : null;
        if (error != null) {
            step.onError(error);
            if (listener != null) {
                listener.onError(error);
            }
            return;
        }
        if (position >= adapter.getCount() - 1) {
            if (listener != null) {
                listener.onCompleted(button);
            }
        } else {
            setCurrentStepPosition(position + 1);
        }
    }

    private void notifySelected(int position) {
        if (listener != null) {
            listener.onStepSelected(position);
        }
        if (adapter != null) {
            Step step = adapter.findStep(position);
            if (step != null) {
                step.onSelected();
            }
        }
    }

    /** Sets the bar and title from the shown step's view model. */
    private void updateNavigation() {
        int count = adapter == null ? 0 : adapter.getCount();
        int position = pager.getCurrentItem();
        dotsView.setState(count, position);
        if (adapter == null || count == 0) {
            titleView.setVisibility(GONE);
            return;
        }
        StepViewModel model = adapter.getViewModel(position);
        CharSequence title = model.getTitle();
        if (title == null || title.length() == 0) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
        CharSequence backLabel = model.getBackButtonLabel();
        backButton.setText(backLabel != null ? backLabel : LABEL_BACK);
        int icon = model.getBackButtonStartDrawableResId();
        backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(icon != StepViewModel.NULL_VALUE ? icon : 0, 0, 0, 0);
        nextButton.setText(position >= count - 1 ? LABEL_COMPLETE : LABEL_NEXT);
    }

    /** A pager that moves only through the stepper's buttons. */
    private static class LockedViewPager extends ViewPager {
        LockedViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }

    /** One dot per step; the shown step's dot is full, the others are faint. */
    private class DotsView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int count;
        private int current;

        DotsView(Context context) {
            super(context);
        }

        void setState(int count, int current) {
            this.count = count;
            this.current = current;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (count <= 1) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            float radius = 4 * density;
            float gap = 12 * density;
            float total = (count - 1) * gap;
            float startX = (getWidth() - total) / 2f;
            float cy = getHeight() / 2f;
            ColorStateList colors = nextButton.getTextColors();
            int color = colors != null ? colors.getDefaultColor() : 0xFF000000;
            for (int i = 0; i < count; i++) {
                paint.setColor(color);
                paint.setAlpha(i == current ? 255 : 80);
                canvas.drawCircle(startX + i * gap, cy, radius, paint);
            }
        }
    }
}
