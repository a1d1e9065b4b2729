// Stand-in for the Janrain Jump sign-in SDK: keeps registered accounts and the signed-in record in its own
// SharedPreferences and reaches no sign-in service; a social provider, which it cannot reach, answers with a failure.
package com.janrain.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Jump {
    /** The SDK's own preferences file (the app's JanrainWiper deletes it by this name). */
    public static final String PREFERENCES_NAME = "janrain_jump";

    private static final String ACCOUNT_KEY_PREFIX = "account:";
    private static final String SIGNED_IN_KEY = "signed_in_user";

    private static final Map<String, String> PROVIDER_NAMES = new HashMap<>();

    static {
        for (String name : new String[] {"Facebook", "Google", "Twitter", "LinkedIn", "Yahoo"}) {
            PROVIDER_NAMES.put(name.toLowerCase(Locale.ROOT), name);
        }
    }

    private static Context context;
    private static String captureDomain;

    private Jump() {}

    /** Configures the SDK with the app's Janrain keys; every one is required. */
    public static synchronized void init(Context context, String appId, String captureDomain, String captureClientId) {
        for (String value : new String[] {appId, captureDomain, captureClientId}) {
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException("Jump needs an app id, a capture domain and a client id");
            }
        }
        Jump.context = context.getApplicationContext();
        Jump.captureDomain = captureDomain;
    }

    /**
     * The password is checked against an account that registerNewUser stored on this device;
     * Janrain's SDK sends the credentials to its Capture service instead, so an account made
     * anywhere else never signs in here.
     */
    public static void performTraditionalSignIn(final String email, final String password, final SignInResultHandler handler) {
        answer(handler, new Answer() {
            @Override
            public SignInResultHandler.SignInError run(SharedPreferences preferences) throws JSONException {
                JSONObject account = findAccount(preferences, email);
                if (account == null || !account.getString("hash").equals(hash(account.getString("salt"), password))) {
                    return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.INVALID_CREDENTIALS,
                            "Incorrect e-mail or password.");
                }
                signIn(preferences, account);
                return null;
            }
        });
    }

    /** Registers a new account and signs it in; an e-mail that already has an account is refused. */
    public static void registerNewUser(final String email, final String password, final String displayName,
                                       final SignInResultHandler handler) {
        // The account, with a salted SHA-256 hash of the password, is kept only in this app's
        // preferences; Janrain's SDK creates the user record on its Capture service.
        answer(handler, new Answer() {
            @Override
            public SignInResultHandler.SignInError run(SharedPreferences preferences) throws JSONException {
                if (isBlank(email) || isBlank(password) || isBlank(displayName)) {
                    return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.MISSING_FIELDS,
                            "A display name, an e-mail and a password are required.");
                }
                if (findAccount(preferences, email) != null) {
                    return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.EMAIL_IN_USE,
                            String.format("An account already exists for %s.", email.trim()));
                }
                byte[] saltBytes = new byte[16];
                new SecureRandom().nextBytes(saltBytes);
                String salt = hex(saltBytes);
                JSONObject account = new JSONObject().put("email", email.trim()).put("displayName", displayName.trim())
                        .put("salt", salt).put("hash", hash(salt, password));
                preferences.edit().putString(accountKey(email), account.toString()).apply();
                signIn(preferences, account);
                return null;
            }
        });
    }

    /** Sign-in through a provider's web dialog. */
    public static void showSignInDialog(Activity fromActivity, final String provider, SignInResultHandler handler) {
        // The activity is ignored and no dialog appears: the handler hears NOT_CONFIGURED before
        // init and PROVIDER_UNREACHABLE after it. Janrain's SDK would show the provider's sign-in
        // page in a web view.
        answer(handler, new Answer() {
            @Override
            public SignInResultHandler.SignInError run(SharedPreferences preferences) {
                return reachProvider(provider);
            }
        });
    }

    /** The provider's own sign-in page, for an app that starts it for a result and hands that to completeProviderSignIn. */
    public static Intent createProviderSignInIntent(Context context, String provider) {
        return new Intent(context, ProviderSignInActivity.class).putExtra(ProviderSignInActivity.EXTRA_PROVIDER, provider);
    }

    public static void completeProviderSignIn(final String provider, final int resultCode, final Intent data, SignInResultHandler handler) {
        answer(handler, new Answer() {
            @Override
            public SignInResultHandler.SignInError run(SharedPreferences preferences) {
                if (data == null || !data.hasExtra(ProviderSignInActivity.EXTRA_ERROR_MESSAGE)) {
                    return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.CANCELLED,
                            String.format("Sign-in with %s was cancelled.", providerName(provider)));
                }
                return new SignInResultHandler.SignInError(
                        SignInResultHandler.SignInError.FailureReason.valueOf(data.getStringExtra(ProviderSignInActivity.EXTRA_ERROR_REASON)),
                        data.getStringExtra(ProviderSignInActivity.EXTRA_ERROR_MESSAGE));
            }
        });
    }

    /** The signed-in user's record, or null when no one is signed in. */
    public static synchronized CaptureRecord getSignedInUser() {
        if (context == null) {
            return null;
        }
        String record = preferences(context).getString(SIGNED_IN_KEY, null);
        try {
            return record == null ? null : new CaptureRecord(new JSONObject(record));
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable signed-in record", e);
        }
    }

    public static synchronized void signOutCaptureUser(Context context) {
        preferences(context).edit().remove(SIGNED_IN_KEY).apply();
    }

    private interface Answer {
        /** Does the work; null means success. */
        SignInResultHandler.SignInError run(SharedPreferences preferences) throws JSONException;
    }

    /** Like the service's answers, the handler hears this one later, on the main thread. */
    private static void answer(final SignInResultHandler handler, final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SignInResultHandler.SignInError error;
                synchronized (Jump.class) {
                    try {
                        error = context == null
                                ? new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.NOT_CONFIGURED,
                                        "Sign-in is not configured.")
                                : answer.run(preferences(context));
                    } catch (JSONException e) {
                        throw new IllegalStateException("Unreadable account record", e);
                    }
                }
                if (error == null) {
                    handler.onSuccess();
                } else {
                    handler.onFailure(error);
                }
            }
        });
    }

    private static synchronized SignInResultHandler.SignInError reachProvider(String provider) {
        if (context == null) {
            return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.NOT_CONFIGURED,
                    "Sign-in is not configured.");
        }
        return new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.PROVIDER_UNREACHABLE,
                String.format("Could not reach %s through %s.", providerName(provider), captureDomain));
    }

    private static String providerName(String provider) {
        String name = PROVIDER_NAMES.get(provider);
        return name == null ? provider : name;
    }

    private static void signIn(SharedPreferences preferences, JSONObject account) throws JSONException {
        // The access token is a random UUID made on the device, not one issued by the sign-in
        // service.
        JSONObject record = new JSONObject().put("email", account.getString("email"))
                .put("displayName", account.getString("displayName")).put("accessToken", UUID.randomUUID().toString());
        preferences.edit().putString(SIGNED_IN_KEY, record.toString()).apply();
    }

    private static JSONObject findAccount(SharedPreferences preferences, String email) throws JSONException {
        String account = isBlank(email) ? null : preferences.getString(accountKey(email), null);
        return account == null ? null : new JSONObject(account);
    }

    private static String accountKey(String email) {
        return ACCOUNT_KEY_PREFIX + email.trim().toLowerCase(Locale.ROOT);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return hex(digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public interface SignInResultHandler {
        void onSuccess();

        void onFailure(SignInError error);

        final class SignInError {
            public enum FailureReason { NOT_CONFIGURED, MISSING_FIELDS, INVALID_CREDENTIALS, EMAIL_IN_USE, PROVIDER_UNREACHABLE, CANCELLED }

            private final FailureReason reason;
            private final String message;

            SignInError(FailureReason reason, String message) {
                this.reason = reason;
                this.message = message;
            }

            public FailureReason getReason() {
                return reason;
            }

            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return reason + ": " + message;
            }
        }
    }

    /** The signed-in user's record. */
    public static final class CaptureRecord {
        private final JSONObject record;

        CaptureRecord(JSONObject record) {
            this.record = record;
        }

        public String getEmail() {
            return record.optString("email");
        }

        public String getDisplayName() {
            return record.optString("displayName");
        }

        public String getAccessToken() {
            return record.optString("accessToken");
        }
    }

    /** Stands for a provider's sign-in page: the provider cannot be reached, so it answers at once with the failure. */
    public static class ProviderSignInActivity extends Activity {
        static final String EXTRA_PROVIDER = "com.janrain.android.provider";
        static final String EXTRA_ERROR_REASON = "com.janrain.android.errorReason";
        static final String EXTRA_ERROR_MESSAGE = "com.janrain.android.errorMessage";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SignInResultHandler.SignInError error = reachProvider(String.valueOf(getIntent().getStringExtra(EXTRA_PROVIDER)));
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR_REASON, error.getReason().name())
                    .putExtra(EXTRA_ERROR_MESSAGE, error.getMessage()));
            finish();
        }
    }
}
