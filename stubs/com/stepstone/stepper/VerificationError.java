// Stand-in for the stepstone stepper library's VerificationError: what a step's verifyStep answers
// when it refuses to let the stepper advance. The app's steps always answer null (valid), so only
// the type is needed.
package com.stepstone.stepper;

public class VerificationError {
}
