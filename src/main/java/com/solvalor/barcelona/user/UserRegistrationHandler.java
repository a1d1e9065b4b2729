/*
 * Turns Jump's sign-in callbacks into a Guava future: the first of onSuccess or onFailure to fire
 * completes it with a RegistrationResult, which callers get from getRegistrationResultFuture.
 */
package com.solvalor.barcelona.user;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.janrain.android.Jump;

public class UserRegistrationHandler implements Jump.SignInResultHandler {

    /**
     * Each handler reports one outcome, because SettableFuture ignores every set call after the
     * first.
     */
    private final SettableFuture<RegistrationResult> registrationResultFuture;
    /**
     * Only stored and returned, and never used to build the result.
     */
    private final RegistrationType registrationType;

    public UserRegistrationHandler(RegistrationType registrationType) {
        this.registrationResultFuture = SettableFuture.create();
        this.registrationType = registrationType;
    }

    public ListenableFuture<RegistrationResult> getRegistrationResultFuture() {
        return registrationResultFuture;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    @Override
    public void onSuccess() {
        // A success carries no error, so the error slot is absent.
        RegistrationResult result = new RegistrationResult(
                RegistrationResult.RegistrationStatus.SUCCESS,
                Optional.<Jump.SignInResultHandler.SignInError>absent()
        );
        registrationResultFuture.set(result);
    }

    @Override
    public void onFailure(Jump.SignInResultHandler.SignInError signInError) {
        // The failure keeps Jump's error for callers to inspect; Optional.of throws on a null
        // error.
        RegistrationResult result = new RegistrationResult(
                RegistrationResult.RegistrationStatus.FAILURE,
                Optional.of(signInError)
        );
        registrationResultFuture.set(result);
    }

    public enum RegistrationType {
        TRADITIONAL,
        THIN,
        TWO_STEP
    }

}
