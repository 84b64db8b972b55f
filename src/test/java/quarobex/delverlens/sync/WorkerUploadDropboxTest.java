/*
 * Checks the Dropbox backup worker under Robolectric. Each test builds a one-card collection and
 * stores a Dropbox token. It then runs WorkerUploadDropbox through the static run helper of
 * WorkerUploadDBTest. Finally it downloads /backup.dlens with that token and reads the cards table
 * back. Per-test setup and teardown go through a WorkerUploadDBTest instance, so both suites reset
 * state the same way. The first test also calls showBackupStatus and polls until its callback
 * fires; the second changes the auto-backup preferences between runs that pass false as the run
 * flag.
 */
package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.database.DatabaseHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class WorkerUploadDropboxTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used here only for its freshProcess and cleanUp; run and column are called statically.
     */
    private final WorkerUploadDBTest process = new WorkerUploadDBTest();

    @Before
    public void freshProcess() {
        // Delegates to the reset WorkerUploadDBTest uses, so every test here starts from the same
        // state as that suite's tests.
        process.freshProcess();
    }

    @After
    public void cleanUp() {
        process.cleanUp();
    }

    /** A collection of one card and a Dropbox account linked as the app links it; returns the token. */
    private String collectionAndAccount() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        // Card row 1 holds card 2 with quantity 3 in list 7, which is why a correct backup reads
        // back as "1:2:3" (_id:card:quantity).
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3)");
        Auth.startOAuth2Authentication(context, context.getString(R.string.dropboxAppKey));
        String token = Auth.getOAuth2Token();
        // commit() writes synchronously, unlike apply(), so the token is stored under
        // prefDropboxAuth before the worker runs.
        PreferenceHelper.getPreferences(context).edit().putString(context.getString(R.string.prefDropboxAuth), token).commit();
        return token;
    }

    /** The cards of the Dropbox backup, "" when there is none. */
    private String remoteCards(String token) throws Exception {
        // The same cache file is reused by every call; FileOutputStream truncates it before each
        // download.
        File remote = new File(context.getCacheDir(), "remote.dlens");
        try (OutputStream out = new FileOutputStream(remote)) {
            // Any DbxException from the download, such as no file at that path, makes the method
            // return "", which is how the tests tell "no backup" apart.
            new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token).files().download("/backup.dlens").download(out);
        } catch (DbxException e) {
            return "";
        }
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(remote.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Each row is rendered as _id:card:quantity; the single inserted card gives "1:2:3".
        String cards = WorkerUploadDBTest.column(backup, "SELECT _id || ':' || card || ':' || quantity FROM cards");
        backup.close();
        return cards;
    }

    @Test
    public void backupUploadsTheCollectionAndTheStatusShowsAccountAndTimes() throws Exception {
        String token = collectionAndAccount();

        // The worker must both reach SUCCEEDED and leave exactly the inserted card in the remote
        // file.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkerUploadDBTest.run(context, WorkerUploadDropbox.class, true));
        assertEquals("1:2:3", remoteCards(token));

        // An array lets the anonymous callback store results, because a captured local variable
        // must stay effectively final.
        String[] status = new String[3];
        WorkerUploadDropbox.showBackupStatus(context, DatabaseHelper.getInstance(context).getWritableDatabase(),
                new WorkerUploadDropbox.BackupCallback() {
                    @Override public void onStatus(String account, String local, String backup) {
                        status[0] = account; status[1] = local; status[2] = backup;
                    }
                });
        // Polls for at most 500 × 10 ms = 5 s, idling through ActivityLoginTest.idle each round;
        // if the callback never comes, status[0] stays null and the next assertion fails.
        for (int i = 0; i < 500 && status[0] == null; i++) {
            Thread.sleep(10);
            ActivityLoginTest.idle();
        }
        // The expected account text depends on the user.name of the JVM running the tests.
        String user = System.getProperty("user.name");
        assertEquals("<b>" + user + "</b><br><i>" + user + "@localhost</i>", status[0]);
        // The local time must look like "yyyy-mm-dd hh:mm:ss", and right after the upload the
        // backup time must equal it.
        assertTrue(status[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(status[1], status[2]);
    }

    @Test
    public void scheduledBackupFollowsTheDropboxSwitch() throws Exception {
        String token = collectionAndAccount();
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);

        // With the Dropbox auto-backup switch off, a run with false must leave no remote file, so
        // remoteCards returns "".
        prefs.edit().putBoolean(context.getString(R.string.prefDropboxAutoBackup), false).commit();
        WorkerUploadDBTest.run(context, WorkerUploadDropbox.class, false);
        assertEquals("", remoteCards(token));

        // The Dropbox switch is turned on while prefSyncAutoBackup is off, so the upload depends
        // on the Dropbox switch alone. The run results are not asserted; only the remote contents
        // are.
        prefs.edit().putBoolean(context.getString(R.string.prefDropboxAutoBackup), true)
                .putBoolean(context.getString(R.string.prefSyncAutoBackup), false).commit();
        WorkerUploadDBTest.run(context, WorkerUploadDropbox.class, false);
        assertEquals("1:2:3", remoteCards(token));
    }
}
