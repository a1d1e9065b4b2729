/*
 * Runs the sign-in screen and shows one of four panels: signed in, signed out with the provider
 * buttons, loading, or error, chosen from the shared UserManager's status. onCreate binds the
 * views and wires the buttons. It then records whether a user was already signed in, renders once,
 * and registers a listener that re-renders on each status change until onDestroy removes it.
 * Provider buttons hand off to SignInManager, and onActivityResult forwards results to the
 * Twitter, Facebook and Google managers. When the user moves from signed out to signed in, a toast
 * with their email appears and the activity finishes.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Optional;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.BarcelonaToolbar;
import com.solvalor.barcelona.BarcelonaToolbarContainer;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.propertyManager.ColorRef;
import com.solvalor.barcelona.propertyManager.FontRef;
import com.solvalor.barcelona.propertyManager.FontSizeRef;
import com.solvalor.barcelona.user.FacebookSignInManager;
import com.solvalor.barcelona.user.GoogleSignInManager;
import com.solvalor.barcelona.user.SignInManager;
import com.solvalor.barcelona.user.SignedInUser;
import com.solvalor.barcelona.user.TwitterSignInManager;
import com.solvalor.barcelona.user.UserManager;
import com.solvalor.barcelona.util.Util;

/**
 * Provides Janrain SSO capabilities for user login.
 */
public class SignInActivity extends BarcelonaActivity {
    /**
     * The key is prefixed with the class name so it cannot clash with extras from other screens.
     * It is read in onCreate with a default of false.
     */
    public static final String INTENT_EXTRA_KEY_INITIATED_FROM_SIGN_UP_ACTIVITY = SignInActivity.class.getName() + ".initiatedFromSignUpActivity";
    /**
     * When a result comes back with this request code, onActivityResult checks whether a user is
     * now signed in and, if so, closes the screen.
     */
    public static final int EMAIL_SIGNIN_REQUEST_CODE = 100;

    /**
     * This radius is passed to Util.makeButtonRound for every provider button and for the sign-out
     * button, so all of them share the same corner rounding.
     */
    private static final int SIGN_IN_BUTTON_RADIUS = 10;

    private RelativeLayout loggedInContainerView;
    private ScrollView loggedOutContainerView;
    private View loadingContainerView;
    private View errorContainerView;
    private TextView loggedInCTAText;
    private Button errorButton;

    private SignInManager signInManager;
    /**
     * Holds the sign-in state the screen last knew. updateView compares it with the live state to
     * spot a fresh sign-in. onCreate sets it and the sign-out button resets it to SIGNED_OUT;
     * nothing here ever sets it to SIGNED_IN afterwards.
     */
    private SignedInStatus previousSignInStatus;

    /**
     * Decides what the account-create link does: finish back to the caller, or open a new account
     * creation screen.
     */
    private boolean initiatedFromSignUpActivity = false;

