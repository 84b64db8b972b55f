/*
 * Runs the login screen: it checks the email and password typed into the layout, then drives
 * Amplify Auth sign-in, sign-up with an emailed confirmation code, and password reset. Amplify
 * reports results through callbacks that may arrive off the main thread, so each handler has a
 * post* wrapper that moves it onto the UI thread with runOnUiThread before any view is touched.
 * Every failure is written to the one shared errorText view. Sign-up goes through a
 * retype-password dialog whose ConfirmCallback, SignUpConfirmCallback, starts the Amplify call. A
 * confirmed sign-up or a completed reset ends in signIn, and a successful sign-in stores the email
 * and closes the screen.
 */
package quarobex.delverlens.sync;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.core.Amplify;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

public class ActivityLogin extends AppCompatActivity
{


    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The views must be looked up before the listeners below are attached, because each
        // listener reads these fields when it is clicked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        cancelButton = (ImageView) findViewById(R.id.loginCancelButton);
        emailEdit = (EditText) findViewById(R.id.loginEmailEdit);
        passwordEdit = (EditText) findViewById(R.id.loginPasswordEdit);
        recoverPasswordButton = (TextView) findViewById(R.id.loginRecoverPassButton);
        signUpButton = (Button) findViewById(R.id.loginSignUpButton);
        signInButton = (Button) findViewById(R.id.loginSignInButton);
        errorText = (TextView) findViewById(R.id.loginErrorText);

        signInButton.setOnClickListener(this::onSignInClick);
        signUpButton.setOnClickListener(this::onSignUpClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        recoverPasswordButton.setOnClickListener(this::onRecoverPasswordClick);
    }

    private void onSignInClick(View view)
    {
        signIn();
    }

    private void onSignUpClick(View view)
    {
        signUp();
    }

    private void onCancelClick(View view)
    {
        finish();
    }


    private void onRecoverPasswordClick(View v)
    {
        requestPasswordReset();
    }

    /**
     * Sends the typed code together with the email captured when the dialog was built; success
     * goes through handleSignUpResult, which signs in.
     */
    private void onSignUpCodeEntered(EditText codeEdit, String email, DialogInterface dialogInterface, int i)
    {
        String confirmCode = codeEdit.getText().toString();
        Amplify.Auth.confirmSignUp(
                email,
                confirmCode,
                this::postSignUpResult,
                this::postShowError
        );
    }

    private void handleSignUpResult(AuthSignUpResult result)
    {
        // signIn reads the email and password again from the edit fields, which still hold what
        // the user typed before signing up.
        if (result.isSignUpComplete()) signIn();
        else
        {
            errorText.setText("Sign up failed.");
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void postSignUpResult(AuthSignUpResult result)
    {
        runOnUiThread(() -> handleSignUpResult(result));
    }

    private void postShowError(AuthException authException)
    {
        runOnUiThread(() -> showAuthError(authException));
    }

    /**
     * Non-static inner class, so every subclass instance needs an enclosing ActivityLogin.
     * onConfirmed receives whether the retyped password matched the original.
     */
    abstract class ConfirmCallback
    {
        public abstract void onConfirmed(boolean isConfirmed);
    }

    private void requestPasswordReset()
    {
        // Only the email is validated here, because a reset needs no password. If the email is
        // rejected, the message is already shown.
        if (isEmailInvalid()) return;
        String email = emailEdit.getText().toString();
        // Success only opens the code dialog; the result object itself is not read.
        Amplify.Auth.resetPassword(
                email,
                this::onResetPasswordSent,
                this::postErrorMessage
        );
    }

    /**
     * Appends the cause's message, cut at its first " (", to the exception's message. For example,
     * a cause "Bad code (details)" under message "Failed" gives "Failed: Bad code". Because the
     * cut needs an index above 0, a cause that starts with " (" is kept whole.
     */
    private void showErrorMessage(AuthException authException)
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
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }


    /**
     * Formats the message the same way as showErrorMessage and is used for confirmResetPassword
     * failures.
     */
    private void showResetPasswordError(AuthException authException)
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
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }


    private void postErrorMessage(AuthException authException)
    {
        runOnUiThread(() -> showErrorMessage(authException));
    }

    private void fillPasswordAndSignIn(String newPassword)
    {
        // Putting the new password into the field is what makes signIn use it, since signIn reads
        // only from the edit fields. The email field is unchanged from the reset request.
        passwordEdit.setText(newPassword);
        signIn();
    }

    private void postFillPasswordAndSignIn(String newPassword)
    {
        runOnUiThread(() -> fillPasswordAndSignIn(newPassword));
    }

    private void postResetPasswordError(AuthException authException)
    {
        runOnUiThread(() -> showResetPasswordError(authException));
    }

    private void onResetCodeEntered(EditText newPasswordEdit, EditText codeEdit, DialogInterface dialogInterface, int i)
    {
        // The new password is read here so the success lambda can pass the same value on to the
        // sign-in.
        String newPassword = newPasswordEdit.getText().toString();
        String code = codeEdit.getText().toString();
        Amplify.Auth.confirmResetPassword(
                newPassword,
                code,
                () -> postFillPasswordAndSignIn(newPassword),
                this::postResetPasswordError
        );
    }

