/*
 * A ListenableWorker for image uploads. Its constructor opens the writable database, records the
 * cache directory and builds upload options with private access level. startWork resolves its
 * future with success straight away.
 */
package quarobex.delverlens.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.google.common.util.concurrent.ListenableFuture;

import app.database.DatabaseHelper;

import java.io.File;

public class WorkerUploadImages extends ListenableWorker {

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
        uploadOptions = StorageUploadFileOptions.builder()
                .accessLevel(StorageAccessLevel.PRIVATE)
                .build();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // The completer is set inside the attach callback, so the future is complete before
        // getFuture returns. The callback's return value serves only as the future's debug label.
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(ListenableWorker.Result.success());
            return ListenableWorker.Result.success();
        });
    }
}
