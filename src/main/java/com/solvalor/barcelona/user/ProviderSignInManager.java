package com.solvalor.barcelona.user;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Optional;
import com.janrain.android.Jump;
import com.mindsea.library.logging.Log;

/**
 * Sign-in through a provider whose own sign-in page is started for a result; the page's answer comes
 * back through onActivityResult of the starting activity, which passes it on here.
 */
public abstract class ProviderSignInManager {
    private final String provider;
    private final int requestCode;
    private Optional<Jump.SignInResultHandler> pendingHandler = Optional.absent();

    ProviderSignInManager(String provider, int requestCode) {
        this.provider = provider;
        this.requestCode = requestCode;
    }

    /** Starts the provider's page from the activity; the handler hears the answer. */
    public void signIn(Activity activity, Jump.SignInResultHandler handler) {
        UserManager userManager = UserManager.Companion.getSharedInstance();
        // Without a UserManager the handler is used untracked, so no SIGNING_IN status is shown. A
        // second signIn replaces the pending handler, and the earlier one never hears an answer.
        pendingHandler = Optional.of(userManager == null ? handler : userManager.trackSignIn(handler));
        activity.startActivityForResult(Jump.createProviderSignInIntent(activity, provider), requestCode);
    }

    /** Takes the answer to its own request; other results are not its business. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or arriving with nothing pending, is ignored.
        if (requestCode != this.requestCode || !pendingHandler.isPresent()) {
            return;
        }
        Log.d("%s sign-in answered with result %d", provider, resultCode);
        Jump.SignInResultHandler handler = pendingHandler.get();
        // Cleared before completing, so a repeated result for the same code is not delivered
        // twice.
        pendingHandler = Optional.absent();
        Jump.completeProviderSignIn(provider, resultCode, data, handler);
    }
}
