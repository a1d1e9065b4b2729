/*
 * Drives UserManager and the sign-in screens under Robolectric. The manager's status moves from
 * PREPARING to READY when the server config holds the sign-in keys, to a recoverable failure when
 * the server is unreachable, and to a fatal failure when the keys are missing. Most tests wait for
 * READY with awaitStatus, start activities with Robolectric, type into fields directly and click
 * buttons. They then check which containers are visible, along with error texts, toasts and
 * finishing state. Results of activities started for a result are passed back by hand through
 * receiveResult, since Robolectric only records activity starts.
 */
package com.solvalor.barcelona.user;

import static com.solvalor.barcelona.TestApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.janrain.android.Jump;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.TestApplication;
import com.solvalor.barcelona.activities.AccountCreationActivity;
import com.solvalor.barcelona.activities.EmailSignInActivity;
import com.solvalor.barcelona.activities.SignInActivity;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.upgrade.JanrainWiper;
import com.solvalor.stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** An app whose content server's config has no sign-in keys. */
    public static class NoSignInKeys extends TestApplication {
        @Override
        protected String baseUrl() {
            try {
                File dir = Files.createTempDirectory("nokeys").toFile();
                Files.write(new File(dir, "config.json").toPath(), "{\"keys\":{\"mparticle_key\":\"k\",\"mparticle_secret\":\"s\"}}".getBytes());
                return ContentServer.start(dir, 0).getBaseUrl();
            } catch (Exception e) {
                // baseUrl declares no checked exception, so failures are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    private static UserManager awaitStatus(UserManager.Status status) throws Exception {
        UserManager userManager = UserManager.Companion.getSharedInstance();
        // Status changes arrive asynchronously, so the test polls instead of reading the status
        // once.
        TestApplication.waitUntil(() -> userManager.getStatus() == status);
        return userManager;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static SignInActivity signInActivity(boolean fromSignUp) {
        return start(SignInActivity.class, SignInActivity.createIntent(BarcelonaApplication.getApplication(), fromSignUp));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns right after the click; whatever the create button starts may still be running.
     */
    private static AccountCreationActivity createAccount(String name, String email, String password) throws Exception {
        AccountCreationActivity activity = start(AccountCreationActivity.class,
                AccountCreationActivity.Companion.createIntent(BarcelonaApplication.getApplication(), false));
        type(activity, R.id.activity_account_creation_display_name, name);
        type(activity, R.id.activity_account_creation_email, email);
        type(activity, R.id.activity_account_creation_password, password);
        activity.findViewById(R.id.activity_account_creation_create_button).performClick();
        return activity;
    }

    @Test
    public void withTheSampleConfigTheManagerGoesFromPreparingToReady() throws Exception {
        UserManager userManager = UserManager.Companion.getSharedInstance();
        assertEquals(UserManager.Status.PREPARING, userManager.getStatus());
        assertFalse(userManager.canGetUserInfo());
        final List<UserManager.Status> heard = new ArrayList<>();
        // The listener is added while the manager is still preparing, so the READY change is among
        // the statuses it hears.
        userManager.addEventListener(heard::add);
        awaitStatus(UserManager.Status.READY);
        assertEquals(UserManager.Status.READY, heard.get(heard.size() - 1));
        assertTrue(userManager.canGetUserInfo());
        assertFalse(userManager.isSignedIn());
    }

    @Test
    @Config(application = TestApplication.Offline.class)
    public void withTheServerDownTheRetryButtonBringsReadyOnceTheServerIsBack() throws Exception {
        // The offline application has no reachable server, so preparing ends in the recoverable
        // failure, which shows the error container with a retry button.
        awaitStatus(UserManager.Status.PREPARE_FAILED_RECOVERABLE);
        SignInActivity activity = signInActivity(false);
        assertTrue(shown(activity, R.id.activity_janrain_error_container));
        assertTrue(shown(activity, R.id.activity_janrain_error_button));

        // Pointing the base URL at the test server before the click lets the retry succeed; the
        // same activity then switches to the logged-out container.
        System.setProperty(APIManager.BASE_URL_PROPERTY, TestApplication.server.getBaseUrl());
        activity.findViewById(R.id.activity_janrain_error_button).performClick();
        awaitStatus(UserManager.Status.READY);
        assertTrue(shown(activity, R.id.activity_janrain_logged_out_container));
        assertFalse(shown(activity, R.id.activity_janrain_error_container));
    }

    @Test
    @Config(application = NoSignInKeys.class)
    public void aConfigWithoutTheSignInKeysIsAFatalFailureWithoutRetry() throws Exception {
        // A config without the sign-in keys ends in the fatal failure, whose error container has
        // no retry button.
        awaitStatus(UserManager.Status.PREPARE_FAILED_FATAL);
        SignInActivity activity = signInActivity(false);
        assertTrue(shown(activity, R.id.activity_janrain_error_container));
        assertFalse(shown(activity, R.id.activity_janrain_error_button));
    }

    @Test
    public void accountCreationRegistersAndSignsInAndATakenEmailIsRefused() throws Exception {
        UserManager userManager = awaitStatus(UserManager.Status.READY);
        AccountCreationActivity blank = createAccount("Ada", "", "secret");
        // A blank e-mail is refused with this message right after the click, without waiting.
        assertEquals("Enter a display name, an e-mail and a password.", text(blank, R.id.activity_account_creation_error));

        AccountCreationActivity created = createAccount("Ada", "ada@example.org", "secret");
        // The status reads REGISTERING straight after the click; success then returns to READY and
        // finishes the screen.
        assertEquals(UserManager.Status.REGISTERING, userManager.getStatus());
        awaitStatus(UserManager.Status.READY);
        assertTrue(created.isFinishing());
        SignedInUser user = userManager.getSignedInUser().get();
        assertEquals("Ada", user.getSignedInStatus().getAccountDisplayName());
        assertEquals("ada@example.org", user.getCaptureRecord().getEmail());
        assertTrue(userManager.getAccessToken().isPresent());

        userManager.signOut();
        // The same address in other letter case counts as taken; the error arrives asynchronously,
        // hence the wait.
        AccountCreationActivity taken = createAccount("Ada 2", "ADA@example.org", "other");
        TestApplication.waitUntil(() -> !text(taken, R.id.activity_account_creation_error).isEmpty());
        assertEquals("An account already exists for ADA@example.org.", text(taken, R.id.activity_account_creation_error));
        assertFalse(taken.isFinishing());
        assertFalse(userManager.isSignedIn());

        // The SDK keeps its data in the file that the upgrader wipes.
        await(userManager.register("Bob", "bob@example.org", "pw"));
        assertTrue(userManager.isSignedIn());
        // After the file is deleted, the manager no longer reports a signed-in user.
        JanrainWiper.deleteJanrainResource(BarcelonaApplication.getApplication());
        assertFalse(userManager.isSignedIn());
    }

    @Test
    public void emailSignInRefusesAWrongPasswordAndFinishesWithTheRightOne() throws Exception {
        UserManager userManager = awaitStatus(UserManager.Status.READY);
        // Registering signs Ada in, so signing out leaves an existing account to sign into.
        await(userManager.register("Ada", "ada@example.org", "secret"));
        userManager.signOut();

        SignInActivity activity = signInActivity(false);
        activity.findViewById(R.id.activity_janrain_login_email_button).performClick();
        // The email button starts an activity for a result with EMAIL_SIGNIN_REQUEST_CODE; the
        // test starts EmailSignInActivity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInActivity.EMAIL_SIGNIN_REQUEST_CODE, started.requestCode);
        EmailSignInActivity email = start(EmailSignInActivity.class, started.intent);
        // With both fields empty, the screen shows its message at once.
        email.findViewById(R.id.activity_email_sign_in_button).performClick();
        assertEquals("Enter your e-mail and password.", text(email, R.id.activity_email_sign_in_error));

        type(email, R.id.activity_email_sign_in_email, "ada@example.org");
        type(email, R.id.activity_email_sign_in_password, "wrong");
        email.findViewById(R.id.activity_email_sign_in_button).performClick();
        TestApplication.waitUntil(() -> !text(email, R.id.activity_email_sign_in_error).isEmpty());
        assertEquals("Incorrect e-mail or password.", text(email, R.id.activity_email_sign_in_error));
        // A wrong password keeps the sign-in screen open and logged out, with no user signed in.
        assertTrue(shown(activity, R.id.activity_janrain_logged_out_container));
        assertFalse(activity.isFinishing() || userManager.isSignedIn());

        type(email, R.id.activity_email_sign_in_password, "secret");
        email.findViewById(R.id.activity_email_sign_in_button).performClick();
        TestApplication.waitUntil(email::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        // The e-mail screen's RESULT_OK is handed to the sign-in screen, which toasts the
        // signed-in address and finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Signed in as ada@example.org", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSignedInUserSeesTheAccountViewAndSignsOut() throws Exception {
        UserManager userManager = awaitStatus(UserManager.Status.READY);
        await(userManager.register("Ada", "ada@example.org", "secret"));
        SignInActivity activity = signInActivity(false);
        assertTrue(shown(activity, R.id.activity_janrain_logged_in_container));
        // When signed in, the screen shows the account container with the display name and the
        // toolbar title ACCOUNT.
        assertEquals("You are signed in as Ada.", text(activity, R.id.activity_janrain_user_logged_in_text_view));
        assertEquals("ACCOUNT", text(activity, R.id.barcelona_toolbar_container_title_text_view));

        // Sign-out updates the views at once: no wait comes between the click and the checks, and
        // the title becomes SIGN IN.
        activity.findViewById(R.id.activity_janrain_sign_out_button).performClick();
        assertTrue(shown(activity, R.id.activity_janrain_logged_out_container));
        assertFalse(shown(activity, R.id.activity_janrain_logged_in_container));
        assertEquals("SIGN IN", text(activity, R.id.barcelona_toolbar_container_title_text_view));
    }

    @Test
    public void aProviderSignInEndsSignedOutWithTheStandInsFailure() throws Exception {
        UserManager userManager = awaitStatus(UserManager.Status.READY);
        SignInActivity activity = signInActivity(false);
        // The first provider button shows the loading indicator and starts a provider page for a
        // result under FacebookSignInManager.REQUEST_CODE.
        activity.findViewById(R.id.activity_janrain_login_facebook_button).performClick();
        assertTrue(shown(activity, R.id.activity_janrain_loading_indicator));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookSignInManager.REQUEST_CODE, started.requestCode);
        Activity providerPage = start(Jump.ProviderSignInActivity.class, started.intent);
        // The provider page finishes as soon as it is set up, leaving its result code and intent
        // on its shadow.
        assertTrue(providerPage.isFinishing());
        // Another request code is not the manager's answer.
        FacebookSignInManager.getSharedInstance().onActivityResult(GoogleSignInManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        TestApplication.settle();
        assertEquals(UserManager.Status.SIGNING_IN, userManager.getStatus());

        // Handing the page's result to the sign-in screen ends the attempt: the status returns to
        // READY, a toast says the provider could not be reached, and the logged-out view is shown.
        shadowOf(activity).receiveResult(started.intent, shadowOf(providerPage).getResultCode(), shadowOf(providerPage).getResultIntent());
        awaitStatus(UserManager.Status.READY);
        assertEquals("Could not reach Facebook through signin.barcelona-news.example.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.activity_janrain_logged_out_container));

        // The second provider button ends the same way without the test passing any result, and
        // the user stays signed out on a screen that is still open.
        activity.findViewById(R.id.activity_janrain_login_linkedin_button).performClick();
        awaitStatus(UserManager.Status.READY);
        assertEquals("Could not reach LinkedIn through signin.barcelona-news.example.", ShadowToast.getTextOfLatestToast());
        assertFalse(userManager.isSignedIn() || activity.isFinishing());
    }

    @Test
    public void theAccountLinksFinishOrOpenTheOtherScreenAccordingToTheFlag() throws Exception {
        awaitStatus(UserManager.Status.READY);
        SignInActivity fromSignUp = signInActivity(true);
        // With the from-sign-up flag set, the create-account link finishes this screen instead of
        // starting another.
        fromSignUp.findViewById(R.id.activity_janrain_login_account_create_button).performClick();
        assertTrue(fromSignUp.isFinishing());

        SignInActivity alone = signInActivity(false);
        alone.findViewById(R.id.activity_janrain_login_account_create_button).performClick();
        Intent create = shadowOf(alone).getNextStartedActivity();
        assertEquals(AccountCreationActivity.class.getName(), create.getComponent().getClassName());
        // The account screen started from sign-in finishes on its sign-in link, going back instead
        // of opening a new sign-in screen.
        AccountCreationActivity fromSignIn = start(AccountCreationActivity.class, create);
        fromSignIn.findViewById(R.id.activity_account_creation_sign_in_link).performClick();
        assertTrue(fromSignIn.isFinishing());

        AccountCreationActivity elsewhere = start(AccountCreationActivity.class,
                AccountCreationActivity.Companion.createIntent(BarcelonaApplication.getApplication(), false));
        // Opened with the flag false, the account screen starts SignInActivity and marks it as
        // started from sign-up, so that screen's create-account link will finish it.
        elsewhere.findViewById(R.id.activity_account_creation_sign_in_link).performClick();
        Intent signIn = shadowOf(elsewhere).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra(SignInActivity.INTENT_EXTRA_KEY_INITIATED_FROM_SIGN_UP_ACTIVITY, false));
    }
}
