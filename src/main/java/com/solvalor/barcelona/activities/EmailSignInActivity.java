/*
 * Reads an e-mail and a password from the layout and, when the button is tapped, hands them to the
 * shared UserManager's signIn. The handler it passes either ends the activity with a result or
 * shows the failure text under the form.
 */
package com.solvalor.barcelona.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.janrain.android.Jump;
import com.solvalor.barcelona.R;
import com.solvalor.barcelona.user.UserManager;

/**
 * Signs in with an e-mail and a password; started for a result by SignInActivity, it finishes with
 * RESULT_OK once the user is signed in.
 */
public class EmailSignInActivity extends BarcelonaActivity {
    private EditText emailField;
    private EditText passwordField;
    private Button signInButton;
    private TextView errorView;

    public static Intent createIntent(Context context) {
        return new Intent(context, EmailSignInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_in);
        emailField = findViewById(R.id.activity_email_sign_in_email);
        passwordField = findViewById(R.id.activity_email_sign_in_password);
        signInButton = findViewById(R.id.activity_email_sign_in_button);
        errorView = findViewById(R.id.activity_email_sign_in_error);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Only the e-mail is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces in it count.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // An e-mail made only of spaces counts as empty here, since the check runs after trimming.
        if (email.isEmpty() || password.isEmpty()) {
            errorView.setText(R.string.email_sign_in_missing_fields);
            return;
        }
        // Clears the message of an earlier failed attempt before the new request starts.
        errorView.setText("");
        // Disabled so a second tap cannot start another sign-in while one is pending; only
        // onFailure turns it back on, as success closes the activity.
        signInButton.setEnabled(false);
        UserManager.Companion.getSharedInstance().signIn(email, password, new Jump.SignInResultHandler() {
            @Override
            public void onSuccess() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(SignInError error) {
                signInButton.setEnabled(true);
                errorView.setText(error.getMessage());
            }
        });
    }
}
