/*
 * Turns a chosen sign-in variant into the matching flow. Email opens its own screen for a result.
 * Facebook, Google and Twitter go through their shared provider managers, and LinkedIn and Yahoo
 * go through UserManager's dialog. Each provider flow gets a handler that logs the outcome and, on
 * failure, shows the error.
 */
package com.solvalor.barcelona.user;

import android.app.Activity;
import android.widget.Toast;

import com.janrain.android.Jump;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.activities.EmailSignInActivity;
import com.solvalor.barcelona.activities.SignInActivity;

import java.util.Locale;

/**
 * Starts the sign-in flow of each variant from the sign-in screen. A success reaches the screen
 * through UserManager's status; a failure is shown here.
 */
public class SignInManager {
    private final Activity activity;

    public SignInManager(Activity activity) {
        this.activity = activity;
    }

    public void performSignInActionForVariant(SignInVariant variant) {
        switch (variant) {
            case EMAIL:
                // The email screen's answer comes back to the activity's onActivityResult under
                // EMAIL_SIGNIN_REQUEST_CODE, not to a handler here.
                activity.startActivityForResult(EmailSignInActivity.createIntent(activity), SignInActivity.EMAIL_SIGNIN_REQUEST_CODE);
                break;
            case FACEBOOK:
                FacebookSignInManager.getSharedInstance().signIn(activity, resultHandler(variant));
                break;
            case GOOGLE:
                GoogleSignInManager.getSharedInstance().signIn(activity, resultHandler(variant));
                break;
            case TWITTER:
                TwitterSignInManager.getSharedInstance().signIn(activity, resultHandler(variant));
                break;
            case LINKEDIN:
            case YAHOO:
                // With no shared UserManager yet, a LinkedIn or Yahoo choice does nothing.
                // Otherwise the lower-cased enum name is the provider, e.g. YAHOO gives "yahoo".
                UserManager userManager = UserManager.Companion.getSharedInstance();
                if (userManager != null) {
                    userManager.signInWithProvider(activity, variant.name().toLowerCase(Locale.ROOT), resultHandler(variant));
                }
                break;
        }
    }

    /**
     * A fresh handler is made for each sign-in, so the variant named in its logs is the one the
     * flow was started for.
     */
    private Jump.SignInResultHandler resultHandler(final SignInVariant variant) {
        return new Jump.SignInResultHandler() {
            @Override
            public void onSuccess() {
                Log.d("Signed in with %s", variant);
            }

            @Override
            public void onFailure(SignInError error) {
                Log.d("Sign-in with %s failed: %s", variant, error);
                Toast.makeText(activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    public enum SignInVariant {
        EMAIL,
        FACEBOOK,
        GOOGLE,
        TWITTER,
        LINKEDIN,
        YAHOO
    }
}