    /**
     * Stores the caller flag as an extra so onCreate can restore it into
     * initiatedFromSignUpActivity.
     */
    public static Intent createIntent(Context context, boolean initiatedFromSignUpActivity) {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra(INTENT_EXTRA_KEY_INITIATED_FROM_SIGN_UP_ACTIVITY, initiatedFromSignUpActivity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_janrain_login);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.signin_background));

        loggedInContainerView = findViewById(R.id.activity_janrain_logged_in_container);
        loggedOutContainerView = findViewById(R.id.activity_janrain_logged_out_container);
        loadingContainerView = findViewById(R.id.activity_janrain_loading_indicator);
        errorContainerView = findViewById(R.id.activity_janrain_error_container);
        loggedInCTAText = findViewById(R.id.activity_janrain_user_logged_in_text_view);
        errorButton = findViewById(R.id.activity_janrain_error_button);

        // If the extra is missing, the screen behaves as if it was not opened from the sign-up
        // screen.
        initiatedFromSignUpActivity = getIntent().getBooleanExtra(INTENT_EXTRA_KEY_INITIATED_FROM_SIGN_UP_ACTIVITY, false);

        // Must run after the views are bound, because the error button's listener is attached to
        // the errorButton field found just above.
        configureButtons();

        signInManager = new SignInManager(this);
        // The snapshot must exist before updateView runs. If a user is already signed in on open,
        // this is SIGNED_IN, so updateView shows the signed-in panel instead of finishing at once.
        previousSignInStatus = UserManager.Companion.getSharedInstance().isSignedIn() ? SignedInStatus.SIGNED_IN : SignedInStatus.SIGNED_OUT;

        updateView();

        // Registered after the first render, so later status changes re-render the panels. The
        // matching remove in onDestroy stops the shared UserManager from calling into a destroyed
        // activity.
        UserManager.Companion.getSharedInstance().addEventListener(userManagerEventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // advertise the onActivityResult call to any of the sign in managers that might be waiting for the call to finish
        // account linking for Janrain
        TwitterSignInManager.getSharedInstance().onActivityResult(requestCode, resultCode, data);
        FacebookSignInManager.getSharedInstance().onActivityResult(requestCode, resultCode, data);
        GoogleSignInManager.getSharedInstance().onActivityResult(requestCode, resultCode, data);

        // Only the email request code gets extra handling here. Any other code is left to the
        // sign-in managers above.
        switch (requestCode) {
            case EMAIL_SIGNIN_REQUEST_CODE:
                verifyUserSignIn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserManager.Companion.getSharedInstance().removeEventListener(userManagerEventListener);
    }

    // ---- UI interaction ------------------------------------------------------------------------------------------

    private void updateView() {
        // Update the progress view to better reflect the current SDK state.
        UserManager userManager = UserManager.Companion.getSharedInstance();
        // The status is read once and drives the panel switch below. The signed-in check just
        // after it queries the manager again.
        UserManager.Status status = userManager.getStatus();

        // Example: the screen opened signed out (previousSignInStatus SIGNED_OUT) and the manager
        // now reports a user. verifyUserSignIn toasts and finishes, and the early return skips
        // redrawing a screen that is closing.
        if (previousSignInStatus == SignedInStatus.SIGNED_OUT && userManager.isSignedIn()) {
            verifyUserSignIn();
            return;
        }

        // Runs on every render because the toolbar title depends on whether a user is signed in.
        configureToolbar();

        // A status not listed in a case leaves every panel's visibility as it was.
        switch (status) {
            case READY:
                errorContainerView.setVisibility(View.INVISIBLE);
                loadingContainerView.setVisibility(View.INVISIBLE);

                Optional<SignedInUser> signedInUser = userManager.getSignedInUser();

                boolean isUserSignedIn = signedInUser.isPresent();
                if (isUserSignedIn) {
                    // The account display name is formatted into the sign-out call-to-action
                    // string, so the signed-in panel shows who is signed in.
                    String accountDisplayName = signedInUser.get().getSignedInStatus().getAccountDisplayName();
                    loggedInCTAText.setText(String.format(getResources().getString(R.string.janrain_signout_cta_text), accountDisplayName));
                }

                // The signed-in and signed-out panels are set opposite ways, so exactly one is
                // visible in the READY state.
                loggedInContainerView.setVisibility(isUserSignedIn ? View.VISIBLE : View.INVISIBLE);
                loggedOutContainerView.setVisibility(isUserSignedIn ? View.INVISIBLE : View.VISIBLE);
                break;

            // Every in-progress status hides all content and shows only the loading indicator.
            case PREPARING:
            case SIGNING_IN:
            case SENDING_FORGOT_PASSWORD:
            case RECONFIGURING:
            case REGISTERING:
                loggedInContainerView.setVisibility(View.INVISIBLE);
                loggedOutContainerView.setVisibility(View.INVISIBLE);
                errorContainerView.setVisibility(View.INVISIBLE);
                loadingContainerView.setVisibility(View.VISIBLE);
                break;

            // A fatal failure shows the error panel without the retry button, so the user has no
            // way to retry from this screen.
            case PREPARE_FAILED_FATAL:
                loggedInContainerView.setVisibility(View.INVISIBLE);
                loggedOutContainerView.setVisibility(View.INVISIBLE);

                errorContainerView.setVisibility(View.VISIBLE);
                errorButton.setVisibility(View.INVISIBLE);
                loadingContainerView.setVisibility(View.INVISIBLE);
                break;

            // A recoverable failure shows the same error panel but makes the retry button visible.
            case PREPARE_FAILED_RECOVERABLE:
                loggedInContainerView.setVisibility(View.INVISIBLE);
                loggedOutContainerView.setVisibility(View.INVISIBLE);

                errorContainerView.setVisibility(View.VISIBLE);
                errorButton.setVisibility(View.VISIBLE);
                loadingContainerView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void configureButtons() {
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager userManager = UserManager.Companion.getSharedInstance();
                // The status is checked again at tap time, so retry() is called only while the
                // failure is still recoverable, even if the status has changed since the panel was
                // drawn.
                if(userManager.getStatus() == UserManager.Status.PREPARE_FAILED_RECOVERABLE) {
                    userManager.retry();
                }
            }
        });

        Button emailButton = findViewById(R.id.activity_janrain_login_email_button);
        Util.makeButtonRound(emailButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_email_button_background));

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every provider button follows the same pattern: round it, color it, and pass its
                // variant to SignInManager, which starts the flow.
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.EMAIL);
            }
        });


        Button facebookButton = findViewById(R.id.activity_janrain_login_facebook_button);
        Util.makeButtonRound(facebookButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_facebook_button_background));

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.FACEBOOK);
            }
        });

        Button googleButton = findViewById(R.id.activity_janrain_login_google_button);
        Util.makeButtonRound(googleButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_google_button_background));

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.GOOGLE);
            }
        });

        Button twitterButton = findViewById(R.id.activity_janrain_login_twitter_button);
        Util.makeButtonRound(twitterButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_twitter_button_background));

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.TWITTER);
            }
        });

        Button linkedinButton = findViewById(R.id.activity_janrain_login_linkedin_button);
        Util.makeButtonRound(linkedinButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_linkedin_button_background));

        linkedinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.LINKEDIN);
            }
        });

        Button yahooButton = findViewById(R.id.activity_janrain_login_yahoo_button);
        Util.makeButtonRound(yahooButton, SIGN_IN_BUTTON_RADIUS, getResources().getColor(R.color.janrain_yahoo_button_background));

        yahooButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInManager.performSignInActionForVariant(SignInManager.SignInVariant.YAHOO);
            }
        });

        Button signOutButton = findViewById(R.id.activity_janrain_sign_out_button);
        Util.makeButtonRound(signOutButton, SIGN_IN_BUTTON_RADIUS, ColorRef.PRIMARY.get());

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After signing out, the status change reaches updateView through the listener.
                UserManager.Companion.getSharedInstance().signOut();
                // Resetting the snapshot means that if the user signs in again on this same
                // screen, updateView treats it as a fresh sign-in and finishes.
                previousSignInStatus = SignedInStatus.SIGNED_OUT;
            }
        });

        TextView accountCreateButton = findViewById(R.id.activity_janrain_login_account_create_button);
        // A ColorStateList uses the first state set that matches. The pressed entry must come
        // before the empty default set, or the default would always win.
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{}                               // default
        }, new int[]{
                ColorRef.ACCOUNT_CREATE_BUTTON_PRESSED.get(),
                ColorRef.PRIMARY.get()
        });
        // The link stays plain text and uses the primary color, switching to the pressed color
        // only while touched.
        accountCreateButton.setTextColor(colorStateList);
        accountCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if this sign in activity was initiated from the sign up activity, it's parent(or root) activity must be the sign up activity as well...so, we
                // will simply finish this sign in activity in this case to reveal the sign up activity so that the user can create an account for real
                if (initiatedFromSignUpActivity) {
                    finish();
                } else {
                    // create and start new sign up activity (this must be pushed on to the back-stack so that we can return to this sign in activity with a back press
                    Intent intent = AccountCreationActivity.Companion.createIntent(SignInActivity.this, true);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * If no user is present this does nothing, and the screen stays open showing whatever panel
     * updateView chose.
     */
    private void verifyUserSignIn() {
        // verify the user's signin status...if signed in, present the post sign-in hooks and exit within this block
        // if not signed in simply return to setup any other actions
        Optional<SignedInUser> signedInUser = UserManager.Companion.getSharedInstance().getSignedInUser();
        if (signedInUser.isPresent()) {
            presentSignedInToastAndFinish(signedInUser.get());
        }
    }

    private void presentSignedInToastAndFinish(SignedInUser signedInUser) {
        // The toast is built from the application context rather than this activity, which
        // finishes right after showing it. The message includes the email from the user's capture
        // record.
        Toast successToast = Toast.makeText(BarcelonaApplication.getApplication().getApplicationContext(),
                getString(R.string.activity_signin_success_toast_message, signedInUser.getCaptureRecord().getEmail()), Toast.LENGTH_SHORT);
        // Centered on screen, with zero x and y offset.
        successToast.setGravity(Gravity.CENTER, 0, 0);
        successToast.show();

        finish();
    }

    /**
     * Called from each updateView pass, so the support action bar is set again on every status
     * change.
     */
    private void configureToolbar() {
        BarcelonaToolbarContainer signInToolbarContainer = findViewById(R.id.activity_janrain_login_toolbar_wrapper);
        // hide the front page masthead...mastheads are front-page specific visual elements that we don't want to use here
        signInToolbarContainer.setMastheadVisible(false);
        BarcelonaToolbar signInToolbar = signInToolbarContainer.findViewById(R.id.barcelona_toolbar);

        // display the Title
        TextView titleView = signInToolbarContainer.findViewById(R.id.barcelona_toolbar_container_title_text_view);
        titleView.setVisibility(View.VISIBLE);
        boolean isSignedIn = UserManager.Companion.getSharedInstance().isSignedIn();
        // Example: when signed in, the account-header string is shown upper-cased, otherwise the
        // sign-in string, each using the subscription navbar font, size and color.
        signInToolbarContainer.applyTitleTextAttributes(
                getString(isSignedIn ? R.string.settings_account_header : R.string.settings_janrain_sign_in).toUpperCase(),
                FontRef.SUBSCRIPTION_NAVBAR_TITLE.get(),
                FontSizeRef.SUBSCRIPTION_NAVBAR_TITLE.get(),
                ColorRef.SUBSCRIPTION_NAVBAR_TITLE.get(),
                true);

        // The action bar setup is skipped if the container holds no toolbar view. The title text
        // above is still applied.
        if (signInToolbar != null) {
            this.setSupportActionBar(signInToolbar);

            ActionBar actionBar = this.getSupportActionBar();
            // The up arrow is shown and the action bar's own title is hidden, because the
            // container's title view already displays it.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            Util.tintToolbarBackButton(actionBar, this);
        }
    }

    // ---- Janrain SSO listener ------------------------------------------------------------------------------------

    private UserManager.EventListener userManagerEventListener = new UserManager.EventListener() {
        @Override
        public void statusChanged(UserManager.Status status) {
            // Every status change re-renders, and that render may detect a new sign-in and finish
            // the activity.
            updateView();
        }
    };

    /**
     * Only two states are needed here, because the finer progress states come from
     * UserManager.Status.
     */
    public enum SignedInStatus {
        SIGNED_IN,
        SIGNED_OUT
    }
}
