/*
 * Tests the cloud backup worker and its restore task against Amplify storage. run enqueues
 * WorkerUploadDB and polls until it finishes, cloudCards downloads the private backup.dlens and
 * lists its cards, and column flattens one query column. freshProcess and cleanUp are also the
 * hooks of other tests: they clear Hub subscriptions, reset the database and install a WorkManager
 * with a single-thread executor, and afterwards remove it and sign out. The tests cover a backup
 * then restore with the ids the restore adds, a restore cancelled during the merge, and scheduled
 * runs that depend on the auto-backup setting and the timestamps.
 */
package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

@RunWith(RobolectricTestRunner.class)
public class WorkerUploadDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This instance is used only for its hook methods, forgetEarlierScreens and signOut.
     */
    private final ActivityLoginTest login = new ActivityLoginTest();

    /** WorkManager and the database helper keep the first test's application: give them this one. */
    @Before
    public void freshProcess() {
        login.forgetEarlierScreens();
        FreshDatabase.reset();
        // After setDelegate, WorkManager.getInstance returns this instance tied to the current
        // application; the single-thread executor runs its tasks one at a time.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())));
    }

    @After
    public void cleanUp() {
        // Clearing the delegate lets the next test install its own.
        WorkManagerImpl.setDelegate(null);
        FreshDatabase.reset();
        // signOut comes last: it clears the Hub subscriptions, signs out and clears the
        // preferences.
        login.signOut();
    }

    /** Enqueues the work as the backup buttons do (forced) or as the schedule does, and waits for its end. */
    static WorkInfo.State run(Context context, Class<? extends androidx.work.ListenableWorker> worker, boolean forced) throws Exception {
        // FORCE_PARAM true acts like the backup buttons; false acts like the schedule, which the
        // last test shows can skip the upload.
        WorkRequest work = new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putBoolean("quarobex.delverlens.sync.FORCE_PARAM", forced).build())
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(work);
        // Up to 1000 rounds of about 10 ms each. Idling lets main-thread callbacks of the work
        // run, and get() blocks on the info future.
        for (int i = 0; i < 1000; i++) {
            ActivityLoginTest.idle();
            WorkInfo info = workManager.getWorkInfoById(work.getId()).get();
            if (info != null && info.getState().isFinished()) return info.getState();
            Thread.sleep(10);
        }
        fail("the work did not finish");
        // fail throws, so this return is never reached; it only satisfies the method's return
        // type.
        return null;
    }

    /** The cards of the cloud copy, "" when there is none. */
    private String cloudCards() {
        File cloudCopy = new File(context.getCacheDir(), "cloud.db");
        // The old file is deleted first, so a leftover from an earlier call cannot pass for a
        // download; existence is checked right after downloadFile returns.
        cloudCopy.delete();
        Amplify.Storage.downloadFile("backup.dlens", cloudCopy,
                StorageDownloadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build(), r -> { }, e -> { });
        if (!cloudCopy.exists()) return "";
        // The copy is opened read-only and closed after its cards are read.
        SQLiteDatabase cloud = SQLiteDatabase.openDatabase(cloudCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String cards = column(cloud, "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id");
        cloud.close();
        return cards;
    }

    static String column(SQLiteDatabase db, String sql) {
        // Reads column 0 of each row as a string and joins the values with commas; a query with no
        // rows gives "".
        try (Cursor c = db.rawQuery(sql, null)) {
            List<String> values = new ArrayList<>();
            while (c.moveToNext()) values.add(c.getString(0));
            return String.join(",", values);
        }
    }

    @Test
    public void backupUploadsTheCollectionAndRestoreBringsItBack() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3), (2, 22, 7, 1, 1)");
        ActivityLoginTest.signUpAndSignIn("backup@example.com");

        // A forced upload, whose result must be SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, run(context, WorkerUploadDB.class, true));

        assertEquals("1:2:3,2:22:1", cloudCards());

        // Three local changes follow: row 1's quantity becomes 9, row 2 is deleted and row 3 is
        // added.
        db.execSQL("UPDATE cards SET quantity = 9 WHERE _id = 1");
        db.execSQL("DELETE FROM cards WHERE _id = 2");
        db.execSQL("INSERT INTO cards(_id, card, list, creation) VALUES (3, 5, 7, 1)");
        CountDownLatch done = new CountDownLatch(1);
        List<Integer> added = new ArrayList<>();
        WorkerUploadDB.createRestoreTask(context, db, new WorkerUploadDB.RestoreListener() {
            @Override public void onError(String error) { fail(error); }
            @Override public void onSuccess(List<Integer> cardIds) { added.addAll(cardIds); done.countDown(); }
            @Override public void onDatabaseAttached() { }
            @Override public void onStarted() { }
        }).executeOnExecutor(LensUtils.executor);
        done.await(10, TimeUnit.SECONDS);

        // All three local changes are undone, including the added row 3, so the restore left
        // exactly the backup's rows.
        assertEquals("1:2:3,2:22:1", column(db, "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id"));
        // Only card row 2, present in the backup but missing locally, is reported as added.
        assertEquals(Collections.singletonList(2), added);
    }

    @Test
    public void restoreCancelledDuringTheMergeReportsNoCards() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3), (2, 22, 7, 1, 1)");
        ActivityLoginTest.signUpAndSignIn("cancel@example.com");
        assertEquals(WorkInfo.State.SUCCEEDED, run(context, WorkerUploadDB.class, true));
        db.execSQL("DELETE FROM cards WHERE _id = 2");

        CountDownLatch done = new CountDownLatch(1);
        List<Integer> added = new ArrayList<>();
        // The list holds the task so the listener, which is created before the task exists, can
        // reach it from onDatabaseAttached.
        List<AsyncTask<Void, Void, Void>> task = new ArrayList<>();
        task.add(WorkerUploadDB.createRestoreTask(context, db, new WorkerUploadDB.RestoreListener() {
            @Override public void onError(String error) { fail(error); }
            @Override public void onSuccess(List<Integer> cardIds) { added.addAll(cardIds); done.countDown(); }
            // the user cancels the progress dialog while the backup is merged
            @Override public void onDatabaseAttached() { task.get(0).cancel(false); }
            @Override public void onStarted() { }
        }));
        task.get(0).executeOnExecutor(LensUtils.executor);
        // onSuccess still runs after the cancel, and here it is passed an empty list.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // Row 2 is not brought back, so the cancelled merge left the local rows as they were.
        assertEquals("1:2:3", column(db, "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id"));
        assertEquals(Collections.emptyList(), added);
    }

    @Test
    public void scheduledBackupRunsWhenAutoBackupIsOnAndTheCloudCopyIsOlder() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3)");
        ActivityLoginTest.signUpAndSignIn("scheduled@example.com");
        String autoBackup = context.getString(R.string.prefSyncAutoBackup);

        // With auto-backup off, a scheduled run uploads nothing and no cloud copy exists.
        PreferenceHelper.getPreferences(context).edit().putBoolean(autoBackup, false).commit();
        run(context, WorkerUploadDB.class, false);
        assertEquals("", cloudCards());

        PreferenceHelper.getPreferences(context).edit().putBoolean(autoBackup, true).commit();
        run(context, WorkerUploadDB.class, false);
        assertEquals("1:2:3", cloudCards());
        long[] times = new long[2];
        CountDownLatch compared = new CountDownLatch(1);
        // Right after an upload, the local and cloud timestamps are positive and equal.
        WorkerUploadDB.compareTimestamps(context, db, new WorkerUploadDB.TimestampListener() {
            @Override public void onTimestamps(long local, long cloud) { times[0] = local; times[1] = cloud; compared.countDown(); }
        });
        compared.await(10, TimeUnit.SECONDS);
        assertTrue(times[0] > 0);
        assertEquals(times[0], times[1]);

        // a local change stamped older than the cloud copy stays local
        db.execSQL("UPDATE cards SET quantity = 4 WHERE _id = 1");
        // With the local stamp set to an early value, the scheduled run keeps the cloud copy at
        // quantity 3 instead of uploading 4.
        db.execSQL("UPDATE delverlens SET value = '20000101000000' WHERE key = 'timestamp'");
        run(context, WorkerUploadDB.class, false);
        assertEquals("1:2:3", cloudCards());
    }
}
