/*
 * Pairs a registration status with an optional sign-in error, both set once in the constructor and
 * read through getters.
 */
package com.solvalor.barcelona.user;

import com.google.common.base.Optional;
import com.janrain.android.Jump;

/**
 * The outcome of a registration: success, or failure with the sign-in service's error.
 */
public class RegistrationResult {
    private final RegistrationStatus status;
    /**
     * The constructor accepts absent for either status; nothing here ties the error's presence to
     * FAILURE.
     */
    private final Optional<Jump.SignInResultHandler.SignInError> signInError;

    public RegistrationResult(RegistrationStatus status, Optional<Jump.SignInResultHandler.SignInError> signInError) {
        this.status = status;
        this.signInError = signInError;
    }

    public RegistrationStatus getStatus() {
        return status;
    }

    public Optional<Jump.SignInResultHandler.SignInError> getSignInError() {
        return signInError;
    }

    public enum RegistrationStatus {
        SUCCESS,
        FAILURE
    }
}