    private void showResetPasswordDialog()
    {
        // The dialog is built in code: a vertical container with a numeric code field and a masked
        // password field. Cancel has no listener, so it only dismisses the dialog.
        AlertDialog.Builder   builder = new AlertDialog.Builder( this, R.style.DialogTheme );
        builder.setTitle( "Reset password" );
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        // Converts 10 dp to pixels for this screen. For example, at a density of 2.0 this gives 20
        // px on each side.
        final int marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.getResources().getDisplayMetrics());
        container.setPadding(marginSize, marginSize, marginSize, marginSize);
        EditText codeEdit = new EditText(this);
        codeEdit.setHint("Type code received on your email");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        container.addView(codeEdit);
        EditText newPasswordEdit = new EditText(this);
        newPasswordEdit.setHint("Type new password");
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        container.addView(newPasswordEdit);
        builder.setPositiveButton("Confirm", (dialogInterface, i) -> onResetCodeEntered(newPasswordEdit, codeEdit, dialogInterface, i));
        builder.setNegativeButton( "Cancel", null );
        builder.setView( container );
        builder.show();
    }

    private void onResetPasswordSent(AuthResetPasswordResult allResetPasswordResult)
    {
        runOnUiThread(this::showResetPasswordDialog);
    }

    private void handleSignInResult(ProgressDialog progressDialog, AuthSignInResult result, String email)
    {
        // The spinner is dismissed before either branch, so it closes on success and on failure
        // alike.
        progressDialog.dismiss();
        if (result.isSignInComplete())
        {
            // Stores the email under the prefLoginEmail key. apply writes in the background, and
            // finish then closes the screen.
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this).edit();
            editor.putString(getString(R.string.prefLoginEmail), email);
            editor.apply();

            finish();
        }
        else
        {
            errorText.setText("Sign in failed. Try again.");
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void postSignInResult(ProgressDialog progressDialog, String email, AuthSignInResult result)
    {
        runOnUiThread(() -> handleSignInResult(progressDialog, result, email));
    }

    private void handleSignInError(ProgressDialog progressDialog, AuthException authException, String email)
    {
        progressDialog.dismiss();
        // An unconfirmed account opens the code dialog rather than an error. A confirmed code then
        // runs through handleSignUpResult back into signIn.
        if (authException instanceof  AuthException.UserNotConfirmedException) showConfirmEmailDialog(email);
        else showAuthError(authException);
    }

    private void postSignInError(ProgressDialog progressDialog, String email, AuthException authException)
    {
        runOnUiThread(() -> handleSignInError(progressDialog, authException, email));
    }

    /**
     * Package-private so SignUpConfirmCallback can call it. The same progress dialog is passed to
     * both callbacks, so whichever one fires dismisses it.
     */
    final void signIn()
    {
        // isPasswordInvalid also checks the email, so this one call validates both fields.
        if (isPasswordInvalid()) return;
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.DialogTheme );
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Planeswalking...");
        progressDialog.show();

        Amplify.Auth.signIn(
                email,
                password,
                result -> postSignInResult(progressDialog, email, result),
                authException -> postSignInError(progressDialog, email, authException)
        );
    }

    /**
     * Makes no Amplify call itself. The sign-up starts only from the callback after the retyped
     * password matches.
     */
    private void signUp()
    {
        if (isPasswordInvalid()) return;
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        showConfirmPasswordDialog(password, new SignUpConfirmCallback(this, email, password));
    }

    private void showConfirmPasswordDialog(String password, ConfirmCallback callback)
    {
        AlertDialog.Builder   builder = new AlertDialog.Builder( this, R.style.DialogTheme );
        builder.setTitle( "Confirm password" );
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        final int marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.getResources().getDisplayMetrics());
        container.setPadding(marginSize, marginSize, marginSize, marginSize);
        EditText retypeEdit = new EditText(this);
        retypeEdit.setHint("Retype your password");
        retypeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        container.addView(retypeEdit);

        // The comparison is exact and case-sensitive against the password captured when Sign up
        // was clicked. Cancel never calls the callback, so nothing further happens.
        builder.setPositiveButton("Confirm", (dI, wI) -> callback.onConfirmed(password.equals(retypeEdit.getText().toString())));
        builder.setNegativeButton( "Cancel", null );
        builder.setView( container );
        builder.show();
    }


    /**
     * Reached from two paths: after a sign-in fails because the account is unconfirmed, and from
     * SignUpConfirmCallback after sign-up.
     */
    final void showConfirmEmailDialog(String email)
    {
        AlertDialog.Builder   builder = new AlertDialog.Builder( this, R.style.DialogTheme );
        builder.setTitle( "Confirm email" );
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        final int marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.getResources().getDisplayMetrics());
        container.setPadding(marginSize, marginSize, marginSize, marginSize);
        EditText codeEdit = new EditText(this);
        codeEdit.setHint("Type code received on your email");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        container.addView(codeEdit);

        builder.setPositiveButton("Confirm", (dI, wI) -> onSignUpCodeEntered(codeEdit, email, dI, wI));
        builder.setNegativeButton( "Cancel", null );
        builder.setView( container );
        builder.show();
    }

    private boolean isPasswordInvalid()
    {
        // Stops at the first failing check, so only one message is shown at a time.
        if (isEmailInvalid()) return true;

        // For example, a 7-character password is rejected and an 8-character one passes.
        if (passwordEdit.getText().toString().length() < 8)
        {
            errorText.setText("Password must be 8 or more characters");
            errorText.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }

    private boolean isEmailInvalid()
    {
        String email = emailEdit.getText().toString();
        // Uses the platform's Patterns.EMAIL_ADDRESS matcher, which requires the whole string to
        // match.
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            errorText.setText("Invalid email.");
            errorText.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }

    private void showAuthError(AuthException authException)
    {
        // Uses the same message formatting as showErrorMessage. It handles sign-in errors other
        // than an unconfirmed account, and confirmSignUp failures.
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
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Set in onCreate. They are package-private because SignUpConfirmCallback writes errorText and
     * clears passwordEdit directly.
     */
    ImageView cancelButton;
    EditText emailEdit;
    EditText passwordEdit;
    TextView recoverPasswordButton;
    Button signUpButton;
    Button signInButton;
    TextView errorText;
}
