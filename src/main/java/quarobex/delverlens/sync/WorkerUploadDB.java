/*
 * Backs up the app's card collection to Amplify private storage as a WorkManager job, and restores
 * it from there on request. startWork hands doWork a completer; doWork checks the card count, the
 * busy flag, the auto-backup setting and sign-in, then downloads the remote timestamp.txt. If the
 * local database timestamp is newer, or that download fails, uploadBackup builds a fresh copy of
 * user.db and compares its SHA-256 with the hash stored in the remote timestamp file, then uploads
 * backup.dlens followed by a new timestamp.txt. The static helpers compareTimestamps and
 * createRestoreTask serve callers outside the worker and share the worker's static locks, flags
 * and semaphores within the process.
 */
package quarobex.delverlens.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageAccessLevel;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.amplifyframework.storage.options.StorageUploadFileOptions;
import com.amplifyframework.storage.result.StorageUploadFileResult;
import com.google.common.util.concurrent.ListenableFuture;

import app.database.DatabaseHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

@SuppressWarnings("FieldCanBeLocal")
public class WorkerUploadDB extends ListenableWorker {
    /**
     * Private access level, used for both the backup upload and the timestamp upload.
     */
    StorageUploadFileOptions uploadOptions;
    private Context context;
    /**
     * Writable handle from the DatabaseHelper singleton, used for the timestamp reads and the card
     * count.
     */
    private SQLiteDatabase database;

    /**
     * Each lock guards only the check-and-set of its flag, while the flags are cleared later from
     * async callbacks outside the lock.
     */
    static final Object downloadLock = new Object();
    static final Object uploadLock = new Object();
    static boolean downloadBusy = false;
    static boolean uploadBusy = false;

    /**
     * Lets one compareTimestamps run at a time, so two checks never download into or read the same
     * cache file at once.
     */
    static final Semaphore timestampSemaphore = new Semaphore(1);
    /**
     * Serializes restores; every callback path of the restore releases it before or alongside its
     * final listener call.
     */
    static final Semaphore restoreSemaphore = new Semaphore(1);

    /**
     * True when the auto-backup preference (default true) is on, or when the work request carries
     * FORCE_PARAM=true; e.g. preference off plus FORCE_PARAM true still backs up.
     */
    private boolean autoBackupEnabled;

    public WorkerUploadDB(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        uploadOptions = StorageUploadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build();
        autoBackupEnabled = PreferenceHelper.getPreferences(context).getBoolean(context.getString(R.string.prefSyncAutoBackup), true)
                || workerParams.getInputData().getBoolean("quarobex.delverlens.sync.FORCE_PARAM", false);
    }

    /**
     * Reports the local database timestamp and the cloud timestamp through the listener, or -1 for
     * both on interruption or download error; the listener runs from the background task or from
     * Amplify's callback, never from onPostExecute.
     */
    public static void compareTimestamps(final Context context, final SQLiteDatabase database, final TimestampListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    timestampSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    listener.onTimestamps(-1, -1);
                    return null;
                }

                // This cache file doubles as a two-minute cache of the remote timestamp.txt.
                final File previousFile = new File(context.getCacheDir(), "workeruploaddb_timestamp_check.txt");
                // File.lastModified returns 0 for a missing file, so a first call yields a huge
                // difference and always downloads.
                final long timeDiff = System.currentTimeMillis() - previousFile.lastModified();
                // E.g. a file written 90 seconds ago gives 90000 < 120000, so the cached copy is
                // read and no network call is made.
                if (timeDiff < 2 * 60 * 1000d) {
                    long dbCloudTimestamp = readDbTimestamp(database);
                    long dbBackupTimestamp = readTimestamp(previousFile);
                    // Released before the callback so a slow listener does not hold up the next
                    // check.
                    timestampSemaphore.release();
                    listener.onTimestamps(dbCloudTimestamp, dbBackupTimestamp);
                } else {
                    StorageDownloadFileOptions downloadOptions = StorageDownloadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build();
                    // The downloaded file gets a fresh modification time, so it serves as the
                    // cache for the following two minutes.
                    Amplify.Storage.downloadFile("timestamp.txt", previousFile, downloadOptions,
                            result -> {
                                long dbCloudTimestamp = readDbTimestamp(database);
                                long dbBackupTimestamp = readTimestamp(previousFile);
                                timestampSemaphore.release();
                                listener.onTimestamps(dbCloudTimestamp, dbBackupTimestamp);
                            },
                            error -> {
                                if (error.getMessage() != null) Log.e("DelverLens", error.getMessage());
                                timestampSemaphore.release();
                                listener.onTimestamps(-1, -1);
                            }
                    );
                }
                return null;
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Reads the 'timestamp' row of the delverlens table, stored as text; a missing row or empty
     * string gives 0, and a non-numeric value makes parseLong throw an uncaught
     * NumberFormatException.
     */
    private static long readDbTimestamp(SQLiteDatabase database) {
        long dbTimestamp = 0;
        Cursor c = database.rawQuery("SELECT value FROM delverlens WHERE key='timestamp'", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            String timestamp = c.getString(0);
            if (!timestamp.isEmpty()) {
                dbTimestamp = Long.parseLong(timestamp);
            }
        }
        c.close();
        return dbTimestamp;
    }

