/*
 * Exports the collection from the main screen's navigation menu and checks the backup file written
 * to Downloads. start() and cleanUp() borrow WorkerUploadDBTest's helpers to give each test a
 * fresh process state and then clear it. The test seeds a list, grants storage permission, taps
 * the backup item and its dialog's neutral button, then polls the folder. The file is opened as a
 * SQLite database to check its contents.
 */
package quarobex.delverlens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import app.database.DatabaseHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sync.WorkerUploadDBTest;

/** The main screen's "Export collection" saves a backup file in Downloads. */
@RunWith(RobolectricTestRunner.class)
public class BackupFileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WorkerUploadDBTest process = new WorkerUploadDBTest();
    private ActivityController<ActivityMain> controller;

    @Before
    public void start() {
        process.freshProcess();
    }

    @After
    public void cleanUp() {
        // Null if the test failed before building the screen, so only a built screen is torn down.
        if (controller != null) controller.pause().stop().destroy();
        process.cleanUp();
    }

    @Test
    public void downloadSavesTheBackupInDownloads() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        // Two card rows with quantities 3 and 1, so the backup should sum to 4.
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3), (2, 22, 7, 1, 1)");
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        // Granted before the screen starts, so the export can write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        NavigationView navigation = controller.get().findViewById(R.id.mainNavigation);

        navigation.getMenu().performIdentifierAction(R.id.mainMenuBackup, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The backup item opens a dialog, and its neutral button starts the save to Downloads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] backups = new File[0];
        // Polls up to 400 times at 25 ms, about ten seconds, until a backup file shows up;
        // listFiles returns null while the folder does not exist.
        for (int i = 0; i < 400 && backups.length == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            File[] found = downloads.listFiles((dir, name) -> name.endsWith("_backup.dlens"));
            if (found != null) backups = found;
        }

        assertEquals(1, backups.length);
        // The export must finish with no leftover .temp file in the folder.
        assertEquals(0, downloads.listFiles((dir, name) -> name.endsWith(".temp")).length);
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(backups[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = backup.rawQuery("SELECT sum(quantity) FROM cards", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(4, c.getInt(0));
        } finally {
            backup.close();
        }
    }
}
