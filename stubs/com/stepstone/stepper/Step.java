// Stand-in for the stepstone stepper library's Step: the contract of one page (a Fragment) of a
// StepperLayout. verifyStep decides whether the stepper may move on (null = valid).
package com.stepstone.stepper;

public interface Step {

    /** null when the step is valid; otherwise the error that keeps the stepper on this step. */
    VerificationError verifyStep();

    /** Called when the step becomes the shown one. */
    void onSelected();

    /** Called with the error verifyStep returned. */
    void onError(VerificationError error);
}