    /**
     * Returns an unstarted task that merges the downloaded backup.dlens into the live database by
     * _id: lists and cards present in both get the backup's values for every column except _id and
     * uuid, local rows absent from the backup are deleted, and rows only in the backup are
     * inserted. Listener order is onStarted, onDatabaseAttached, onSuccess; on failures onSuccess
     * still runs with an empty list, sometimes before onError.
     */
    public static AsyncTask<Void, Void, Void> createRestoreTask(final Context context, final SQLiteDatabase database, final RestoreListener listener) {
        return new AsyncTask<Void, Void, Void>() {
            // Collects the _id of each card that the restore inserted; stays empty on cancellation
            // or failure.
            List<Integer> ids = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    restoreSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    listener.onError("Process interrupted");
                    return null;
                }

                listener.onStarted();
                final File backupDB = new File(context.getCacheDir(), "workeruploaddb_restore.db");
                StorageDownloadFileOptions downloadOptions = StorageDownloadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build();
                Amplify.Storage.downloadFile("backup.dlens", backupDB, downloadOptions,
                        result -> {
                            // Cancellation is checked after the download and before any database
                            // is touched, and is reported as success with no ids.
                            if (isCancelled()) {
                                restoreSemaphore.release();
                                listener.onSuccess(ids);
                                return;
                            }
                            String deskewedCardsString = "";
                            // Opens the downloaded file directly; NO_LOCALIZED_COLLATORS skips the
                            // android_metadata locale table.
                            SQLiteDatabase importDatabase = SQLiteDatabase.openDatabase(backupDB.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                            Cursor cursor = importDatabase.rawQuery("SELECT value FROM delverlens WHERE key='version'", null);
                            // A backup without a version row gets one written into the file
                            // itself, so the file carries a version before it is validated.
                            if (cursor.getCount() == 0) {
                                cursor.close();
                                importDatabase.execSQL("INSERT INTO delverlens(key,value) VALUES('version', '4.15')");
                                importDatabase.close();
                            } else {
                                cursor.close();
                                importDatabase.close();
                            }
                            // On validation failure the caller gets an empty onSuccess followed by
                            // onError, and the downloaded file is removed.
                            if (!DatabaseHelper.validateImportFile(context, backupDB.getAbsolutePath())) {
                                restoreSemaphore.release();
                                listener.onSuccess(ids);
                                listener.onError("Failed to update backup file. Please contact me about this.");
                                backupDB.delete();
                                return;
                            }
                            listener.onDatabaseAttached();
                            try {
                                // ATTACH must come before beginTransaction, because SQLite refuses
                                // to attach a database inside an open transaction.
                                database.execSQL("ATTACH DATABASE '" + backupDB.getAbsolutePath() + "' AS dbrest");

                                database.beginTransaction();
                                cursor = database.rawQuery("SELECT value FROM dbrest.delverlens WHERE key = 'version'", null);
                                if (cursor.getCount() == 0) {
                                    cursor.close();
                                } else {
                                    cursor.moveToFirst();
                                    Math.round(Float.parseFloat(cursor.getString(0)) * 100);
                                    cursor.close();
                                }


                                // The loop builds one correlated subquery per column, e.g. for
                                // name: name=(SELECT dbrest.lists.name FROM dbrest.lists WHERE
                                // main.lists._id = dbrest.lists._id); _id is the join key and uuid
                                // keeps its local value.
                                String fields = "_id,name,creation,background,category,uuid,note";
                                StringBuilder values = new StringBuilder();
                                for (String s : fields.split(",")) {
                                    if (s.equals("_id") || s.equals("uuid")) {
                                        continue;
                                    }
                                    // A comma goes before every assignment except the first,
                                    // judged by whether the builder is still empty.
                                    if (!values.toString().isEmpty()) {
                                        values.append(",");
                                    }
                                    values.append(s);
                                    values.append("=(SELECT dbrest.lists.");
                                    values.append(s);
                                    values.append(" FROM dbrest.lists WHERE main.lists._id = dbrest.lists._id)");
                                }
                                // The EXISTS filter limits the update to rows with a matching
                                // backup row, so the subqueries never produce NULL for unmatched
                                // rows.
                                database.execSQL("UPDATE main.lists SET " +
                                        values.toString() + " WHERE EXISTS (SELECT * FROM dbrest.lists WHERE main.lists._id = dbrest.lists._id)");

                                // Local lists missing from the backup are removed before new ones
                                // are inserted.
                                database.execSQL("DELETE FROM main.lists WHERE main.lists._id NOT IN " +
                                        "(SELECT dbrest.lists._id FROM dbrest.lists)");

                                // GROUP_CONCAT over no rows still returns one row holding NULL, so
                                // moveToFirst succeeds and NULL means no new lists; e.g. backup
                                // ids 1,2,5 against local 1,2 give "5".
                                cursor = database.rawQuery("SELECT GROUP_CONCAT(dbrest.lists._id, ',') FROM dbrest.lists " +
                                        "WHERE dbrest.lists._id NOT IN (SELECT main.lists._id FROM main.lists)", null);
                                cursor.moveToFirst();
                                final String newListsString = cursor.getString(0);
                                cursor.close();
                                if (newListsString != null) {
                                    database.execSQL(String.format(Locale.US,
                                            "INSERT INTO main.lists(%s) SELECT %s FROM dbrest.lists " +
                                                    "WHERE dbrest.lists._id NOT IN (SELECT main.lists._id FROM main.lists)", fields, fields));
                                }

                                // Cards go through the same update, delete and insert sequence as
                                // lists, with their own column set.
                                fields = "_id,card,foil,price,quantity,creation,list,note,condition,language,publish,tab,downloaded_img,general,img_uuid,uuid,price_acquired";
                                values = new StringBuilder();
                                for (String s : fields.split(",")) {
                                    if (s.equals("_id") || s.equals("uuid")) {
                                        continue;
                                    }
                                    if (!values.toString().isEmpty()) {
                                        values.append(",");
                                    }
                                    values.append(s);
                                    values.append("=(SELECT dbrest.cards.");
                                    values.append(s);
                                    values.append(" FROM dbrest.cards WHERE main.cards._id = dbrest.cards._id)");
                                }

                                database.execSQL("UPDATE main.cards SET " +
                                        values.toString() + " WHERE EXISTS (SELECT * FROM dbrest.cards WHERE main.cards._id = dbrest.cards._id)");

                                database.execSQL("DELETE FROM main.cards WHERE main.cards._id NOT IN" +
                                        "(SELECT dbrest.cards._id FROM dbrest.cards)");

                                // The ids of cards about to be inserted must be read before the
                                // insert, since afterwards the NOT IN filter matches nothing.
                                final String selectString =
                                        "SELECT GROUP_CONCAT(dbrest.cards._id, ',') FROM dbrest.cards " +
                                                "WHERE dbrest.cards._id NOT IN (SELECT main.cards._id FROM main.cards)";
                                cursor = database.rawQuery(selectString, null);
                                cursor.moveToFirst();
                                if (cursor.getString(0) != null) {
                                    deskewedCardsString = cursor.getString(0);
                                }
                                cursor.close();

                                if (!deskewedCardsString.isEmpty()) {
                                    database.execSQL(String.format(Locale.US, "INSERT INTO main.cards(%s) SELECT %s FROM dbrest.cards " +
                                            "WHERE dbrest.cards._id NOT IN (SELECT main.cards._id FROM main.cards)", fields, fields));
                                }

                                // Copies every settings row from the backup except version, so the
                                // local version row is left as it was.
                                database.execSQL("INSERT OR REPLACE INTO delverlens SELECT * FROM dbrest.delverlens" +
                                        " WHERE dbrest.delverlens.key <> 'version'");
                                // A cancellation during the merge leaves the transaction unmarked,
                                // so endTransaction rolls it back, and the id string is cleared so
                                // no ids are reported.
                                if (!isCancelled())
                                    database.setTransactionSuccessful();
                                else
                                    deskewedCardsString = "";
                            } catch (SQLException e) {
                                // The SQL error is reported and the finally block rolls back;
                                // onSuccess still follows with an empty list.
                                deskewedCardsString = "";
                                listener.onError(e.getMessage());
                            } finally {
                                // The guard covers failures before beginTransaction, such as a
                                // failed ATTACH, when there is no transaction to end.
                                if (database.inTransaction()) {
                                    database.endTransaction();
                                }
                                // DETACH runs only after the transaction has ended, for the same
                                // SQLite rule as ATTACH.
                                database.execSQL("DETACH DATABASE dbrest");

                                // Dropping the cached timestamp makes the next compareTimestamps
                                // download fresh values.
                                deleteTimestampCheckFile(context);
                                backupDB.delete();
                                restoreSemaphore.release();
                            }
                            // Turns the comma-joined id string, e.g. "7,9", into the list [7, 9]
                            // passed to onSuccess.
                            if (!deskewedCardsString.isEmpty()) {
                                for (String s : deskewedCardsString.split(",")) {
                                    ids.add(Integer.valueOf(s));
                                }
                            }
                            listener.onSuccess(ids);
                        },
                        error -> {
                            if (error.getMessage() != null) {
                                Log.e("DelverLens", error.getMessage());
                                listener.onError(error.getMessage());
                            } else {
                                listener.onError("Failed to download file");
                            }
                            listener.onSuccess(ids);
                            backupDB.delete();
                            restoreSemaphore.release();

                        });
                return null;
            }
        };
    }

    /**
     * Parses the first line of the file as a long; a missing file, empty file (readLine gives
     * null, which parseLong rejects) or non-numeric text yields 0.
     */
    private static long readTimestamp(File previousFile) {
        long timestamp = 0;
        try (InputStreamReader is = new InputStreamReader(new FileInputStream(previousFile));
             BufferedReader reader = new BufferedReader(is)) {
            timestamp = Long.parseLong(reader.readLine());
        } catch (NumberFormatException | IOException e) {
            Log.e("DelverLens", e.toString());
            if (e.getMessage() != null)
                Log.e("DelverLens", e.getMessage());
        }
        return timestamp;
    }

    /**
     * Writes two lines, the local database timestamp and the uppercase SHA-256 of the
     * just-uploaded backup, e.g. "12345", a newline, then 64 hex digits, and uploads them as
     * timestamp.txt; every failure path sets failure and clears uploadBusy.
     */
    private void uploadTimestamp(Completer<Result> completer, File fileToUpload) {
        File timestampFile = new File(context.getCacheDir(), "timestamp.txt");
        try {
            // false opens the file in overwrite mode, so stale content from an earlier run is
            // replaced.
            FileOutputStream fileOutput = new FileOutputStream(timestampFile, false);
            fileOutput.write(String.valueOf(readDbTimestamp(database)).getBytes());
            fileOutput.write(("\n" + computeSha256(fileToUpload)).getBytes());
            fileOutput.close();
        } catch (FileNotFoundException e) {
            completer.set(Result.failure());
            uploadBusy = false;
            return;
        } catch (IOException e) {
            completer.set(Result.failure());
            uploadBusy = false;
            return;
        }
        Amplify.Storage.uploadFile("timestamp.txt", timestampFile, uploadOptions,
                result -> {
                    onTimestampUploaded(timestampFile, completer, result);
                },
                error -> {
                    if (!timestampFile.delete())
                        Log.e("DelverLens", "Can't delete file " + timestampFile.getAbsolutePath());
                    completer.set(Result.failure());
                    uploadBusy = false;
                });
    }

    /**
     * Check-and-set of uploadBusy happens under uploadLock, so two workers cannot both start an
     * upload; an empty collection or a running upload ends as success without uploading.
     */
    private void uploadBackup(Completer<Result> completer, File previousFile) {
        synchronized (uploadLock) {
            if (shouldSkipSync()) {
                completer.set(Result.success());
                return;
            }
            uploadBusy = true;
        }
        final File fileToUpload = createMergedBackup();
        if (fileToUpload == null) {
            completer.set(Result.failure());
            uploadBusy = false;
            return;
        }
        // previousFile is the downloaded timestamp.txt; its second line is the hash of the last
        // uploaded backup.
        String previousChecksum = readBackupHash(previousFile);
        // Identical content means the cloud already holds this backup, so the upload is skipped
        // and the remote timestamp is left as it is.
        if (computeSha256(fileToUpload).equals(previousChecksum)) { // backup has not changed
            completer.set(Result.success());
            uploadBusy = false;
            return;
        }
        Amplify.Storage.uploadFile("backup.dlens", fileToUpload, uploadOptions,
                result -> {
                    onBackupUploaded(completer, fileToUpload, result);
                },
                error -> {
                    if (error.getMessage() != null) {
                        Log.e("DelverLens", error.getMessage());
                    }
                    if (!fileToUpload.delete()) {
                        Log.e("DelverLens", "Can't delete file " + fileToUpload.getAbsolutePath());
                    }
                    uploadBusy = false;
                    completer.set(Result.failure());
                });
    }

    /**
     * Returns the second line of the file; the first line is parsed only to check its format, so a
     * non-numeric first line, or a missing file, gives "". A file with a single line gives null,
     * which never equals a computed hash.
     */
    private static String readBackupHash(File file) {
        String previousChecksum = "";
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file));
             BufferedReader reader = new BufferedReader(in)) {
            long timestamp = Long.parseLong(reader.readLine());
            previousChecksum = reader.readLine();
        } catch (NumberFormatException | IOException e) {
            Log.e("DelverLens", e.toString());
            if (e.getMessage() != null)
                Log.e("DelverLens", e.getMessage());
        }
        return previousChecksum;
    }

    /**
     * Deletes the local timestamp file passed in, drops the cached check file so the next
     * compareTimestamps sees the new upload, then completes with success.
     */
    private void onTimestampUploaded(File backupFile, Completer<Result> completer, StorageUploadFileResult uploadResult) {
        if (!backupFile.delete()) {
            Log.e("DelverLens", "Can't delete file " + backupFile.getAbsolutePath());
        }
        deleteTimestampCheckFile(context);
        completer.set(Result.success());
        uploadBusy = false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean shouldSkipSync() {
        Cursor cardCursor = database.rawQuery("SELECT count(*) FROM cards", null);
        cardCursor.moveToFirst();
        int cardCount = cardCursor.getInt(0);
        cardCursor.close();
        return cardCount <= 0 || uploadBusy;
    }

    /**
     * Creates an empty file in the cache and opens it through an ad hoc helper at version 20;
     * SQLite treats a zero-length file as an empty database, so onCreate builds the app's tables
     * there. Returns null if the file can't be recreated or any copy statement fails.
     */
    private File createMergedBackup() {
        File fileToUpload = new File(context.getCacheDir(), "uploadDBWorker.db");
        if (fileToUpload.exists() && !fileToUpload.delete()) {
            return null;
        }
        try {
            if (!fileToUpload.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        SQLiteDatabase mergeDB = (new SQLiteOpenHelper(context, fileToUpload.getAbsolutePath(), null, 20) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                DatabaseHelper.createTables(sqLiteDatabase);
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) { }
        }).getWritableDatabase();
        try {
            // user.db is attached so each table can be copied with one INSERT ... SELECT.
            mergeDB.execSQL("ATTACH DATABASE '" + context.getDatabasePath("user.db") + "' AS dbUser");
            mergeDB.execSQL("INSERT INTO logs SELECT * FROM dbUser.logs");
            String allListColumns = "_id,name,creation,background,category,uuid,note";
            mergeDB.execSQL(
                    String.format(Locale.US,
                            "INSERT INTO lists(%s) SELECT %s FROM dbUser.lists",
                            allListColumns, allListColumns));
            String allCardColumns = "_id,card,foil,price,quantity,creation,list,note,condition,language,publish,tab,downloaded_img,general,img_uuid,uuid,price_acquired";
            mergeDB.execSQL(
                    String.format(Locale.US,
                            "INSERT INTO cards(%s) SELECT %s FROM dbUser.cards",
                            allCardColumns, allCardColumns));
            // Copies all settings rows, version included, so the backup carries the local version.
            mergeDB.execSQL("INSERT OR REPLACE INTO delverlens SELECT * FROM dbUser.delverlens");
            // Closing flushes every write to the file before it is hashed and uploaded.
            mergeDB.close();
        } catch (SQLException e) {
            mergeDB.close();
            return null;
        }
        return fileToUpload;
    }

    /**
     * Returns the uppercase hex SHA-256 of the file, or "" if reading or hashing fails.
     */
    private static String computeSha256(final File backupFile) {
        String hash = "";

        try (InputStream fis = new FileInputStream(backupFile)) {
            int n = 0;
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The loop ends once read returns -1; a zero-length read is skipped rather than fed to
            // the digest.
            while (n != -1) {
                n = fis.read(buffer);
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
            byte[] bytes = digest.digest();

            StringBuilder sBuilder = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1; e.g.
                // byte 0x0A gives 266, "10a", then "0a".
                sBuilder.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }

            hash = sBuilder.toString().toUpperCase();

        } catch (Exception e) {
            Log.e("DelverLens", e.toString());
            if (e.getMessage() != null)
                Log.e("DelverLens", e.getMessage());
        }

        return hash;
    }

    /**
     * Removing the check file expires the two-minute cache in compareTimestamps.
     */
    private static void deleteTimestampCheckFile(Context context) {
        File currentFile = new File(context.getCacheDir(), "workeruploaddb_timestamp_check.txt");
        currentFile.delete();
    }

    private void onBackupUploaded(Completer<Result> completer, File fileToUpload, StorageUploadFileResult uploadResult) {
        // uploadTimestamp hashes the backup synchronously before returning, so the file can be
        // deleted right after.
        uploadTimestamp(completer, fileToUpload);
        if (!fileToUpload.delete()) {
            Log.e("DelverLens", "Can't delete file " + fileToUpload.getAbsolutePath());
        }
    }

    @SuppressWarnings("unused")
    private Result doWork(Completer<Result> completer) {
        synchronized (downloadLock) {
            if (shouldSkipSync()) {
                completer.set(Result.success());
                return Result.success();
            }
            downloadBusy = true;
        }
        // With auto-backup off and no FORCE_PARAM, the work ends as success without any network
        // call.
        if (!autoBackupEnabled) {
            completer.set(Result.success());
            downloadBusy = false;
            return Result.success();
        }

        LensUtils.checkSignedIn(context, new LensUtils.SignedInCallback() {
            @Override
            public void onResult(boolean signedIn) {
                if (signedIn) {
                    // A separate cache file from the compareTimestamps check file, so the worker
                    // does not disturb that two-minute cache.
                    final File previousFile = new File(context.getCacheDir(), "workeruploaddb_timestamp_backup.txt");
                    StorageDownloadFileOptions downloadOptions = StorageDownloadFileOptions.builder().accessLevel(StorageAccessLevel.PRIVATE).build();
                    Amplify.Storage.downloadFile("timestamp.txt", previousFile, downloadOptions,
                            result -> {
                                // Uploads only when the local timestamp is strictly newer, e.g.
                                // cloud 100 and local 150; equal values finish as success without
                                // uploading.
                                if (readTimestamp(previousFile) < readDbTimestamp(database)) {
                                    uploadBackup(completer, previousFile);
                                } else {
                                    completer.set(Result.success());
                                }
                                // Deleting here is fine because uploadBackup reads the stored hash
                                // synchronously before the upload starts.
                                previousFile.delete();
                                downloadBusy = false;
                            },
                            error -> {
                                // When the timestamp download fails, an upload is attempted
                                // anyway; readBackupHash then finds no file and returns "".
                                uploadBackup(completer, previousFile);
                                previousFile.delete();
                                downloadBusy = false;
                            });
                } else {
                    completer.set(Result.success());
                    downloadBusy = false;
                }
            }
        });

        return Result.success();
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Bridges the callback-based doWork to the future that WorkManager expects.
        return CallbackToFutureAdapter.getFuture(this::doWork);
    }

    /**
     * Callbacks of createRestoreTask, invoked from the background task and from Amplify's
     * callbacks.
     */
    public static abstract class RestoreListener {
        public abstract void onError(String error);

        /**
         * Receives the _id values of cards inserted from the backup; called with an empty list on
         * cancellation and on failures too.
         */
        public abstract void onSuccess(List<Integer> deskewedCards);

        public abstract void onDatabaseAttached();

        public abstract void onStarted();
    }

    public static abstract class TimestampListener {
        /**
         * dbTimestamp is the local database value and fileTimestamp the cloud value; both are -1
         * when the check failed.
         */
        public abstract void onTimestamps(long dbTimestamp, long fileTimestamp);
    }
}
