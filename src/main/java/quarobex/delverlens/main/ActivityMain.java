/*
 * Hosts the main screen: a three-page tab pager of collection category lists, a navigation drawer,
 * a search action, and the menus for backup, restore, import, price refresh and support links.
 * onCreate opens the writable database, runs one-time preference migrations, wires the pager,
 * drawer and notification channel, and subscribes to auth hub events. Most handlers here, and the
 * background tasks they start, use that one database handle. Cloud backups go through WorkManager
 * upload workers, while restores and image downloads run as AsyncTasks on LensUtils.executor and
 * report back on the UI thread. Menu actions, activity results and the back key go to the
 * CategoryListFragment of the visible page, found through getPageFragment from references the
 * pager adapter caches.
 */
package quarobex.delverlens.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import com.amplifyframework.auth.AuthChannelEventName;
import com.amplifyframework.auth.options.AuthSignOutOptions;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.core.InitializationStatus;
import com.amplifyframework.hub.HubChannel;
import com.amplifyframework.hub.HubEvent;
import com.amplifyframework.hub.SubscriptionToken;
import com.dropbox.core.android.Auth;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import app.billing.BillingHelper;
import app.database.DatabaseHelper;
import ebay.sell.EbayAuthHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.imports.ActivityImport;
import quarobex.delverlens.preferences.ActivityPreferences;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sync.ActivityLogin;
import quarobex.delverlens.sync.WorkerUploadDB;
import quarobex.delverlens.sync.WorkerUploadDropbox;
import quarobex.delverlens.util.LensUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ActivityMain extends AppCompatActivity {
    /**
     * Index of the visible pager page. The page-change listener in onCreate keeps it current, and
     * onSaveInstanceState writes it to the saved bundle. On recreation onCreate reads the number
     * back into this field only.
     */
    public int selectedPage;

    protected ViewPager viewPager;
    protected DrawerLayout drawer;
    protected AppBarLayout appBar;
    protected NavigationView navigation;
    protected NavigationView navigationBottom;
    protected ProgressBar progressBar;
    protected Toolbar toolbar;
    protected TabLayout tabLayout;
    /**
     * Holds the three page fragments once the pager has instantiated them. getPageFragment reads
     * them, so it returns null for a page that has not been created yet.
     */
    protected MainPagerAdapter pagerAdapter;
    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    /**
     * Single writable connection, opened in onCreate and shared by the UI handlers and by the
     * background tasks started from this class.
     */
    protected SQLiteDatabase database;
    /**
     * Built but not shown by showActionsDialog during onCreate. Several handlers dismiss it after
     * acting, so it must exist before any of them can run.
     */
    protected AlertDialog actionsDialog;
    protected TextView tradeButton;
    /**
     * Set to true in onDestroy.
     */
    protected boolean destroyed;
    /**
     * The intent that started the activity, stored in onCreate. passIntentToFragment and
     * onCreateOptionsMenu read it later, so it must be assigned before either of them runs.
     */
    protected Intent launchIntent;
    protected TextView infoText;
    /**
     * Created lazily by showRateShareIfNeeded. Once it is non-null, a later call in the same
     * activity does not build a second dialog.
     */
    private Dialog rateShareDialog;
    /**
     * Token returned by the auth hub subscription in onCreate; onDestroy needs it to unsubscribe.
     */
    private SubscriptionToken authSubscription;

    public ActivityMain() {
        selectedPage = 0;
        destroyed = false;
    }

    /**
     * Entry point for the account-based backup. An indeterminate spinner shows while
     * LensUtils.checkSignedIn resolves. Then either the backup options dialog opens or, when not
     * signed in, the login activity starts. Everything in the callback is posted with
     * runOnUiThread because it dismisses and shows dialogs, and the callback's thread is not fixed
     * here.
     */
    @SuppressLint("StaticFieldLeak")
    protected void startBackupSync() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.loading));
        progress.show();

        LensUtils.checkSignedIn(this, new LensUtils.SignedInCallback() {
            @Override
            public void onResult(final boolean signedIn) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    if(signedIn) {
                        showBackupOptions();
                    } else {
                        Intent i = new Intent(ActivityMain.this, ActivityLogin.class);
                        startActivity(i);
                    }
                });
            }

            // Uses the shared sync layout. Each of the backup, restore and sign-out buttons gets
            // the dialog so its handler can close it. The switch shows the auto-backup preference
            // and writes every change straight back.
            private void showBackupOptions() {
                Dialog dialog = new Dialog(ActivityMain.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setTitle("Backup");
                dialog.setContentView(R.layout.dialog_sync);
                dialog.findViewById(R.id.syncBackupButton).setOnClickListener((backupView) -> startBackupNow(dialog, backupView));
                dialog.findViewById(R.id.syncRestoreButton).setOnClickListener((restoreView) -> confirmRestoreFromDialog(dialog, restoreView));

                SharedPreferences prefs = PreferenceHelper.getPreferences(ActivityMain.this);

                Switch disableBackupSwitch = (Switch) dialog.findViewById(R.id.syncDisableButton);
                // An auto-backup preference that was never stored reads as true, so the switch
                // starts checked on a new install.
                disableBackupSwitch.setChecked(prefs.getBoolean(getString(R.string.prefSyncAutoBackup), true));
                disableBackupSwitch.setOnCheckedChangeListener((btnView, isChecked) -> setSyncAutoBackup(btnView, isChecked));

                dialog.findViewById(R.id.syncSignOutButton).setOnClickListener((signOutView) -> signOutAmplify(dialog, signOutView));

                dialog.show();
            }
        });
    }

    /**
     * Forces an immediate cloud upload. It first stamps the timestamp row of the delverlens table
     * with the current time as yyyyMMddHHmmss; SQLite's 'now' is UTC. The FORCE_PARAM input flag
     * is then handed to WorkerUploadDB. The dialog closes right after enqueueing, and the outcome
     * arrives later as toasts.
     */
    private void startBackupNow(Dialog dialog, View view) {
        database.execSQL("UPDATE delverlens SET value=strftime('%Y%m%d%H%M%S', 'now') WHERE key='timestamp'");

        Data inputData = new Data.Builder()
                .putBoolean("quarobex.delverlens.sync.FORCE_PARAM", true)
                .build();

        WorkRequest work = new OneTimeWorkRequest.Builder(WorkerUploadDB.class)
                .setInputData(inputData)
                .build();

        WorkManager workManager = WorkManager.getInstance(ActivityMain.this);
        // The observer is attached before enqueueing, so no state change is missed. It is bound to
        // this activity's lifecycle, so no toasts come once the activity is destroyed.
        workManager.getWorkInfoByIdLiveData(work.getId()).observe(ActivityMain.this, (workInfo) -> showBackupResult(workInfo));
        workManager.enqueue(work);

        Toast.makeText(ActivityMain.this, "A backup will be created shortly.", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    /**
     * confirmRestore builds its confirmation on the activity, not on this dialog, so the options
     * dialog can be dismissed right after showing it.
     */
    private void confirmRestoreFromDialog(Dialog dialog, View view) {
        confirmRestore();
        dialog.dismiss();
    }

    /**
     * Called for every state change of the upload. ENQUEUED, BLOCKED and CANCELLED produce no
     * toast, and a null WorkInfo is ignored. Only success refreshes the drawer header, whose text
     * includes the backup time.
     */
    private void showBackupResult(WorkInfo workInfo) {
        if(workInfo != null) {
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                Toast.makeText(ActivityMain.this, "Backup complete.", Toast.LENGTH_SHORT).show();
                refreshHeaderStatus();
            } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                Toast.makeText(ActivityMain.this, "Backup failed.", Toast.LENGTH_SHORT).show();
            } else if (workInfo.getState() == WorkInfo.State.RUNNING) {
                Toast.makeText(ActivityMain.this, "Uploading backup file...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Persists the switch state under prefSyncAutoBackup; apply writes to disk asynchronously.
     */
    private void setSyncAutoBackup(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(ActivityMain.this).edit();
        editor.putBoolean(getString(R.string.prefSyncAutoBackup), isChecked);
        editor.apply();
    }

    /**
     * Signs out of the auth session on this device only, since globalSignOut is false. The file
     * workeruploaddb_timestamp_check.txt in the cache directory is deleted first; File.delete just
     * returns false when it is absent. Success and failure are only logged. The drawer header is
     * refreshed by the SIGNED_OUT hub event that onAuthEvent handles.
     */
    private void signOutAmplify(Dialog oldDialog, View view) {
        new File(getCacheDir(), "workeruploaddb_timestamp_check.txt").delete();
        AuthSignOutOptions options = AuthSignOutOptions.builder()
                .globalSignOut(false)
                .build();
        Amplify.Auth.signOut(options, () -> Log.i("DelverLens", "Sign out successful"), error -> Log.e("DelverLens", error.toString()));
        oldDialog.dismiss();
    }

    /**
     * Dropbox backup entry point. With no stored access token it starts the Dropbox OAuth flow;
     * onResume later saves the token that flow yields, so the next call opens the dialog instead.
     * With a token it reuses the sync layout: backup enqueues WorkerUploadDropbox, restore
     * downloads and imports a file after a confirmation, the switch edits the Dropbox auto-backup
     * preference, and sign-out clears the token.
     */
    protected void startDropboxSync() {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(this);

        String accessToken = prefs.getString(this.getString(R.string.prefDropboxAuth), "");
        // The preference default is the empty string, so a first run also takes the OAuth branch.
        if(accessToken.isEmpty()) {
            Auth.startOAuth2Authentication(this, getString(R.string.dropboxAppKey));
        } else {
            Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialog.setTitle("Dropbox Backup");
            dialog.setContentView(R.layout.dialog_sync);
            dialog.findViewById(R.id.syncBackupButton).setOnClickListener((view) -> startDropboxBackup(dialog, view));

            dialog.findViewById(R.id.syncRestoreButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new client is built on each restore tap, using the app's shared HTTP
                    // client and the stored token. Download failures with this client show up as
                    // the DbxException caught in restoreBackup.
                    DbxRequestConfig config = DbxRequestConfig.newBuilder("delver-lens")
                            .withHttpRequestor(new com.dropbox.core.http.OkHttp3Requestor(LensUtils.buildHttpClient()))
                            .build();

                    com.dropbox.core.v2.DbxClientV2 session = new com.dropbox.core.v2.DbxClientV2(config, accessToken);

                    // The warning matters because restoreBackup empties the lists and cards tables
                    // before importing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
                    builder.setTitle(getString(R.string.areYouSure));
                    builder.setMessage("All your current collection will be deleted before the backup file is restored.");
                    // Only the positive button starts the restore; cancel closes the alert and
                    // leaves the sync dialog open.
                    builder.setPositiveButton(getString(R.string.yes), (di, which) -> restoreBackup(session, dialog, di, which));
                    builder.setNegativeButton(getString(R.string.cancel), (di, which) -> {});
                    builder.show();
                }

                // Downloads and imports the Dropbox backup in the background. The primary file is
                // saved to the cache directory and imported, and both tables are emptied first. If
                // that import reports failure, the second remote file without images is downloaded
                // over the same local path and imported instead. An error toast appears only if
                // both imports fail. The sync dialog closes as soon as the task is started.
                private void restoreBackup(final com.dropbox.core.v2.DbxClientV2 session, Dialog dialog, DialogInterface dialogInterface, int i) {
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progress;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            progress = new ProgressDialog(ActivityMain.this);
                            progress.setIndeterminate(true);
                            progress.setMessage(getString(R.string.loading));
                            // Cancelling the spinner cancels the task with interruption. A
                            // cancelled AsyncTask gets onCancelled instead of onPostExecute, so no
                            // refresh runs afterwards.
                            progress.setOnCancelListener((di) -> cancelTask(di));
                            progress.show();
                        }

                        private void cancelTask(DialogInterface dialogInterface) {
                            cancel(true);
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Both attempts use the same local cache file, backup.dlens, which
                                // is deleted between them and after the import step.
                                String remoteFn = "/backup.dlens";
                                File outFile = new File(getCacheDir(), "backup.dlens");

                                FileOutputStream outputStream = new FileOutputStream(outFile);
                                try {
                                    session.files().download(remoteFn).download(outputStream);
                                    outputStream.close();

                                    // Checked after the download and before the deletes, so
                                    // cancelling during the transfer leaves the collection as it
                                    // was.
                                    if(this.isCancelled())
                                        return null;

                                    // Emptying both tables first means the imported file replaces
                                    // the collection instead of merging into it.
                                    database.execSQL("DELETE FROM lists");
                                    database.execSQL("DELETE FROM cards");

                                    FileInputStream inputStream = new FileInputStream(outFile);
                                    // importDatabase returning false starts the fallback to the
                                    // file without images; an exception goes to the catch blocks
                                    // below instead.
                                    if(!DatabaseHelper.importDatabase(ActivityMain.this, inputStream)) {
                                        inputStream.close();

                                        outFile.delete();

                                        // Fall back to the backup file without images
                                        outFile = new File(getCacheDir(), "backup.dlens");
                                        outputStream = new FileOutputStream(outFile);
                                        session.files().download("/backup_noimages.dlens").download(outputStream);
                                        outputStream.close();

                                        // Same cancel check for the fallback download, placed
                                        // before the second import.
                                        if(this.isCancelled())
                                            return null;

                                        inputStream = new FileInputStream(outFile);
                                        if(!DatabaseHelper.importDatabase(ActivityMain.this, inputStream)) {
                                            runOnUiThread(() -> Toast.makeText(ActivityMain.this, "Failed to restore backup file.", Toast.LENGTH_LONG).show());
                                        }
                                    }
                                    inputStream.close();

                                    outFile.delete();
                                } catch (FileNotFoundException ex) {
                                    ex.printStackTrace();
                                    runOnUiThread(() -> Toast.makeText(ActivityMain.this, "Failed to restore backup file: " + ex.getMessage(), Toast.LENGTH_LONG).show());
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    runOnUiThread(() -> Toast.makeText(ActivityMain.this, "Failed to restore backup file: " + ex.getMessage(), Toast.LENGTH_LONG).show());
                                } finally {
                                    outputStream.close();
                                }
                            } catch (DbxException ex) {
                                runOnUiThread(() -> {
                                    Toast.makeText(ActivityMain.this, "Failed to download backup file: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            progress.dismiss();
                            // Pages and header are reloaded whether the import worked or not, so
                            // the lists show whatever the tables now hold.
                            refreshFragments();
                            refreshHeaderStatus();
                        }
                    }.executeOnExecutor(LensUtils.executor);
                    dialog.dismiss();
                }
            });

            // Same pattern as the account backup switch, but stored under the Dropbox auto-backup
            // key, which also defaults to on.
            Switch disableBackupSwitch = (Switch) dialog.findViewById(R.id.syncDisableButton);
            disableBackupSwitch.setChecked(prefs.getBoolean(getString(R.string.prefDropboxAutoBackup), true));
            disableBackupSwitch.setOnCheckedChangeListener((view, isChecked) -> setDropboxAutoBackup(view, isChecked));

            dialog.findViewById(R.id.syncSignOutButton).setOnClickListener((view) -> signOutDropbox(dialog, view));

            // The status line reads Loading... until the WorkerUploadDropbox.showBackupStatus
            // callback replaces it.
            final TextView statusText = (TextView) dialog.findViewById(R.id.syncStatusText);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Loading...");
            // The callback supplies a heading plus the backup and local dates. Each empty date
            // becomes No data on its own before the three parts are joined with line breaks into
            // the HTML status text.
            WorkerUploadDropbox.showBackupStatus(this, database, new WorkerUploadDropbox.BackupCallback() {
                @Override
                public void onStatus(String date, String localDate, String backupDate) {
                    if(backupDate.isEmpty())
                        backupDate = "No data";
                    if(localDate.isEmpty())
                        localDate = "No data";

                    statusText.setText(Html.fromHtml(String.format(Locale.US,
                            "%s<br>%s \u2014 <b>Backup</b><br>%s \u2014 <b>Local</b>",
                            date, backupDate, localDate
                    )));
                    statusText.setVisibility(View.VISIBLE);
                }
            });

            dialog.show();
        }
    }

    private void setDropboxAutoBackup(CompoundButton view, boolean isChecked) {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(ActivityMain.this).edit();
        editor.putBoolean(getString(R.string.prefDropboxAutoBackup), isChecked);
        editor.apply();
    }

    /**
     * Signing out only blanks the stored token, which is the value startDropboxSync tests, so the
     * next call starts OAuth again. The header is refreshed and the dialog closed.
     */
    private void signOutDropbox(Dialog dialog, View view) {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.prefDropboxAuth), "");
        editor.apply();

        refreshHeaderStatus();

        dialog.dismiss();
    }

    /**
     * Same flow as startBackupNow, but enqueues WorkerUploadDropbox. It stamps the timestamp row
     * with the current UTC time, passes the force flag, attaches the observer before enqueueing
     * and closes the dialog straight away.
     */
    private void startDropboxBackup(Dialog dialog, View view) {
        database.execSQL("UPDATE delverlens SET value=strftime('%Y%m%d%H%M%S', 'now') WHERE key='timestamp'");

        Data inputData = new Data.Builder()
                .putBoolean("quarobex.delverlens.sync.FORCE_PARAM", true)
                .build();

        WorkRequest work = new OneTimeWorkRequest.Builder(WorkerUploadDropbox.class)
                .setInputData(inputData)
                .build();

        WorkManager workManager = WorkManager.getInstance(ActivityMain.this);
        workManager.getWorkInfoByIdLiveData(work.getId()).observe(ActivityMain.this, (workInfo) -> onBackupStatusChanged(workInfo));
        workManager.enqueue(work);

        Toast.makeText(ActivityMain.this, "A backup will be created shortly.", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    /**
     * Same state handling as showBackupResult: toasts for succeeded, failed and running, with a
     * header refresh only on success.
     */
    private void onBackupStatusChanged(WorkInfo workInfo) {
        if(workInfo != null) {
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                Toast.makeText(ActivityMain.this, "Backup complete.", Toast.LENGTH_SHORT).show();
                refreshHeaderStatus();
            } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                Toast.makeText(ActivityMain.this, "Backup failed.", Toast.LENGTH_SHORT).show();
            } else if (workInfo.getState() == WorkInfo.State.RUNNING) {
                Toast.makeText(ActivityMain.this, "Uploading backup file...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks before restoring from the account backup. Only the positive button starts
     * restoreFromBackup; cancel does nothing.
     */
    public void confirmRestore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.areYouSure));
        builder.setMessage("Your collection will change to reflect the backup.");
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> restoreFromBackup(dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});
        builder.show();
    }

    /**
     * Runs the restore task that WorkerUploadDB builds against the shared database. The spinner
     * can be cancelled, which calls cancel(false); that does not interrupt work already running in
     * the background. onError leaves the spinner up showing the error and adds a long toast.
     * onSuccess closes the spinner, offers image downloads for the returned card ids and reloads
     * the pages.
     */
    private void restoreFromBackup(DialogInterface dialog, int which) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setMessage("Updating...");

        final AsyncTask<Void, Void, Void> task = WorkerUploadDB.createRestoreTask(this, database, new WorkerUploadDB.RestoreListener() {
            @Override
            public void onError(final String error) {
                runOnUiThread(() -> showRestoreError(progress, error));
            }

            private void showRestoreError(ProgressDialog progress, String error) {
                progress.setMessage("Error: " + error);
                Toast.makeText(ActivityMain.this, "Error restoring backup: " + error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onDatabaseAttached() {

            }

            @Override
            public void onSuccess(List<Integer> cardIds) {
                // called from the download's thread, like onError
                runOnUiThread(() -> {
                    progress.dismiss();
                    promptDownloadImages(cardIds);
                    refreshFragments();
                });
            }
        });
        // The cancel hook is attached here because the task only exists after createRestoreTask
        // returns. The listener above cannot refer to it.
        progress.setOnCancelListener((dialog2) -> task.cancel(false));
        progress.show();
        task.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Builds the actions dialog once and stores it in actionsDialog without showing it; each
     * action handler dismisses it after starting its work. The backup action asks whether to
     * include images and stores the answer as a preference. It then builds the share intent on the
     * executor and starts it, or shows an error toast when DatabaseHelper returns null.
     */
    protected void showActionsDialog() {
        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.dialog_main_actions, null);
        view.findViewById(R.id.mainActionImport).setOnClickListener((vi) -> startImport(vi));
        view.findViewById(R.id.mainActionBackup).setOnClickListener(new View.OnClickListener() {
            // Writes the include-images choice. The listener is set before setChecked, and a new
            // CheckBox starts unchecked. So when the stored value is true, setChecked fires this
            // listener and writes the same value back.
            private void onBackupCheckChanged(CompoundButton view, boolean isChecked) {
                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(ActivityMain.this).edit();
                editor.putBoolean(getString(R.string.prefDLensSaveImage), isChecked);
                editor.apply();
            }

            @Override
            public void onClick(View vi) {
                LinearLayout layout = new LinearLayout(ActivityMain.this);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Converts 10 dp to pixels for the current screen density; at density 2.0 this
                // gives 20 px, and the cast drops any fraction.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                layout.setPadding(padding, padding, padding, padding);

                CheckBox saveImageCheck = new CheckBox(ActivityMain.this);
                saveImageCheck.setText(getString(R.string.prefDLensSaveImageSum));
                saveImageCheck.setOnCheckedChangeListener((view, isChecked) -> onBackupCheckChanged(view, isChecked));
                saveImageCheck.setChecked(PreferenceHelper.getPreferences(ActivityMain.this).getBoolean(getString(R.string.prefDLensSaveImage), true));
                layout.addView(saveImageCheck);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
                builder.setTitle(getString(R.string.prefDLensSaveImageTitle));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new AsyncTask<Void, Void, Intent>() {
                            private ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                progress = new ProgressDialog(ActivityMain.this);
                                progress.setIndeterminate(true);
                                progress.setMessage(getString(R.string.preparingFile));
                                progress.setOnCancelListener((dialog) -> cancelTask(dialog));
                                progress.show();
                            }

                            // cancel(false) does not stop createBackupIntent. A cancelled task
                            // gets onCancelled instead of onPostExecute, and the spinner is
                            // already gone because its cancel triggered this.
                            private void cancelTask(DialogInterface dialog) {
                                cancel(false);
                            }

                            @Override
                            protected Intent doInBackground(Void... voids) {
                                // The preference is read again on the worker thread, so it holds
                                // the checkbox state from the moment OK was pressed.
                                boolean shouldSaveImages = PreferenceHelper.getPreferences(ActivityMain.this).getBoolean(getString(R.string.prefDLensSaveImage), true);
                                return DatabaseHelper.createBackupIntent(ActivityMain.this, shouldSaveImages, false);
                            }

                            @Override
                            protected void onPostExecute(Intent intent) {
                                super.onPostExecute(intent);

                                if(isCancelled())
                                    return;

                                if(intent != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivityMain.this, getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                                }

                                progress.dismiss();
                            }
                        }.executeOnExecutor(LensUtils.executor);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});
                builder.setView(layout);
                builder.show();
                // The actions dialog is closed as soon as the image choice dialog is shown, so
                // only the choice dialog stays on screen.
                actionsDialog.dismiss();
            }
        });
        view.findViewById(R.id.mainActionImportDLens).setOnClickListener((vi) -> pickImportFile(vi));
        view.findViewById(R.id.mainActionRefreshPrices).setOnClickListener((vi) -> refreshPrices(vi));
        view.findViewById(R.id.mainActionCheckPrices).setOnClickListener((vi) -> showCardsWithoutPrice(vi));
        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.DialogTheme);
        adb.setView(view);
        adb.setNegativeButton(getString(R.string.cancel), null);
        actionsDialog = adb.create();
    }

    /**
     * Opens the card view on every collection row that has no price of its own and whose market
     * price is zero. For a non-foil row that means a zero regular price; when the row or the card
     * data is foil, a zero foil price. The price table is read through the prices schema prefix,
     * so that database must be attached to this connection. DISTINCT keeps one id per row when the
     * joins match more than once.
     */
    private void showCardsWithoutPrice(View view) {
        ArrayList<Integer> cardIds = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT cards._id FROM cards JOIN data_cards ON data_cards._id = cards.card LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_editions ON data_cards.edition = data_editions._id WHERE cards.price = 0 AND ((prices.price.price = 0 AND cards.foil = 0) OR (prices.price.price_foil = 0 AND (cards.foil = 1 OR data_cards.foil = 1)))", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            cardIds.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        // With no matches the method shows a toast and returns early, which leaves the actions
        // dialog open.
        if(cardIds.isEmpty()) {
            Toast.makeText(ActivityMain.this, getString(R.string.mainCardsNoCardWithoutPrice), Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(this, ActivityCardView.class);
            intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 3);
            } else {
                Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
            }
        }

        actionsDialog.dismiss();
    }

    /**
     * Resets stored prices through PriceManager, then reloads every page so the lists are read
     * again.
     */
    private void refreshPrices(View view) {
        PriceManager.resetPriceDatabase(database, ActivityMain.this);
        refreshFragments();
        actionsDialog.dismiss();
    }

    private void pickImportFile(View view) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 7);
        actionsDialog.dismiss();
    }

    /**
     * Opens the import screen for the category of the visible page, read from that fragment's
     * _category field.
     */
    private void startImport(View view) {
        CategoryListFragment frag = (CategoryListFragment)getPageFragment(viewPager.getCurrentItem());
        Intent intent = new Intent(ActivityMain.this, ActivityImport.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", frag._category);
        startActivityForResult(intent, 6);
        actionsDialog.dismiss();
    }

    /**
     * Header and page lists are refreshed together; auth state changes use this.
     */
    private void refreshAll() {
        refreshHeaderStatus();
        refreshFragments();
    }

    /**
     * Handles every auth hub event. Initialization results are only logged. Any other event name
     * is mapped to AuthChannelEventName, and sign-in, sign-out and session expiry trigger
     * refreshAll through runOnUiThread because the refresh updates views.
     */
    private void onAuthEvent(HubEvent hubEvent) {
        if(hubEvent.getName().equals(InitializationStatus.SUCCEEDED.toString())) {
            Log.i("AuthQuickstart", "Auth successfully initialized");
        } else if(hubEvent.getName().equals(InitializationStatus.FAILED.toString())){
            Log.i("AuthQuickstart", "Auth failed to succeed");
        } else {
            final AuthChannelEventName name = AuthChannelEventName.valueOf(hubEvent.getName());
            switch (name) {
                case SIGNED_IN:
                case SIGNED_OUT:
                case SESSION_EXPIRED:
                    runOnUiThread(() -> refreshAll());
                    break;
                default:
                    break;
            }
        }
    }

    private void onSetupComplete() {}

    /**
     * The trade button starts a quick info list on the visible page.
     */
    private void onCaptureClicked(View v) {
        CategoryListFragment frag = (CategoryListFragment)getPageFragment(viewPager.getCurrentItem());
        frag.createQuickInfoList();
    }

    /**
     * Opens a single card in the card view. The id is first checked against data_cards, and an
     * unknown id ends with a toast. Otherwise a new list named by the quick-info string resource
     * is inserted with category -1, and one cards row pointing at the card is added to it. The
     * card view receives that new row id, plus the flag asking it to download the image.
     */
    public void openCardQuickInfo(int cardId) {
        String query = "SELECT DISTINCT data_cards._id FROM data_cards WHERE _id = " + cardId;
        Cursor cursor = database.rawQuery(query, null);

        if(cursor.getCount() == 0) {
            cursor.close();
            Toast.makeText(this, "Card not found", Toast.LENGTH_SHORT).show();
            return;
        } else {
            cursor.moveToFirst();
        }

        // The query filters on this very id, so the value read back is the same one; the lookup
        // serves as an existence check.
        if (!cursor.isAfterLast()) {
            cardId = cursor.getInt(0);
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", getString(R.string.mainActionQuickInfoList));
        contentValues.put("category", -1);
        contentValues.put("creation", Calendar.getInstance().getTimeInMillis());
        // The row id of the new list links the card row to it; SQLiteDatabase.insert returns it as
        // a long.
        int listId = (int)database.insert("lists", null, contentValues);

        ContentValues cardValues = new ContentValues();
        cardValues.put("card", cardId);
        cardValues.put("creation", System.currentTimeMillis());
        cardValues.put("list", listId);

        ArrayList<Integer> cardIds = new ArrayList<>();
        cardIds.add((int)database.insert("cards", null, cardValues));

        Intent intent = new Intent(this, ActivityCardView.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", true);

        if(intent.resolveActivity(getPackageManager()) != null) {
            this.startActivityForResult(intent, 3);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rewrites the drawer header text from the sign-in state. Signed out, it asks the user to tap
     * to sign in. Signed in, it shows Loading... and then asks WorkerUploadDB.compareTimestamps
     * for the local and backup timestamps. Every view update goes through runOnUiThread, since the
     * callbacks' threads are not fixed here.
     */
    void refreshHeaderStatus() {
        LensUtils.checkSignedIn(this, new LensUtils.SignedInCallback() {
            private void showLoading() {
                TextView t = (TextView)navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeaderText);
                t.setText("Loading...");
            }

            private void showSignInPrompt() {
                TextView t = (TextView)navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeaderText);
                t.setText(Html.fromHtml("Tap here to sign in<br>and setup automatic backups"));
            }

            @Override
            public void onResult(boolean signedIn) {
                if(signedIn) {
                    Amplify.Auth.getCurrentUser();
                    runOnUiThread(() -> showLoading());
                    WorkerUploadDB.compareTimestamps(ActivityMain.this, database, new WorkerUploadDB.TimestampListener() {
                        @Override
                        public void onTimestamps(long localTimestamp, long backupTimestamp) {
                            runOnUiThread(() -> showTimestamps(localTimestamp, backupTimestamp));
                        }

                        private void showTimestamps(long localTimestamp, long backupTimestamp) {
                            // When both timestamps are zero or negative there is nothing to show,
                            // so a generic hint replaces the dates.
                            if(localTimestamp <= 0 && backupTimestamp <= 0) {
                                TextView t = (TextView)navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeaderText);
                                t.setText(Html.fromHtml("Tap for more options<br>Backups will be created automatically"));
                            } else {
                                // Turn yyyyMMddHHmmss into yyyy-MM-dd HH:mm:ss
                                StringBuilder localDate;
                                if(localTimestamp > 0) {
                                    // Inserts run from the highest index down, so earlier
                                    // positions do not shift. 12345678901234 becomes 1234-56-78
                                    // 90:12:34 after ':' at 12 and 10, ' ' at 8 and '-' at 6 and
                                    // 4. The indexes assume exactly 14 digits.
                                    localDate = new StringBuilder(String.valueOf(localTimestamp));
                                    localDate.insert(12, ':');
                                    localDate.insert(10, ':');
                                    localDate.insert(8, ' ');
                                    localDate.insert(6, '-');
                                    localDate.insert(4, '-');
                                } else {
                                    localDate = new StringBuilder("No data");
                                }

                                StringBuilder backupDate;
                                // The backup side is formatted the same way; each side falls back
                                // to No data on its own when its timestamp is not positive.
                                if(backupTimestamp > 0) {
                                    backupDate = new StringBuilder(String.valueOf(backupTimestamp));
                                    backupDate.insert(12, ':');
                                    backupDate.insert(10, ':');
                                    backupDate.insert(8, ' ');
                                    backupDate.insert(6, '-');
                                    backupDate.insert(4, '-');
                                } else {
                                    backupDate = new StringBuilder("No data");
                                }

                                SharedPreferences prefs = PreferenceHelper.getPreferences(ActivityMain.this);
                                // With no stored login email, the first header line shows the tap
                                // hint instead.
                                String email = prefs.getString(getString(R.string.prefLoginEmail), "Tap for more options");
                                TextView t = (TextView)navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeaderText);
                                t.setText(Html.fromHtml(email + "<br><b>Backup:</b> " + backupDate + "<br><b>Local:</b> " + localDate));
                            }
                        }
                    });
                } else {
                    runOnUiThread(() -> showSignInPrompt());
                }
            }
        });
    }

    /**
     * Shows the app version followed by the row counts of data_cards and data_editions; 30000
     * cards and 800 editions give " - 30000/800". count(*) always returns one row, so moveToFirst
     * succeeds even on empty tables. infoText must already be set by setupNavigation.
     */
    public void updateInfoText() {
        Cursor cursor = database.rawQuery("SELECT count(*) FROM data_cards", null);
        cursor.moveToFirst();
        int cardCount = cursor.getInt(0);
        cursor.close();

        cursor = database.rawQuery("SELECT count(*) FROM data_editions", null);
        cursor.moveToFirst();
        int editionCount = cursor.getInt(0);
        cursor.close();

        String text = "";
        text += "<b>Version:</b> 4.97";
        text += " - " + String.valueOf(cardCount);
        text += "/" + String.valueOf(editionCount);
        infoText.setText(Html.fromHtml(text));
    }

    /**
     * Connects the drawer toggle to the toolbar and syncs its icon, and looks up infoText in the
     * bottom navigation header. It then wires the footer social links, the header tap, which leads
     * to startBackupSync through onHeaderClicked, and the drawer menu handler.
     */
    void setupNavigation() {
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        infoText = (TextView)navigationBottom.getHeaderView(0).findViewById(R.id.mainInfoText);

        navigationBottom.getHeaderView(0).findViewById(R.id.footerMainFacebook).setOnClickListener((view) -> openFacebook(view));
        navigationBottom.getHeaderView(0).findViewById(R.id.footerMainTwitter).setOnClickListener((view) -> openTwitter(view));
        navigationBottom.getHeaderView(0).findViewById(R.id.footerMainDiscord).setOnClickListener((view) -> openDiscord(view));

        navigation.getHeaderView(0).findViewById(R.id.mainNavigationHeader).setOnClickListener((view) -> onHeaderClicked(view));

        navigation.setNavigationItemSelectedListener((item) -> handleMenuItem(item));
    }

    /**
     * Uses the privacy policy layout with its accept and decline buttons hidden, so this copy is
     * read-only and closes only when dismissed.
     */
    private void showPrivacyPolicy(View view) {
        Dialog dialog = new Dialog(ActivityMain.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setTitle("Privacy Policy");
        dialog.setContentView(R.layout.main_privacy_policy);
        dialog.findViewById(R.id.privacyAcceptButton).setVisibility(View.GONE);
        dialog.findViewById(R.id.privacyDeclineButton).setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Like the other link openers here, it starts the ACTION_VIEW intent only when resolveActivity
     * finds a handler. Otherwise it shows the no-activity toast instead of throwing
     * ActivityNotFoundException.
     */
    private void openDelverVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.youtube.com/watch?v=ZpiQUG-hbek"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void openReleaseNotes(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.cardscanner.example/#changelog"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=quarobex.delverlens"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drawer item dispatcher. It always closes the drawer and returns true, which marks the item
     * as handled, even for ids not listed. Subscription goes through
     * BillingHelper.runWithSubscriptionGate with the market page as the action.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainMenuDropbox:
                startDropboxSync();
                break;
            case R.id.mainMenuPreferences: {
                Intent intent = new Intent(ActivityMain.this, ActivityPreferences.class);
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.mainMenuSubscription: {
                // The lambda is what the gate runs; whether and when it runs is decided inside
                // BillingHelper.
                BillingHelper.runWithSubscriptionGate(() -> openMarketPage(), true, null, database, this);
                break;
            }
            case R.id.mainMenuRefreshPrices: {
                // Same reset as refreshPrices; actionsDialog was built in onCreate, so dismissing
                // it here is valid even though it is not on screen.
                PriceManager.resetPriceDatabase(database, this);
                refreshFragments();
                actionsDialog.dismiss();
                break;
            }
            // Offers the include-images checkbox with three buttons. OK exports the collection and
            // opens a share chooser, Download asks DatabaseHelper for a backup intent in the
            // background, and Cancel does nothing.
            case R.id.mainMenuBackup: {
                LinearLayout layout = new LinearLayout(this);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                layout.setPadding(padding, padding, padding, padding);

                CheckBox saveImageCheck = new CheckBox(this);
                saveImageCheck.setText(getString(R.string.prefDLensSaveImageSum));
                saveImageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(ActivityMain.this).edit();
                        editor.putBoolean(getString(R.string.prefDLensSaveImage), isChecked);
                        editor.apply();
                    }
                });
                // The listener is registered first, so a stored true value fires it and writes the
                // same value back.
                saveImageCheck.setChecked(PreferenceHelper.getPreferences(this).getBoolean(getString(R.string.prefDLensSaveImage), true));
                layout.addView(saveImageCheck);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.prefDLensSaveImageTitle));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new AsyncTask<Void, Void, Intent>() {
                            private ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                progress = new ProgressDialog(ActivityMain.this);
                                progress.setIndeterminate(true);
                                progress.setMessage(getString(R.string.preparingFile));
                                progress.setOnCancelListener((dialog) -> cancelTask(dialog));
                                progress.show();
                            }

                            private void cancelTask(DialogInterface dialog) {
                                cancel(true);
                            }

                            @Override
                            protected Intent doInBackground(Void... voids) {
                                boolean shouldSaveImages = PreferenceHelper.getPreferences(ActivityMain.this).getBoolean(getString(R.string.prefDLensSaveImage), true);

                                // exportCollection writes the file that FileProvider then exposes
                                // as a content URI. The authority string must match the provider
                                // declared for the app, or getUriForFile throws.
                                File backupFile = DatabaseHelper.exportCollection(ActivityMain.this, "", shouldSaveImages, "");

                                Uri backupUri = FileProvider.getUriForFile(ActivityMain.this, "quarobex.delverlens.fileprovider", backupFile);

                                Intent emailIntent = new Intent();
                                emailIntent.setAction(Intent.ACTION_SEND);
                                emailIntent.setType("*/*");
                                emailIntent.putExtra(Intent.EXTRA_STREAM, backupUri);

                                return Intent.createChooser(emailIntent, "Share Delver Lens file");
                            }

                            @Override
                            protected void onPostExecute(Intent intent) {
                                super.onPostExecute(intent);

                                if(isCancelled())
                                    return;

                                if(intent != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivityMain.this, getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                                }

                                progress.dismiss();
                            }
                        }.executeOnExecutor(LensUtils.executor);
                    }
                });

                // The neutral button passes true as the last argument to createBackupIntent, where
                // the share action in the actions dialog passes false.
                builder.setNeutralButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new AsyncTask<Void, Void, Intent>() {
                            private ProgressDialog progress;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                progress = new ProgressDialog(ActivityMain.this);
                                progress.setIndeterminate(true);
                                progress.setMessage(getString(R.string.preparingFile));
                                progress.setOnCancelListener((dialog) -> cancelTask(dialog));
                                progress.show();
                            }

                            private void cancelTask(DialogInterface dialog) {
                                cancel(true);
                            }

                            @Override
                            protected Intent doInBackground(Void... voids) {
                                boolean shouldSaveImages = PreferenceHelper.getPreferences(ActivityMain.this).getBoolean(getString(R.string.prefDLensSaveImage), true);
                                return DatabaseHelper.createBackupIntent(ActivityMain.this, shouldSaveImages, true);
                            }

                            @Override
                            protected void onPostExecute(Intent intent) {
                                super.onPostExecute(intent);

                                if(isCancelled())
                                    return;

                                progress.dismiss();
                            }
                        }.executeOnExecutor(LensUtils.executor);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});
                builder.setView(layout);
                builder.show();
                actionsDialog.dismiss();
                break;
            }
            case R.id.mainMenuRate: {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setData(Uri.parse("market://details?id=quarobex.delverlens"));

                if(openIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openIntent);
                } else {
                    Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case R.id.mainMenuAbout: {
                Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                dialog.setTitle("About");
                dialog.setContentView(R.layout.main_about);

                // Tapping donate asks for confirmation before opening the donation page.
                dialog.findViewById(R.id.aboutDonate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this, R.style.DialogTheme);
                        builder.setTitle(getString(R.string.donate));
                        builder.setMessage(getString(R.string.donateMessage));
                        builder.setPositiveButton(getString(R.string.donate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://paypal.me/exampledonations"));

                                if(intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(ActivityMain.this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.show();
                    }
                });
                dialog.findViewById(R.id.aboutPrivacyPolicy).setOnClickListener((view) -> showPrivacyPolicy(view));
                dialog.findViewById(R.id.aboutReleaseNotes).setOnClickListener((view) -> openReleaseNotes(view));
                dialog.findViewById(R.id.aboutDelver).setOnClickListener((view) -> openDelverVideo(view));
                dialog.show();
                break;
            }
            case R.id.mainMenuBug: {
                // Prefills a support mail with the app version, the device model, manufacturer,
                // device and hardware, and the install id from LensUtils. The body is appended to
                // the mailto URI as given.
                String body = "";
                body += "Delver Lens version: 4.97\n";
                body += "Model: " + Build.MODEL + "\n";
                body += "Manufacturer: " + Build.MANUFACTURER + "\n";
                body += "Device: " + Build.DEVICE + "\n";
                body += "Hardware: " + Build.HARDWARE + "\n";
                body += "UID: " + LensUtils.getInstallId(this) + "\n";
                body += "\n";

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@cardscanner.example?subject=Delver Lens&body=" + body));
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
        // Runs after every branch, including ids with no case, so the drawer never stays open
        // after a tap.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openFacebook(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/examplescanner"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void openTwitter(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://twitter.com/examplescanner"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void openDiscord(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://discord.gg/example"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void onHeaderClicked(View view) {
        startBackupSync();
    }

    /**
     * Hands the launch intent to the fragment when it carries data, except for intents with the
     * delverlens scheme. onNewIntent sends that scheme to EbayAuthHelper instead.
     */
    public void passIntentToFragment(CategoryListFragment fragment) {
        if(launchIntent.getData() != null && !"delverlens".equals(launchIntent.getScheme())) {
            fragment.setPendingIntent(launchIntent);
        }
    }

    // Once more than 100 cards are in the collection, show a dialog asking
    // the user to write an email or share to social media, and to rate the app on the market.
    private void showRateShareIfNeeded() {
        // The shareRateApp flag is set to 1 on any dismissal, so once the dialog has closed it
        // never appears again. The sum counts copies, not rows: 60 rows of 2 copies each give 120,
        // which is over the threshold.
        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        if(prefs.getInt("shareRateApp", 0) == 0) {
            Cursor cursor = database.rawQuery("SELECT sum(quantity) FROM cards", null);
            cursor.moveToFirst();
            int cardCount = cursor.getInt(0);

            if(cardCount > 100) {
                // Only the first qualifying call in this activity builds and shows the dialog.
                if(rateShareDialog == null) {
                    rateShareDialog = new Dialog(this, android.R.style.Theme_Light);
                    rateShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    rateShareDialog.setContentView(R.layout.dialog_rate_share);
                    // The dismiss listener covers back presses and outside taps as well as the
                    // buttons, so every way of closing the dialog records it.
                    rateShareDialog.setOnDismissListener((dialog) -> onRateShareDismissed(dialog));

                    rateShareDialog.findViewById(R.id.rateShareEmail).setOnClickListener((view) -> emailSupport(view));
                    rateShareDialog.findViewById(R.id.rateShareRate).setOnClickListener((view) -> rateApp(view));
                    rateShareDialog.findViewById(R.id.rateShareTwitter).setOnClickListener((view) -> shareOnTwitter(view));
                    rateShareDialog.findViewById(R.id.rateShareFacebook).setOnClickListener((view) -> shareOnFacebook(view));
                    rateShareDialog.findViewById(R.id.rateShareNo).setOnClickListener((view) -> dismissRateShare(view));

                    rateShareDialog.show();
                }
            }

            cursor.close();
        }
    }

    /**
     * The No button writes the same flag as the dismiss listener, which also fires when dismiss()
     * below closes the dialog.
     */
    private void dismissRateShare(View view) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shareRateApp", 1);
        editor.apply();

        rateShareDialog.dismiss();
    }

    private void onRateShareDismissed(DialogInterface dialog) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shareRateApp", 1);
        editor.apply();
    }

    private void shareOnFacebook(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=https%3A//play.google.com/store/apps/details?id=quarobex.delverlens"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareOnTwitter(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://twitter.com/home?status=MTG%20Scanner!%20Ahhh!%20https%3A//play.google.com/store/apps/details?id=quarobex.delverlens"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=quarobex.delverlens"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void emailSupport(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:contact@cardscanner.example?subject=Hi there (from Delver Lens)"));

        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void promptDownloadImages(final List<Integer> cardIds) {
        // An empty id list returns without asking.
        if(cardIds.isEmpty())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setTitle("Download images?");
        builder.setMessage("Download images for new cards?");
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> downloadCardImages(cardIds, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {});
        builder.show();
    }

    /**
     * Downloads and stores an image for each collection row id. For each id it looks up the card
     * and edition ids, fills the URL template from LensUtils.getImageUrl and decodes the image. It
     * then crops, resizes and stores the image as JPEG at quality 95 and sets downloaded_img. Rows
     * whose card cannot be found are skipped. Up to 30 attempts are made per card: any exception
     * is logged and the next attempt starts, and a success breaks out.
     */
    private void downloadCardImages(final List cardIds, DialogInterface dialog, int which) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progress = new ProgressDialog(ActivityMain.this);
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The bar is sized to the number of ids, matching the index published for each
                // card.
                progress.setMax(cardIds.size());
                progress.setMessage("Downloading cards...");
                progress.setOnCancelListener((di) -> cancelTask(di));
                progress.show();
            }

            private void cancelTask(DialogInterface dialogInterface) {
                cancel(true);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                progress.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for(int index = 0; index < cardIds.size(); index++) {
                    // Published before each card is handled, so the bar shows how many cards are
                    // already done: 0 while the first card loads.
                    publishProgress(index);

                    String query =
                            "SELECT data_cards._id,data_cards.edition FROM data_cards JOIN cards "
                            + "ON data_cards._id = cards.card WHERE cards._id = " + String.valueOf(cardIds.get(index));

                    Cursor c = database.rawQuery(query, null);
                    if(c.getCount() < 1) {
                        c.close();
                        continue;
                    }

                    c.moveToFirst();
                    int dataCardId = c.getInt(0);
                    int editionId = c.getInt(1);
                    c.close();

                    // Retry the download up to 30 times
                    for(int i = 0; i < 30; i++) {
                        try {
                            String urlTemplate = LensUtils.getImageUrl(ActivityMain.this, "http://images.cardscanner.example/img/%04d/%06d.jpg");
                            // The edition is padded to 4 digits and the card to 6, so edition 7
                            // and card 42 give 0007 and 000042.
                            URL url = new URL(String.format(Locale.US, urlTemplate, editionId, dataCardId));
                            InputStream is = (InputStream) url.getContent();
                            Bitmap imgBitmap = BitmapFactory.decodeStream(is);
                            is.close();

                            // Checked after the network read and again before the update, so
                            // cancelling stops the loop without writing a half-processed card.
                            if(isCancelled())
                                return null;

                            // Removes 10 px from every edge, so a 500x700 image becomes 480x680
                            // before it is resized.
                            Bitmap bitmap = Bitmap.createBitmap(imgBitmap,10,10,imgBitmap.getWidth()-20,imgBitmap.getHeight()-20);
                            bitmap = LensUtils.resizeBitmap(bitmap, ActivityMain.this);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);

                            ContentValues values = new ContentValues();
                            values.put("image", os.toByteArray());
                            values.put("downloaded_img", 1);

                            if(isCancelled())
                                return null;

                            String where = "_id = " + String.valueOf(cardIds.get(index));
                            database.update("cards", values, where, null);
                            break;
                        } catch (Exception ex) {
                            Log.e("DelverLens", ex.toString());
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The activity may be finishing or gone when the downloads end; dismissal is
                // skipped then, because that dialog's window no longer exists.
                if(!isFinishing() && !isDestroyed()) {
                    progress.dismiss();
                }
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Asks each created page fragment to reload its list; pages the adapter has not instantiated
     * are null and skipped.
     */
    public void refreshFragments() {
        for(int index = 0; index < pagerAdapter.getCount(); index++) {
            CategoryListFragment frag = (CategoryListFragment)getPageFragment(index);
            if(frag != null) {
                frag.refreshList();
            }
        }
    }

    /**
     * Maps pager positions 0, 1 and 2 to the cached fragments. Any other index, or a page not yet
     * instantiated, gives null.
     */
    public Fragment getPageFragment(int i) {
        Fragment frag = null;
        switch (i) {
            case 0:
                frag = pagerAdapter.listsFragment;
                break;
            case 1:
                frag = pagerAdapter.decksFragment;
                break;
            case 2:
                frag = pagerAdapter.wantsFragment;
                break;
        }
        return frag;
    }

    /**
     * Fixed three-page adapter. getItem builds a new CategoryListFragment for each position with a
     * category number and a label, and only the first page receives the launch intent through
     * passIntentToFragment. instantiateItem records whichever fragment the base class returns, new
     * or restored, so the cached references match what is on screen.
     */
    class MainPagerAdapter extends FragmentStatePagerAdapter {
        CategoryListFragment listsFragment;
        CategoryListFragment decksFragment;
        CategoryListFragment wantsFragment;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0: return "Lists";
                case 1: return "Decks";
                case 2: return "Want";
            }
            // Positions past the third get an empty title.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            CategoryListFragment fragment = null;

            switch(position) {
                case 0:
                    fragment = CategoryListFragment.newInstance(1, "list", true, true);
                    passIntentToFragment(fragment);
                    break;
                case 1:
                    fragment = CategoryListFragment.newInstance(2, "deck", true, false);
                    break;
                case 2:
                    fragment = CategoryListFragment.newInstance(3, "want list", true, false);
                    break;
                default:
                    fragment = CategoryListFragment.newInstance(-1, "unknown", true, true);
                    passIntentToFragment(fragment);
                    break;
            }

            return fragment;
        }

        /**
         * Recording here instead of in getItem matters: after recreation the base class can return
         * existing fragments without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CategoryListFragment fragment = (CategoryListFragment) super.instantiateItem(container, position);
            switch(position) {
                case 0: listsFragment = fragment; break;
                case 1: decksFragment = fragment; break;
                case 2: wantsFragment = fragment; break;
            }
            return fragment;
        }

        /**
         * Nulls the per-page saved states in the bundle from the base class, so a restored pager
         * brings its pages back without their old state. The rest of the bundle is kept.
         */
        @Override
        public Parcelable saveState() {
            Bundle state = (Bundle) super.saveState();
            if (state != null) {
                // Discard the saved fragment states
                state.putParcelableArray("states", null);
            }
            return state;
        }
    }

    /**
     * The order of steps matters. The database opens before the preference migrations because one
     * of them updates data_cards. setupNavigation assigns infoText before updateInfoText uses it.
     * launchIntent is stored before the menu code reads it, and showActionsDialog builds
     * actionsDialog before any handler can dismiss it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.viewPager = (ViewPager) findViewById(R.id.mainViewPager);
        this.drawer = (DrawerLayout) findViewById(R.id.mainDrawer);
        this.navigation = (NavigationView) findViewById(R.id.mainNavigation);
        this.navigationBottom = (NavigationView) findViewById(R.id.mainNavigationBottom);
        this.appBar = (AppBarLayout) findViewById(R.id.mainToolbarLayout);
        this.toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        this.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        this.tabLayout = (TabLayout)findViewById(R.id.mainTabLayout);
        this.tradeButton = (TextView)findViewById(R.id.mainTradeButton);

        database = DatabaseHelper.initDatabase(this).getWritableDatabase();

        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Each block runs once for a stored version below its threshold. A fresh install reads 0
        // and passes through all of them, the first of which clears every preference. One editor
        // is shared and applied after each step.
        if(prefs.getInt("version", 0) < 120){
            editor.clear();
            editor.apply();
        }
        if(prefs.getInt("version", 0) < 189){
            editor.putString(getString(R.string.prefSortOrder), "");
            editor.apply();
        }
        if(prefs.getInt("version", 0) < 226){
            editor.remove(getString(R.string.prefPriceSource));
            editor.apply();
        }
        if(prefs.getInt("version", 0) < 235){
            editor.remove(getString(R.string.prefPriceSource));
            editor.apply();

            ContentValues data = new ContentValues();
            data.put("price_mid_7d", 0);
            data.put("price_foil_7d", 0);
            data.put("price_mid", 0);
            data.put("price_foil", 0);
            data.put("price_timestamp",0);
            // Zeroes the price columns and their timestamp on every data_cards row; an empty where
            // clause matches all rows.
            database.update("data_cards", data, "", null);
        }
        if(prefs.getInt("version", 0) < 348){
            editor.putString(getString(R.string.prefSortOrder), "cards.creation %s");
            editor.apply();
        }
        // Records the current marker, so the migrations above are skipped on later launches.
        editor.putInt("version", 100000497);
        editor.apply();

        appBar.bringToFront();
        // Fall back to en_US when the default locale is incomplete
        Locale locale = Locale.getDefault();
        if(locale.getCountry().isEmpty() || locale.getLanguage().isEmpty()) {
           Locale.setDefault(new Locale("en", "US"));
        }
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setTitle("");

        this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // With three pages, a limit of 2 keeps every page alive, so the cached fragment references
        // stay valid while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Returning false lets the pager handle every touch as usual.
        viewPager.setOnTouchListener((view, event) -> false);

        this.selectedPage = 0;
        if(savedInstanceState != null) {
            this.selectedPage = savedInstanceState.getInt("quarobex.delverlens.ACTIVITYMAIN_SELECTEDPAGE");
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // Keeps selectedPage current so onSaveInstanceState stores the page actually
                // shown.
                selectedPage = position;
            }
        });

        tradeButton.setOnClickListener((view) -> onCaptureClicked(view));

        // Must run before updateInfoText, which writes into the infoText view that setupNavigation
        // looks up.
        setupNavigation();
        updateInfoText();

        launchIntent = getIntent();

        // A url extra in the launch intent is opened in a browser if one can handle it; a missing
        // or empty url does nothing.
        Bundle b = launchIntent.getExtras();
        if(b != null) {
            String url = b.getString("url", "");
            if (!url.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(url));
                if(browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
            }
        }

        // Notification channels exist from API 26 (O) on. Creating a channel whose id already
        // exists does not reset the user's settings for it, so this runs on every create.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("quarobex.delverlens.CHANNEL_ID", "Delver Lens", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            Objects.requireNonNull(mNotificationManager).createNotificationChannel(notificationChannel);
        }

        // The token is kept so that onDestroy can remove this subscription.
        authSubscription = Amplify.Hub.subscribe(HubChannel.AUTH, (hubEvent) -> onAuthEvent(hubEvent));
        onSetupComplete();
        // Builds actionsDialog here so that the drawer and action handlers which dismiss it always
        // find it set.
        showActionsDialog();
        showRateShareIfNeeded();
    }

    /**
     * Inflates the menu and hooks up the search view. Expanding search hides every other item and
     * sets a hint for the visible page; collapsing shows them again. If the activity was launched
     * with the search action, a query of card or cards opens the quick info list on the first
     * page. Any other query is submitted to the search view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fetched from page 0 before inflation; only the search action launch below uses it.
        CategoryListFragment frag = (CategoryListFragment)getPageFragment(0);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        searchMenuItem = menu.findItem(R.id.mainSearch);
        searchView = (SearchView) searchMenuItem.getActionView();
        new SearchHelper(ActivityMain.this, searchView, progressBar);

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setOtherItemsVisible(menu, searchMenuItem, true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setOtherItemsVisible(menu, searchMenuItem, false);

                switch(ActivityMain.this.viewPager.getCurrentItem()) {
                    case 0:
                        searchView.setQueryHint("Search in lists");
                        break;
                    case 1:
                        searchView.setQueryHint("Search in decks");
                        break;
                    case 2:
                        searchView.setQueryHint("Search in wants");
                        break;
                }

                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(Objects.requireNonNull(searchManager).getSearchableInfo(getComponentName()));

        // Run search query on launch through Google Assistant
        if(launchIntent.getAction() != null && launchIntent.getAction().equals("com.google.android.gms.actions.SEARCH_ACTION")) {
            String query = launchIntent.getStringExtra("query");
            if(query != null && (query.equals("card") || query.equals("cards"))) {
                frag.createQuickInfoList();
            } else {
                searchView.setQuery(launchIntent.getStringExtra("query"), true);
            }
        }

        return true;
    }

    private void setOtherItemsVisible(Menu menu, MenuItem item, boolean visible) {
        for(int count = 0; count < menu.size(); count++) {
            MenuItem curItem = menu.getItem(count);
            // The search item itself is skipped by reference, so it stays visible while the others
            // toggle.
            if(curItem != item) {
                curItem.setVisible(visible);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Fragment frag = getPageFragment(viewPager.getCurrentItem());
        frag.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onBackPressed() {
        CategoryListFragment fragment = (CategoryListFragment)getPageFragment(viewPager.getCurrentItem());
        boolean canGoBack = fragment.hideNewMenuIfShown();

        if (canGoBack) {
            super.onBackPressed();
        }
    }

    /**
     * Time of the last volume-up press in milliseconds; a second press within 500 ms of it counts
     * as a double press.
     */
    long lastVolumeUpTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A double press on volume up opens the quick info list
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Presses at 1000 ms and 1300 ms differ by 300, under 500, so the list opens; a press
            // at 1900 ms comes 600 after the last one and does not. The time is updated on every
            // press, and the key is consumed, so the volume never changes.
            long now = Calendar.getInstance().getTimeInMillis();
            if(now - lastVolumeUpTime < 500) {
                CategoryListFragment fragment = (CategoryListFragment)getPageFragment(viewPager.getCurrentItem());
                fragment.createQuickInfoList();
            }
            lastVolumeUpTime = now;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents arriving while the activity runs are routed by scheme. delverlens goes to
        // EbayAuthHelper, with a toast for success or failure. The db- scheme is passed over, and
        // anything else goes to the first page's importFile if that page exists.
        if(intent.getData() != null && "delverlens".equals(intent.getData().getScheme())) {
            if(EbayAuthHelper.handleRedirect(this, intent)){
                Toast.makeText(this, "EBay authorization confirmed. Please redo action.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "EBay authorization failed. Please redo action or contact me for help.", Toast.LENGTH_LONG).show();
            }
        } else if(intent.getData() != null && "db-".equals(intent.getData().getScheme())) {
            // Let the OAuth process take care of it
        } else {
            CategoryListFragment f = (CategoryListFragment) getPageFragment(0);
            if (f != null) {
                f.importFile(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CategoryListFragment frag = (CategoryListFragment)getPageFragment(viewPager.getCurrentItem());
        // Forwards every activity result, including the import picker's, to the visible page
        // fragment, but only while it is attached to the activity.
        if(frag != null && frag.isAdded()) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyed = true;
        // The Hub outlives the activity; its events must not reach a destroyed one.
        Amplify.Hub.unsubscribe(authSubscription);
        LensUtils.clearCache(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Written into the bundle that onCreate reads back on recreation.
        savedInstanceState.putInt("quarobex.delverlens.ACTIVITYMAIN_SELECTEDPAGE", selectedPage);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Check if user launched activity with Dropbox auth redirect
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SharedPreferences prefs = PreferenceHelper.getPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.prefDropboxAuth), accessToken);
            editor.apply();
        }

        refreshHeaderStatus();
    }
}
