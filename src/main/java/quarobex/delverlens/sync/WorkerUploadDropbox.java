/*
 * Backs up the card collection to Dropbox from a background worker, and reports the backup status
 * for display. doWork claims a process-wide running flag, then openDropboxSession decides whether
 * to upload: it returns null for an empty cards table, a missing or rejected token, or a remote
 * backup newer than the local one. If a session is returned, doWork uploads two exports and then
 * the local timestamp. showBackupStatus works on its own: it reads the local timestamp, account
 * details and the remote timestamp on LensUtils.executor, then hands formatted strings to a
 * BackupCallback.
 */
package quarobex.delverlens.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.database.DatabaseHelper;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WorkerUploadDropbox extends Worker {

    /**
     * Both are static, so every worker instance in the process shares them. lock guards only the
     * check-and-set in doWork; the resets to false happen outside it.
     */
    static final Object lock = new Object();
    static boolean running = false;
    long lastTimestamp;
    boolean autoBackup;
    private SQLiteDatabase database;

    public WorkerUploadDropbox(Context context, WorkerParameters params) {
        super(context, params);
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // The automatic-backup preference counts as on when it was never set. The force flag in
        // the input data overrides a preference set to false.
        autoBackup = prefs.getBoolean(context.getString(R.string.prefDropboxAutoBackup), true) ||
                params.getInputData().getBoolean("quarobex.delverlens.sync.FORCE_PARAM", false);
    }

    @Override
    public ListenableWorker.Result doWork() {

        // Testing and setting under one lock means that when two runs overlap, only one gets past
        // this block. The other returns success and does no work.
        synchronized (lock) {
            if (running)
                return ListenableWorker.Result.success(); // already running

            running = true;
        }
        // Every early return clears running first. Otherwise later runs would see true and return
        // at once.
        if (!autoBackup) {
            running = false;
            return ListenableWorker.Result.success();
        } // do not backup without setting enabled

        // Each skip case returns success rather than failure, so WorkManager does not retry or
        // report an error for it.
        DbxClientV2 dropboxSession = openDropboxSession();
        if (dropboxSession == null) {
            running = false;
            return ListenableWorker.Result.success(); // empty collection, not signed in or remote backup is newer
        }

        Context context = getApplicationContext();
        File zipfile;
        InputStream inputStream = null;
        try {
            // The copy without images is exported and uploaded first, then the one with images. A
            // null export in either step fails the run, and the finally block still clears
            // running.
            zipfile = DatabaseHelper.exportCollection(context, "", false, "dropbox.db");
            if (zipfile == null)
                return ListenableWorker.Result.failure();

            inputStream = new FileInputStream(zipfile);
            // OVERWRITE replaces the remote file, so Dropbox holds one copy of each backup, not a
            // series.
            dropboxSession.files().uploadBuilder("/backup_noimages.dlens").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            inputStream.close();

            zipfile = DatabaseHelper.exportCollection(context, "", true, "dropbox.db");
            if (zipfile == null)
                return ListenableWorker.Result.failure();

            inputStream = new FileInputStream(zipfile);
            dropboxSession.files().uploadBuilder("/backup.dlens").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            inputStream.close();

            // The timestamp goes up only after both backups succeed, so the remote time never
            // moves ahead of a failed upload. lastTimestamp was set by openDropboxSession and
            // stays 0 if no local row was found.
            File f = new File(context.getCacheDir(), "/.timestamp");
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(String.valueOf(lastTimestamp).getBytes());
            fos.close();
            inputStream = new FileInputStream(f);
            dropboxSession.files().uploadBuilder("/.timestamp").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

        } catch (DbxException | IOException e) {
            Log.e("DelverLens", e.toString());
            return ListenableWorker.Result.failure();
        } finally {
            running = false;
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("DelverLens", e.toString());
                }
        }

        return ListenableWorker.Result.success();
    }

    /**
     * Returns a ready client only when an upload should go ahead. As a side effect it sets
     * lastTimestamp, which doWork later uploads.
     */
    private DbxClientV2 openDropboxSession() {
        Context context = getApplicationContext();
        Cursor cursor = database.rawQuery("SELECT count(*) FROM cards", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if (count == 0)
            return null; // don't upload empty collection

        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        String authToken = prefs.getString(context.getString(R.string.prefDropboxAuth), "");
        if (authToken.isEmpty())
            return null; // user not logged in

        // The value column is parsed as a long. An empty value leaves lastTimestamp at 0, which is
        // its default on a new instance.
        cursor = database.rawQuery("SELECT value, strftime('%Y%m%d%H%M%S', 'now') FROM delverlens WHERE `key`='timestamp'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String lastTStr = cursor.getString(0);
            if (!lastTStr.isEmpty())
                lastTimestamp = Long.parseLong(lastTStr);
        }
        cursor.close();


        DbxClientV2 dropboxSession;
        try {
            // Building the client is wrapped because an unusable token can throw
            // IllegalArgumentException. That case is treated like having no token.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("delver-lens")
                    .withHttpRequestor(new OkHttp3Requestor(LensUtils.buildHttpClient()))
                    .build();
            dropboxSession = new DbxClientV2(config, authToken);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // A remote timestamp of 0 means it is unknown. The download, read or parse can each leave
        // it at 0, and then the upload goes ahead.
        long timestamp = 0;
        try {
            // get remote timestamp
            File f = new File(context.getCacheDir(), "/.timestamp");
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // Dropbox's download(OutputStream) writes the remote file into the cache file, and
                // only its first line is read back.
                dropboxSession.files().download("/.timestamp").download(fos);
            } finally {
                fos.close();
            }
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(f));

            BufferedReader r = new BufferedReader(inputStreamReader);
            try {
                // If the file is empty, readLine gives null, and parseLong then throws
                // NumberFormatException, which is caught here.
                timestamp = Long.parseLong(r.readLine());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            r.close();
            fos.close();
        } catch (NetworkOnMainThreadException | DbxException | IOException e) {
            e.printStackTrace();
        }

        // With a local value of 100 and a remote value of 200, diff is -100 and nothing is
        // uploaded. Equal values give diff 0, so the upload goes ahead.
        if (timestamp > 0) { // if no file exists => upload
            long diff = lastTimestamp - timestamp;
            if (diff < 0)
                return null; // don't upload older collection
        }

        return dropboxSession;
    }

    /**
     * Reports the signed-in account, the local timestamp and the remote backup time through
     * callback. With no token it calls back at once on the caller's thread; otherwise it calls
     * back on the main thread after the background work.
     */
    public static void showBackupStatus(Context context, SQLiteDatabase database, BackupCallback callback) {

        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        String authToken = prefs.getString(context.getString(R.string.prefDropboxAuth), "");
        if (authToken.isEmpty()) {
            callback.onStatus("Sign in failed.","","");
            return;
        }

        DbxRequestConfig clientBuilder = DbxRequestConfig.newBuilder("delver-lens")
                .withHttpRequestor(new OkHttp3Requestor(LensUtils.buildHttpClient()))
                .build();
        DbxClientV2 dropboxSession = new DbxClientV2(clientBuilder, authToken);

        // The fields written in doInBackground are read in onPostExecute. AsyncTask runs that step
        // on the main thread after the background step ends.
        new AsyncTask<Void, Void, Void>() {
            String status = "", backupTime = "", timestamp = "";

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                callback.onStatus(status, timestamp, backupTime);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                Cursor cursor = database.rawQuery("SELECT value FROM delverlens WHERE `key`='timestamp'", null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    timestamp = cursor.getString(0);
                }
                cursor.close();

                // Dashes, a space and colons are inserted from right to left, so the earlier
                // offsets still index the original digits. For example, 12345678901234 becomes
                // 1234-56-78 90:12:34. Values of any other length are shown unchanged.
                if (timestamp.length() == 14) {
                    StringBuilder sb = new StringBuilder(timestamp);
                    sb.insert(12, ':');
                    sb.insert(10, ':');
                    sb.insert(8, ' ');
                    sb.insert(6, '-');
                    sb.insert(4, '-');
                    timestamp = sb.toString();
                }

                try {
                    FullAccount accountInfo = dropboxSession.users().getCurrentAccount();
                    // The status text uses HTML tags: the display name in bold, and the email in
                    // italics when present.
                    status = "<b>" + accountInfo.getName().getDisplayName() + "</b>";
                    if (accountInfo.getEmail() != null)
                        status += "<br><i>" + accountInfo.getEmail() + "</i>";

                    File f = new File(context.getCacheDir(), "/.timestamp");
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        // get remote timestamp
                        dropboxSession.files().download("/.timestamp").download(fos);
                        fos.close();
                        InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(f));

                        BufferedReader r = new BufferedReader(inputStreamReader);
                        backupTime = r.readLine();
                        r.close();
                    } catch (NetworkOnMainThreadException | DbxException | IOException e) {
                        e.printStackTrace();
                    }
                    fos.close();

                } catch (DbxException | IOException e) {
                    e.printStackTrace();
                }

                // An empty backupTime, whether from a failed account lookup or a failed download,
                // is shown as "No backup yet".
                if (backupTime.isEmpty())
                    backupTime = "No backup yet";
                else if (backupTime.length() == 14) {
                    StringBuilder sb = new StringBuilder(backupTime);
                    sb.insert(12, ':');
                    sb.insert(10, ':');
                    sb.insert(8, ' ');
                    sb.insert(6, '-');
                    sb.insert(4, '-');
                    backupTime = sb.toString();
                }
                return null;
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Receives the account status, the local timestamp and the remote backup time, in that order.
     */
    public static abstract class BackupCallback {
        public abstract void onStatus(String account, String timestamp, String backupTime);
    }
}
