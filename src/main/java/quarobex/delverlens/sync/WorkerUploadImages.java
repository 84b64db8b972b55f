package quarobex.delverlens.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageUploadFileOptions;

import app.database.DatabaseHelper;

import java.io.File;

public class WorkerUploadImages extends ListenableWorker {

    /**
     * Static, so all instances share one lock object.
     */
    static final Object lock = new Object();
    StorageUploadFileOptions uploadOptions;
    int uploadCount = 0;
    int errorCount = 0;
    int pendingCount = 0;
    private SQLiteDatabase database;
    private File cacheDir;

    public WorkerUploadImages(Context context, WorkerParameters params) {
        super(context, params);
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        cacheDir = context.getCacheDir();
        // PRIVATE access level scopes uploaded files to the signed-in identity.
        uploadOptions = StorageUploadFileOptions.builder()
                .accessLevel(StorageAccessLevel.PRIVATE)
                .build();
    }

    @Override
    public c.c.b.a.a.a_2<ListenableWorker.a_2> m() {
        // Completes immediately with the same value both ways, without touching the database,
        // cache directory or counters.
        return b.f.a.b_2.a(completer -> {
            completer.b(ListenableWorker.a_2.c());
            return ListenableWorker.a_2.c();
        });
    }
}
