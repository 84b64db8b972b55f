/*
 * Drives the login screen through sign-up, confirmation, sign-in, refusal of bad input and
 * password reset, by setting its fields, clicking its buttons and answering the alert dialogs it
 * shows. Amplify's state and the preferences persist across tests in one JVM. The before hook
 * therefore empties the Hub's subscriber set by reflection, and the after hook does that again,
 * signs out and clears the preferences. The static helpers idle, answer, edits, lastCode and
 * signUpAndSignIn are also used by the other sync tests. A sign-up reads its confirmation code
 * back from the last log line under the AWSCognitoAuthPlugin tag.
 */
package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.amplifyframework.auth.options.AuthSignOutOptions;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.hub.AWSHubPlugin;
import com.amplifyframework.hub.HubCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    /**
     * Amplify's Hub outlives a test: forget the main screens of earlier tests, which would refresh
     * on our sign-in and sign-out with their closed databases.
     */
    @Before
    public void forgetEarlierScreens() {
        try {
            // The path followed is Amplify.Hub, then its defaultPlugin field, then that plugin's
            // subscriptions set.
            Field plugin = HubCategory.class.getDeclaredField("defaultPlugin");
            plugin.setAccessible(true);
            Field subscriptions = AWSHubPlugin.class.getDeclaredField("subscriptions");
            subscriptions.setAccessible(true);
            ((Set<?>) subscriptions.get(plugin.get(Amplify.Hub))).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field turns into an AssertionError, so the test fails instead of running
            // with earlier subscriptions still in place.
            throw new AssertionError(e);
        }
    }

    /** The account and the saved email outlive a test (one Amplify and one preferences cache a JVM). */
    @After
    public void signOut() {
        // The subscriptions are cleared before signing out, so the sign-out event reaches no
        // screen of this test.
        forgetEarlierScreens();
        // Both callbacks are empty, so the result is ignored, including an error when nobody is
        // signed in.
        Amplify.Auth.signOut(AuthSignOutOptions.builder().build(), () -> { }, error -> { });
        PreferenceHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    static void idle() {
        // Runs every task queued on the main looper; callers use it after clicks so posted
        // callbacks and new dialogs have already happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text fields in order, then presses its positive button. */
    static void answer(String... texts) {
        // The cast expects an androidx AlertDialog; the latest dialog being any other kind throws
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> edits = edits(dialog);
        // Texts fill the fields in view-tree order. Fields beyond the given texts are left
        // untouched, and more texts than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) edits.get(i).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<EditText> edits(AlertDialog dialog) {
        List<EditText> edits = new ArrayList<>();
        // Searching from the decor view finds fields anywhere in the dialog, including a custom
        // view.
        collectEdits(dialog.getWindow().getDecorView(), edits);
        return edits;
    }

    private static void collectEdits(View view, List<EditText> edits) {
        // The search is depth-first over children in index order, so the list follows the order of
        // the layout.
        if (view instanceof EditText) edits.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEdits(((ViewGroup) view).getChildAt(i), edits);
    }

    /** The code the sign-in stand-in last wrote to the log. */
    static String lastCode() {
        // get throws when nothing has been logged under this tag yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AWSCognitoAuthPlugin");
        String msg = logs.get(logs.size() - 1).msg;
        // The code is taken as the message's last six characters; a message ending in " 123456"
        // gives "123456".
        return msg.substring(msg.length() - 6);
    }

    /** Signs a new account up and in through the login screen, as the user does. */
    static ActivityLogin signUpAndSignIn(String email) {
        // The email field must hold a valid address and the password at least 8 characters, or the
        // buttons only set errorText.
        ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
        activity.emailEdit.setText(email);
        activity.passwordEdit.setText("longenough");

        // The sign-up click opens a dialog for the repeated password. Answering it leads to a
        // dialog for the code, which lastCode can read only after the first answer's idle has run.
        activity.signUpButton.performClick();
        answer("longenough");
        answer(lastCode());
        return activity;
    }

    @Test
    public void signUpConfirmAndSignIn() {
        ActivityLogin activity = signUpAndSignIn("reader@example.com");

        // A successful sign-in closes the screen.
        assertTrue(activity.isFinishing());
        // The signed-in email is kept in the preferences.
        assertEquals("reader@example.com", PreferenceHelper.getPreferences(activity)
                .getString(activity.getString(R.string.prefLoginEmail), ""));
    }

    @Test
    public void badEmailOrShortPasswordIsRefusedBeforeAnyCall() {
        ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
        activity.emailEdit.setText("not an email");
        activity.passwordEdit.setText("longenough");
        activity.signInButton.performClick();
        assertEquals("Invalid email.", activity.errorText.getText().toString());

        activity.emailEdit.setText("short@example.com");
        // "seven77" has 7 characters, one fewer than the 8 required.
        activity.passwordEdit.setText("seven77");
        activity.signUpButton.performClick();
        assertEquals("Password must be 8 or more characters", activity.errorText.getText().toString());
        // No dialog was opened by either click, so both refusals happened before any account call.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signingUpAnExistingAccountSignsIn() {
        signUpAndSignIn("twice@example.com");
        // Signing out here clears the session and the preferences, so the second screen starts
        // signed out; @After runs signOut again.
        signOut();
        ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
        activity.emailEdit.setText("twice@example.com");
        activity.passwordEdit.setText("longenough");

        activity.signUpButton.performClick();
        // Only the repeated-password dialog is answered: for an existing account no code dialog
        // follows and the screen closes.
        answer("longenough");

        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordResetWithTheMailedCodeSignsInWithTheNewPassword() {
        signUpAndSignIn("forgetful@example.com");
        signOut();
        ActivityLogin activity = Robolectric.setupActivity(ActivityLogin.class);
        activity.emailEdit.setText("forgetful@example.com");

        activity.recoverPasswordButton.performClick();
        idle();
        // Field 1 is the new password; field 0 takes the mailed code, as the answer below fills
        // them.
        EditText newPassword = edits((AlertDialog) ShadowDialog.getLatestDialog()).get(1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, newPassword.getInputType());
        answer(lastCode(), "brandnewpass");

        assertTrue(activity.isFinishing());
        // After the reset, the new password is written back into the screen's password field.
        assertEquals("brandnewpass", activity.passwordEdit.getText().toString());
    }
}
