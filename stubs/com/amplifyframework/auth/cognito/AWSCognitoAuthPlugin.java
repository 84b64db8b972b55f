// Stand-in for Amplify's Cognito auth plugin (the sign-in service can't be had here): a plain
// AuthPlugin that keeps its accounts in a file in the app's files folder. Sign-up writes the
// confirmation code to the log (tag AWSCognitoAuthPlugin), as does a password reset. Sign-in and
// sign-out publish their AUTH events on the Hub. Members the app calls; the others report that
// this stand-in has no such service.
package com.amplifyframework.auth.cognito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amplifyframework.auth.AuthChannelEventName;
import com.amplifyframework.auth.AuthCodeDeliveryDetails;
import com.amplifyframework.auth.AuthDevice;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthPlugin;
import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.*;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.auth.result.AuthUpdateAttributeResult;
import com.amplifyframework.auth.result.step.AuthNextResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthNextSignInStep;
import com.amplifyframework.auth.result.step.AuthNextSignUpStep;
import com.amplifyframework.auth.result.step.AuthResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthSignInStep;
import com.amplifyframework.auth.result.step.AuthSignUpStep;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.Consumer;
import com.amplifyframework.hub.HubChannel;
import com.amplifyframework.hub.HubEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class AWSCognitoAuthPlugin extends AuthPlugin<Void> {
    private static final String TAG = "AWSCognitoAuthPlugin";
    private final SecureRandom random = new SecureRandom();
    private File accountsFile;

    @Override
    public String getPluginKey() {
        return "awsCognitoAuthPlugin";
    }

    @Override
    public void configure(JSONObject pluginConfiguration, Context context) {
        accountsFile = new File(context.getFilesDir(), "cognito_accounts.json");
    }

    @Override
    public Void getEscapeHatch() {
        // Returns null here, while Amplify's v1 plugin returns its underlying AWSMobileClient as
        // the escape hatch.
        return null;
    }

    @Override
    public String getVersion() {
        // A fixed "1.0" here; Amplify's plugin reports its own library version.
        return "1.0";
    }

    // The file: {"accounts": {email: {id, password (SHA-256), confirmed, code}}, "current": email,
    // "resetting": email}.
    private JSONObject load() throws JSONException, IOException {
        if (!accountsFile.exists()) return new JSONObject().put("accounts", new JSONObject());
        return new JSONObject(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
    }

    private void save(JSONObject state) throws IOException {
        Files.write(accountsFile.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newCode(String email, String purpose) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        Log.i(TAG, purpose + " code for " + email + ": " + code);
        return code;
    }

    private static AuthException failure(String message, String cause) {
        return new AuthException(message, new Exception(cause), "Check the email, password and code.");
    }

    private static AuthException storageFailure(Exception e) {
        return new AuthException("The accounts file can't be used", e, "Check the app's files folder.");
    }

    /**
     * Accepts any password here and lays no length or character rules on it, unlike a Cognito user
     * pool, which rejects passwords that break its password policy.
     */
    @Override
    public synchronized void signUp(String username, String password, AuthSignUpOptions options,
                                    Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            JSONObject accounts = state.getJSONObject("accounts");
            if (accounts.has(username)) {
                onError.accept(failure("Sign up failed", "An account with the given email already exists."));
                return;
            }
            String id = UUID.randomUUID().toString();
            accounts.put(username, new JSONObject().put("id", id).put("password", hash(password))
                    .put("confirmed", false).put("code", newCode(username, "Confirmation")));
            save(state);
            AuthCodeDeliveryDetails delivery = new AuthCodeDeliveryDetails(username, AuthCodeDeliveryDetails.DeliveryMedium.EMAIL);
            onSuccess.accept(new AuthSignUpResult(true,
                    new AuthNextSignUpStep(AuthSignUpStep.CONFIRM_SIGN_UP_STEP, Collections.emptyMap(), delivery),
                    new AuthUser(id, username)));
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    @Override
    public synchronized void confirmSignUp(String username, String confirmationCode,
                                           Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            JSONObject account = state.getJSONObject("accounts").optJSONObject(username);
            if (account == null) {
                onError.accept(new AuthException.UserNotFoundException(new Exception("Username/client id combination not found.")));
            } else if (!account.optString("code").equals(confirmationCode)) {
                onError.accept(new AuthException.CodeMismatchException(new Exception("Invalid verification code provided, please try again.")));
            } else {
                account.put("confirmed", true).remove("code");
                save(state);
                onSuccess.accept(new AuthSignUpResult(true,
                        new AuthNextSignUpStep(AuthSignUpStep.DONE, Collections.emptyMap(), null),
                        new AuthUser(account.getString("id"), username)));
            }
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    @Override
    public synchronized void signIn(String username, String password,
                                    Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            JSONObject account = state.getJSONObject("accounts").optJSONObject(username);
            if (account == null) {
                onError.accept(new AuthException.UserNotFoundException(new Exception("User does not exist.")));
            } else if (!account.getString("password").equals(hash(password))) {
                onError.accept(new AuthException.NotAuthorizedException(new Exception("Incorrect username or password.")));
            } else if (!account.getBoolean("confirmed")) {
                onError.accept(new AuthException.UserNotConfirmedException(new Exception("User is not confirmed.")));
            } else {
                save(state.put("current", username));
                onSuccess.accept(new AuthSignInResult(true,
                        new AuthNextSignInStep(AuthSignInStep.DONE, Collections.emptyMap(), null)));
                Amplify.Hub.publish(HubChannel.AUTH, HubEvent.create(AuthChannelEventName.SIGNED_IN));
            }
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    @Override
    public synchronized void resetPassword(String username,
                                           Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            JSONObject account = state.getJSONObject("accounts").optJSONObject(username);
            if (account == null) {
                onError.accept(new AuthException.UserNotFoundException(new Exception("Username/client id combination not found.")));
                return;
            }
            account.put("resetCode", newCode(username, "Password reset"));
            save(state.put("resetting", username));
            AuthCodeDeliveryDetails delivery = new AuthCodeDeliveryDetails(username, AuthCodeDeliveryDetails.DeliveryMedium.EMAIL);
            onSuccess.accept(new AuthResetPasswordResult(false, new AuthNextResetPasswordStep(
                    AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE, Collections.emptyMap(), delivery)));
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    // Amplify v1 names no user here: the reset applies to the account of the last resetPassword.
    @Override
    public synchronized void confirmResetPassword(String newPassword, String confirmationCode,
                                                  Action onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            JSONObject account = state.getJSONObject("accounts").optJSONObject(state.optString("resetting"));
            if (account == null || !account.optString("resetCode").equals(confirmationCode)) {
                onError.accept(new AuthException.CodeMismatchException(new Exception("Invalid verification code provided, please try again.")));
                return;
            }
            account.put("password", hash(newPassword)).remove("resetCode");
            state.remove("resetting");
            save(state);
            onSuccess.call();
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    @Override
    public synchronized void fetchAuthSession(Consumer<AuthSession> onSuccess, Consumer<AuthException> onError) {
        // Returns a plain AuthSession that only tells whether someone is signed in. Amplify's
        // plugin returns an AWSCognitoAuthSession that also carries tokens, AWS credentials and
        // identity ids.
        onSuccess.accept(new AuthSession(getCurrentUser() != null));
    }

    @Override
    public synchronized AuthUser getCurrentUser() {
        try {
            JSONObject state = load();
            String email = state.optString("current");
            JSONObject account = state.getJSONObject("accounts").optJSONObject(email);
            return account == null ? null : new AuthUser(account.getString("id"), email);
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    @Override
    public synchronized void signOut(AuthSignOutOptions options, Action onSuccess, Consumer<AuthException> onError) {
        try {
            JSONObject state = load();
            state.remove("current");
            save(state);
            onSuccess.call();
            Amplify.Hub.publish(HubChannel.AUTH, HubEvent.create(AuthChannelEventName.SIGNED_OUT));
        } catch (JSONException | IOException e) {
            onError.accept(storageFailure(e));
        }
    }

    // What the app does not call: this stand-in has no such service.
    private static void unsupported(Consumer<AuthException> onError) {
        onError.accept(new AuthException("Not available in this sign-in stand-in",
                "Use sign up, confirm, sign in, password reset or sign out."));
    }

    /**
     * In Amplify the overloads that take an options object do the same work as those without, with
     * extra settings. Here they report an error instead, so a caller passing options fails.
     */
    @Override public void confirmSignUp(String u, String c, AuthConfirmSignUpOptions o, Consumer<AuthSignUpResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void resendSignUpCode(String u, AuthResendSignUpCodeOptions o, Consumer<AuthSignUpResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void resendSignUpCode(String u, Consumer<AuthSignUpResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void signIn(String u, String p, AuthSignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void confirmSignIn(String c, AuthConfirmSignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void confirmSignIn(String c, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void signInWithSocialWebUI(AuthProvider p, Activity a, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void signInWithSocialWebUI(AuthProvider p, Activity a, AuthWebUISignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void signInWithWebUI(Activity a, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void signInWithWebUI(Activity a, AuthWebUISignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { unsupported(e); }
    /**
     * Does nothing here, whereas Amplify completes a hosted web sign-in from this intent.
     */
    @Override public void handleWebUISignInResponse(Intent intent) { }
    @Override public void rememberDevice(Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void forgetDevice(Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void forgetDevice(AuthDevice d, Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void fetchDevices(Consumer<List<AuthDevice>> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void resetPassword(String u, AuthResetPasswordOptions o, Consumer<AuthResetPasswordResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void confirmResetPassword(String p, String c, AuthConfirmResetPasswordOptions o, Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void updatePassword(String o, String n, Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void updateUserAttribute(AuthUserAttribute a, AuthUpdateUserAttributeOptions o, Consumer<AuthUpdateAttributeResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void updateUserAttribute(AuthUserAttribute a, Consumer<AuthUpdateAttributeResult> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void updateUserAttributes(List<AuthUserAttribute> a, AuthUpdateUserAttributesOptions o, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void updateUserAttributes(List<AuthUserAttribute> a, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void resendUserAttributeConfirmationCode(AuthUserAttributeKey k, AuthResendUserAttributeConfirmationCodeOptions o, Consumer<AuthCodeDeliveryDetails> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void resendUserAttributeConfirmationCode(AuthUserAttributeKey k, Consumer<AuthCodeDeliveryDetails> s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void confirmUserAttribute(AuthUserAttributeKey k, String c, Action s, Consumer<AuthException> e) { unsupported(e); }
    /**
     * Amplify treats signOut without options as a sign-out with default options; here it reports
     * an error and the current user stays signed in.
     */
    @Override public void signOut(Action s, Consumer<AuthException> e) { unsupported(e); }
    @Override public void deleteUser(Action s, Consumer<AuthException> e) { unsupported(e); }
}
