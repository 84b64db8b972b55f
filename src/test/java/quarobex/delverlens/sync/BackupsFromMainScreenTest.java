/*
 * Runs the main screen against a binder of two seeded cards and drives account, cloud backup and
 * Dropbox jobs by tapping drawer views and confirming dialogs. It checks sign-in and sign-out,
 * backup and a restore started from the sync bar, and Dropbox link, backup, fallback restore and
 * sign-out. A WorkerUploadDBTest instance supplies the freshProcess and cleanUp hooks that reset
 * WorkManager, the database and the account around each test. main() builds the activity lazily,
 * and cleanUp tears it down only if it was built. Background work is waited for with await, which
 * alternates idling the main looper and sleeping until a condition holds.
 */
package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.database.DatabaseHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.main.ActivityMain;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The account, cloud backup and Dropbox jobs as the main screen's drawer reaches them. */
@RunWith(RobolectricTestRunner.class)
public class BackupsFromMainScreenTest {
    /**
     * Lists each row as "_id:card:quantity" in _id order; column joins them with commas, so the
     * seed rows read "1:2:3,2:22:1".
     */
    private static final String CARDS = "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id";
    private final Context context = RuntimeEnvironment.getApplication();
    private final WorkerUploadDBTest process = new WorkerUploadDBTest();
    private SQLiteDatabase db;
    private ActivityController<ActivityMain> controller;

    @Before
    public void start() {
        // The reset comes first, so the rows seeded next go into the database the test actually
        // uses.
        process.freshProcess();
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3), (2, 22, 7, 1, 1)");
    }

    @After
    public void cleanUp() {
        // The activity is taken through pause, stop and destroy before the process cleanup resets
        // the database and signs out.
        if (controller != null) controller.pause().stop().destroy();
        process.cleanUp();
    }

    private ActivityMain main() {
        // The activity is built on first use and reused after that; if a test never asks for it,
        // controller stays null and cleanUp skips it.
        if (controller == null) controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds or more. The assertTrue
        // after the loop reports a condition that never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ActivityLoginTest.idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String header() {
        NavigationView navigation = main().findViewById(R.id.mainNavigation);
        return ((TextView) navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeaderText)).getText().toString();
    }

    private void tapHeader() {
        NavigationView navigation = main().findViewById(R.id.mainNavigation);
        navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeader).performClick();
        ActivityLoginTest.idle();
    }

    private void tapDropbox() {
        NavigationView navigation = main().findViewById(R.id.mainNavigation);
        // performIdentifierAction runs the menu item through the navigation view's listener, as a
        // tap on the item does.
        navigation.getMenu().performIdentifierAction(R.id.mainMenuDropbox, 0);
        ActivityLoginTest.idle();
    }

    private static void tap(int buttonId) {
        // The latest dialog must contain buttonId, or findViewById returns null and the click
        // throws.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ActivityLoginTest.idle();
    }

    /**
     * The cast expects a framework AlertDialog, unlike answer in ActivityLoginTest, which expects
     * the androidx one.
     */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityLoginTest.idle();
    }

    @Test
    public void signInFromTheDrawerHeaderShowsTheAccountAndSignOutEndsIt() throws Exception {
        assertTrue(header().startsWith("Tap here to sign in"));
        tapHeader();
        // Tapping the header while signed out starts ActivityLogin.
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(main()).getNextStartedActivity().getComponent().getClassName());

        // Sign-in happens in a separate login activity. pause and resume then run the main
        // screen's resume code, so it can show the account.
        ActivityLoginTest.signUpAndSignIn("drawer@example.com");
        controller.pause().resume();
        await(() -> header().startsWith("Tap for more options"));

        tapHeader();
        tap(R.id.syncSignOutButton);
        await(() -> header().startsWith("Tap here to sign in"));
    }

    @Test
    public void backupNowThenTheSyncBarRestoresANewerCloudCopyAndOffersImages() throws Exception {
        // The main screen exists before the sign-in happens.
        main();
        ActivityLoginTest.signUpAndSignIn("cloud@example.com");
        tapHeader();
        tap(R.id.syncBackupButton);
        await(() -> "Backup complete.".equals(ShadowToast.getTextOfLatestToast()));
        // The backreference \1 requires the Local line to repeat exactly the two space-separated
        // words shown after Backup, so the local and backup stamps are equal.
        await(() -> header().matches("cloud@example.com\nBackup: (\\S+ \\S+)\nLocal: \\1"));

        // a local change that is older than the cloud copy, as after a backup from another device
        db.execSQL("UPDATE cards SET quantity = 9 WHERE _id = 1");
        db.execSQL("DELETE FROM cards WHERE _id = 2");
        // Setting the timestamp row to an early value makes the local copy older than the cloud
        // one.
        db.execSQL("UPDATE delverlens SET value = '20000101000000' WHERE key = 'timestamp'");
        controller.pause().resume();
        TextView bar = main().findViewById(R.id.mainLoginText);
        // The sync bar must be both shown and carry this text before it is tapped.
        await(() -> bar.isShown() && "Sync this device \u27f3".equals(bar.getText().toString()));
        bar.performClick();
        ActivityLoginTest.idle();
        // Accepts the restore question.
        confirm();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Download images?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The restore brought back quantity 3 and the deleted row 2, so the cloud copy replaced
        // the local change.
        assertEquals("1:2:3,2:22:1", WorkerUploadDBTest.column(db, CARDS));
    }

    @Test
    public void dropboxLinksBacksUpRestoresWithFallbackAndSignsOut() throws Exception {
        String auth = context.getString(R.string.prefDropboxAuth);
        // The first tap links the account; pause and resume let the screen store the token, which
        // must then be non-empty.
        tapDropbox();
        controller.pause().resume();
        String token = PreferenceHelper.getPreferences(context).getString(auth, "");
        assertTrue(!token.isEmpty());

        tapDropbox();
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.syncStatusText);
        // The status text starts with the user.name system property once the account has been
        // loaded.
        await(() -> status.getText().toString().startsWith(System.getProperty("user.name")));
        tap(R.id.syncBackupButton);
        await(() -> "Backup complete.".equals(ShadowToast.getTextOfLatestToast()));

        // a broken full backup: the restore falls back to the one without images
        java.nio.file.Files.write(new java.io.File(com.dropbox.core.v2.DbxClientV2.accountFolder(token), "backup.dlens").toPath(),
                "not a backup".getBytes());
        db.execSQL("UPDATE cards SET quantity = 9 WHERE _id = 1");
        tapDropbox();
        tap(R.id.syncRestoreButton);
        confirm();
        // The restore succeeds and undoes the quantity change, bringing back the backed-up rows.
        await(() -> "1:2:3,2:22:1".equals(WorkerUploadDBTest.column(db, CARDS)));

        tapDropbox();
        tap(R.id.syncSignOutButton);
        // The default null would come back if the key were removed; getting "" shows that sign-out
        // stores an empty token.
        assertEquals("", PreferenceHelper.getPreferences(context).getString(auth, null));
    }
}
