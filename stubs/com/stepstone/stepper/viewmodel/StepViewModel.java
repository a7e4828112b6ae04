// Stand-in for the stepstone stepper library's StepViewModel: what the stepper's navigation shows
// for one step (title, back button label and back button icon), built with StepViewModel.Builder.
package com.stepstone.stepper.viewmodel;

import android.content.Context;

public class StepViewModel {

    /** Marks a label or icon that was not set. */
    public static final int NULL_VALUE = -1;

    private final CharSequence title;
    private final CharSequence backButtonLabel;
    private final int backButtonStartDrawableResId;

    private StepViewModel(CharSequence title, CharSequence backButtonLabel, int backButtonStartDrawableResId) {
        this.title = title;
        this.backButtonLabel = backButtonLabel;
        this.backButtonStartDrawableResId = backButtonStartDrawableResId;
    }

    public CharSequence getTitle() {
        return title;
    }

    /** The label, or null to use the stepper's default. */
    public CharSequence getBackButtonLabel() {
        return backButtonLabel;
    }

    /** Icon resource drawn before the back label, or NULL_VALUE for none. */
    public int getBackButtonStartDrawableResId() {
        return backButtonStartDrawableResId;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence backButtonLabel;
        private int backButtonStartDrawableResId = NULL_VALUE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** A string resource id; NULL_VALUE keeps the default label. */
        public Builder setBackButtonLabel(int labelResId) {
            this.backButtonLabel = labelResId == NULL_VALUE ? null : context.getText(labelResId);
            return this;
        }

        /** A drawable resource id, or NULL_VALUE (or 0) for no icon. */
        public Builder setBackButtonStartDrawableResId(int drawableResId) {
            this.backButtonStartDrawableResId = drawableResId == 0 ? NULL_VALUE : drawableResId;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(title, backButtonLabel, backButtonStartDrawableResId);
        }
    }
}
