/*
 * Finishes the sign-up once the retype-password dialog closes with Confirm. On a match it calls
 * Amplify signUp with the email also sent as the email user attribute. On success it opens the
 * activity's email-code dialog. On failure it shows the error, except that an exact "already
 * exists" message leads to a sign-in instead. Every result is moved to the UI thread through the
 * activity before views change.
 */
package quarobex.delverlens.sync;

import android.app.ProgressDialog;
import android.view.View;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.core.Amplify;

import quarobex.delverlens.R;

final class SignUpConfirmCallback extends ActivityLogin.ConfirmCallback
{
    final ActivityLogin activity;
    final String email;
    final String password;

    SignUpConfirmCallback(ActivityLogin activity, String email, String password)
    {
        // ConfirmCallback is an inner class of ActivityLogin, so this qualified super call
        // supplies the enclosing instance it requires.
        activity.super();
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    private void handleSignUpComplete(ProgressDialog progressDialog, AuthSignUpResult result, String email)
    {
        progressDialog.dismiss();
        // A completed sign-up still needs the emailed code, which the dialog collects before
        // signing in.
        if (result.isSignUpComplete()) activity.showConfirmEmailDialog(email);
        else
        {
            activity.errorText.setText("Sign up failed. Try again.");
            activity.errorText.setVisibility(View.VISIBLE);
        }
    }

    private void postSignUpComplete(ProgressDialog progressDialog, String email, AuthSignUpResult result)
    {
        activity.runOnUiThread(() -> handleSignUpComplete(progressDialog, result, email));
    }

    /**
     * Builds the message the same way as the activity's error formatters. For example, a message
     * "Sign up failed" with a cause "An account with the given email already exists. (more)" joins
     * into the exact string tested below.
     */
    private void handleSignUpError(AuthException authException, ProgressDialog progressDialog)
    {
        String errorMessage = authException.getMessage();
        if (authException.getCause() != null)
        {
            String causeMessage = authException.getCause().getMessage();
            if (causeMessage != null)
            {
                int splitIndex = causeMessage.indexOf(" (");
                if (splitIndex > 0) causeMessage = causeMessage.substring(0, splitIndex);
                errorMessage += ": " + causeMessage;
            }
        }
        progressDialog.dismiss();

        if (errorMessage.equals("Sign up failed: An account with the given email already exists."))
        {
            // An existing account is treated as a sign-in with the email and password still in the
            // activity's fields.
            activity.signIn();
        }
        else
        {
            activity.errorText.setText(errorMessage);
            activity.errorText.setVisibility(View.VISIBLE);
        }
    }

    private void postSignUpError(ProgressDialog progressDialog, AuthException authException)
    {
        activity.runOnUiThread(() -> handleSignUpError(authException, progressDialog));
    }

    @Override
    public void onConfirmed(boolean isConfirmed)
    {
        // On a mismatch the password field is cleared, so the user must type it again before
        // retrying.
        if (!isConfirmed)
        {
            activity.errorText.setText("Passwords don't match. Try again.");
            activity.errorText.setVisibility(View.VISIBLE);
            activity.passwordEdit.setText("");
        }
        else
        {
            // The spinner is shown before the call and dismissed in both the success and the
            // failure handler.
            final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.DialogTheme );
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Planeswalking...");
            progressDialog.show();

            Amplify.Auth.signUp(
                    email,
                    password,
                    AuthSignUpOptions.builder().userAttribute(AuthUserAttributeKey.email(), email).build(),
                    result -> postSignUpComplete(progressDialog, email, result),
                    authException -> postSignUpError(progressDialog, authException)
            );
        }
    }
}
