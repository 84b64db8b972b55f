package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;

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
    private final WorkerUploadDBTest process = new WorkerUploadDBTest();

    @Before
    public void freshProcess() {
        process.freshProcess();
    }

    @After
    public void cleanUp() {
        process.cleanUp();
    }

    @Test
    public void backupUploadsTheCollectionToDropbox() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 3)");
        Auth.startOAuth2Authentication(context, context.getString(R.string.dropboxAppKey));
        String token = Auth.getOAuth2Token();
        PreferenceHelper.getPreferences(context).edit().putString(context.getString(R.string.prefDropboxAuth), token).commit();

        assertEquals(WorkInfo.State.SUCCEEDED, WorkerUploadDBTest.runForced(context, WorkerUploadDropbox.class));

        File remote = new File(context.getCacheDir(), "remote.dlens");
        try (OutputStream out = new FileOutputStream(remote)) {
            new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), token).files().download("/backup.dlens").download(out);
        }
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(remote.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("1:2:3", WorkerUploadDBTest.column(backup, "SELECT _id || ':' || card || ':' || quantity FROM cards"));
        backup.close();
    }
}
