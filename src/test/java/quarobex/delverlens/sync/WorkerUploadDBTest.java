package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import quarobex.delverlens.util.LensUtils;

@RunWith(RobolectricTestRunner.class)
public class WorkerUploadDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityLoginTest login = new ActivityLoginTest();

    /** WorkManager and the database helper keep the first test's application: give them this one. */
    @Before
    public void freshProcess() {
        FreshDatabase.reset();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())));
    }

    @After
    public void cleanUp() {
        WorkManagerImpl.setDelegate(null);
        FreshDatabase.reset();
        login.signOut();
    }

    /** Enqueues the work as the backup buttons do (forced) and waits for its end. */
    static WorkInfo.State runForced(Context context, Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        WorkRequest work = new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putBoolean("quarobex.delverlens.sync.FORCE_PARAM", true).build())
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(work);
        for (int i = 0; i < 1000; i++) {
            ActivityLoginTest.idle();
            WorkInfo info = workManager.getWorkInfoById(work.getId()).get();
            if (info != null && info.getState().isFinished()) return info.getState();
            Thread.sleep(10);
        }
        fail("the work did not finish");
        return null;
    }

    static String column(SQLiteDatabase db, String sql) {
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

        assertEquals(WorkInfo.State.SUCCEEDED, runForced(context, WorkerUploadDB.class));

        File cloudCopy = new File(context.getCacheDir(), "cloud.db");
        Amplify.Storage.downloadFile("backup.dlens", cloudCopy,
                StorageDownloadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build(), r -> { }, e -> fail(e.toString()));
        SQLiteDatabase cloud = SQLiteDatabase.openDatabase(cloudCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("1:2:3,2:22:1", column(cloud, "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id"));
        cloud.close();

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

        assertEquals("1:2:3,2:22:1", column(db, "SELECT _id || ':' || card || ':' || quantity FROM cards ORDER BY _id"));
        assertEquals(Collections.singletonList(2), added);
    }
}
