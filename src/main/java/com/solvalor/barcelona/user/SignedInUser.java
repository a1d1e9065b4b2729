/*
 * Wraps the sign-in service's record and derives from it the name the account shows while signed
 * in.
 */
package com.solvalor.barcelona.user;

import com.janrain.android.Jump;

/**
 * The signed-in account, read from the sign-in service's record.
 */
public class SignedInUser {
    /**
     * Kept as given and handed out unchanged by getCaptureRecord.
     */
    private final Jump.CaptureRecord captureRecord;

    public SignedInUser(Jump.CaptureRecord captureRecord) {
        this.captureRecord = captureRecord;
    }

    public Jump.CaptureRecord getCaptureRecord() {
        return captureRecord;
    }

    /**
     * Uses the display name unless it is empty, in which case the record's e-mail stands in. A new
     * AccountStatus is made on each call.
     */
    public AccountStatus getSignedInStatus() {
        return new AccountStatus(captureRecord.getDisplayName().isEmpty() ? captureRecord.getEmail() : captureRecord.getDisplayName());
    }

    /** How the account presents itself while signed in. */
    public static class AccountStatus {
        private final String accountDisplayName;

        AccountStatus(String accountDisplayName) {
            this.accountDisplayName = accountDisplayName;
        }

        public String getAccountDisplayName() {
            return accountDisplayName;
        }
    }
}
