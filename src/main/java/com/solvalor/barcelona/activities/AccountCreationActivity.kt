/*
 * A sign-up screen: it reads a display name, email and password, asks UserManager to register
 * them, and closes when the result reports success. The request runs asynchronously, and its
 * callback comes back on the main thread through the application's executor. The create button
 * stays disabled from the request until showError enables it again. An intent flag, set when the
 * screen is opened from SignInActivity, decides whether the sign-in link just finishes this screen
 * or starts SignInActivity.
 */
package com.solvalor.barcelona.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.solvalor.barcelona.BarcelonaApplication
import com.solvalor.barcelona.R
import com.solvalor.barcelona.user.RegistrationResult
import com.solvalor.barcelona.user.UserManager

/**
 * Creates an account, which is signed in when created. Started from SignInActivity, its "sign in" link goes
 * back there; started elsewhere, it opens SignInActivity.
 */
class AccountCreationActivity : BarcelonaActivity() {
    companion object {
        /**
         * The key is prefixed with the class name so it cannot clash with other extras in the
         * intent.
         */
        private val EXTRA_INITIATED_FROM_SIGN_IN_ACTIVITY = AccountCreationActivity::class.java.name + ".initiatedFromSignInActivity"

        fun createIntent(context: Context, initiatedFromSignInActivity: Boolean): Intent =
                Intent(context, AccountCreationActivity::class.java)
                        .putExtra(EXTRA_INITIATED_FROM_SIGN_IN_ACTIVITY, initiatedFromSignInActivity)
    }

    private lateinit var displayNameField: EditText
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText
    private lateinit var createButton: Button
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_creation)
        displayNameField = view(R.id.activity_account_creation_display_name)
        emailField = view(R.id.activity_account_creation_email)
        passwordField = view(R.id.activity_account_creation_password)
        createButton = view(R.id.activity_account_creation_create_button)
        errorView = view(R.id.activity_account_creation_error)
        createButton.setOnClickListener { register() }

        // A missing extra counts as false, so an intent not built by createIntent makes the link
        // start SignInActivity.
        val initiatedFromSignInActivity = intent.getBooleanExtra(EXTRA_INITIATED_FROM_SIGN_IN_ACTIVITY, false)
        view<TextView>(R.id.activity_account_creation_sign_in_link).setOnClickListener {
            if (initiatedFromSignInActivity) {
                finish()
            } else {
                // This screen is not finished here, so it stays below the sign-in screen on the
                // back stack.
                startActivity(SignInActivity.createIntent(this, true))
            }
        }
    }

    /**
     * The !! throws if the id is not in the inflated layout, so a wrong id fails in onCreate
     * rather than later.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun register() {
        val displayName = displayNameField.text.toString().trim()
        val email = emailField.text.toString().trim()
        // Unlike the name and email, the password is not trimmed, so leading and trailing spaces
        // are kept.
        val password = passwordField.text.toString()
        // Without a shared UserManager, the generic failure text is shown and no request is sent.
        val userManager = UserManager.sharedInstance ?: return showError(null)
        // The check comes after trimming, so a name or email made only of spaces counts as
        // missing. The button is still enabled at this point.
        if (displayName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            errorView.setText(R.string.account_creation_missing_fields)
            return
        }
        errorView.text = ""
        // Disabled before the request, so further taps cannot send a second registration while one
        // is pending. Only showError enables it again.
        createButton.isEnabled = false
        // The callback is delivered through the application's main-thread executor, so touching
        // the views in it is done on the UI thread.
        Futures.addCallback(userManager.register(displayName, email, password), object : FutureCallback<RegistrationResult> {
            override fun onSuccess(result: RegistrationResult?) {
                // A null result, or any status other than SUCCESS, counts as failure. The result's
                // sign-in error message is shown if there is one; otherwise showError uses the
                // generic text.
                if (result?.status == RegistrationResult.RegistrationStatus.SUCCESS) {
                    finish()
                } else {
                    showError(result?.signInError?.orNull()?.message)
                }
            }

            override fun onFailure(t: Throwable) {
                showError(t.message)
            }
        }, BarcelonaApplication.getApplication().mainThreadExecutor)
    }

    private fun showError(message: String?) {
        createButton.isEnabled = true
        // A null message falls back to account_creation_failed.
        errorView.text = message ?: getString(R.string.account_creation_failed)
    }
}
