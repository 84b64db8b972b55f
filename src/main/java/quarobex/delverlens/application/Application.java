/*
 * Starts the app process. It applies the saved dark-theme preference as the default night mode,
 * adds Amplify's Cognito auth and S3 storage plugins and configures Amplify, and then schedules
 * two periodic jobs with WorkManager. The WorkerUploadDB job runs every 30 minutes while the
 * device is charging, storage is not low and, from API 23, the device is idle. The second worker
 * class runs hourly under the same rules and also needs an unmetered network. Both jobs are
 * enqueued as unique work with REPLACE, so each launch swaps in a fresh schedule.
 */
package quarobex.delverlens.application;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sync.WorkerUploadDB;
import quarobex.delverlens.sync.WorkerUploadDropbox;

import java.util.concurrent.TimeUnit;

public class Application extends android.app.Application implements Configuration.Provider {

    // The manifest has no androidx.startup provider, so WorkManager initialises itself on first
    // use from this configuration.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        if (context != null) {
            // A missing preference reads as false, which selects MODE_NIGHT_NO.
            boolean darkMode = PreferenceHelper.getPreferences(context).getBoolean(
                    context.getString(R.string.prefDarkTheme), false);
            if (darkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        try {
            // The plugins must be added before configure. A failure is only logged, so startup
            // goes on without Amplify.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(getApplicationContext());

        } catch (AmplifyException exception) {
            Log.e("DelverLens", exception.toString());
        }

        if (context != null) {
            Constraints constraints;
            // The SDK 23 branch adds setRequiresDeviceIdle(true). The other calls are the same in both branches.
            if (Build.VERSION.SDK_INT >= 23) {
                constraints = new Constraints.Builder()
                        .setRequiresCharging(true)
                        .setRequiresStorageNotLow(true)
                        .setRequiresDeviceIdle(true)
                        .build();
            } else {
                constraints = new Constraints.Builder()
                        .setRequiresCharging(true)
                        .setRequiresStorageNotLow(true)
                        .build();
            }

            // The first run waits the 30-minute initial delay and then repeats every 30 minutes
            // while the constraints hold.
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(WorkerUploadDB.class, 30, TimeUnit.MINUTES)
                            .setConstraints(constraints)
                            .setInitialDelay(30, TimeUnit.MINUTES)
                            .build();

            // REPLACE cancels any job already under this name, so each launch restarts the
            // 30-minute initial delay.
            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("uploadDBWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
        }

        if (context != null) {
            Constraints constraints;
            // setRequiresDeviceIdle needs API 23, so older devices get the same rules without it.
            if (Build.VERSION.SDK_INT >= 23) {
                constraints = new Constraints.Builder()
                        .setRequiresCharging(true)
                        .setRequiresStorageNotLow(true)
                        .setRequiresDeviceIdle(true)
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build();
            } else {
                constraints = new Constraints.Builder()
                        .setRequiresCharging(true)
                        .setRequiresStorageNotLow(true)
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build();
            }

            // Runs hourly after a one-hour first delay, and both branches require an unmetered
            // network.
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(WorkerUploadDropbox.class, 1, TimeUnit.HOURS)
                            .setConstraints(constraints)
                            .setInitialDelay(1, TimeUnit.HOURS)
                            .build();

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork("uploadDropboxWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
        }
    }
}
