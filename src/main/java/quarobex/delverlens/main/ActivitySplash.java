/*
 * Opens the app database on a background thread while a progress dialog blocks input, then routes
 * by the launching intent's action. A search action shows an advanced search dialog whose callback
 * opens the main screen. A run action inserts a new list row and starts the capture screen for
 * that list with request code 1. Any other action, or none, opens the main screen directly. When
 * capture returns, the main screen opens only on RESULT_OK; otherwise the splash just finishes.
 */
package quarobex.delverlens.main;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.advsearch.AdvancedSearchDialog;
import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.capture.ActivityCapture;

import java.util.Calendar;

public class ActivitySplash extends AppCompatActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the capture launch below, so only that result is handled here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent standardIntent = new Intent(this, ActivityMain.class);
                startActivity(standardIntent);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the user cannot leave the dialog before the database is ready;
        // onPostExecute dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Starting");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        (new AsyncTask<Void, Void, Void>() {
            // Finishing after starting the main screen keeps the splash out of the back stack.
            private void openMain() {
                Intent i = new Intent(ActivitySplash.this, ActivityMain.class);
                startActivity(i);
                finish();
            }

            @Override
            protected Void doInBackground(Void... v) {
                // called on a separate thread

                // Create database instance.
                DatabaseHelper helper = DatabaseHelper.initDatabase(ActivitySplash.this);
                // Open connection to database.
                SQLiteDatabase database = helper.getWritableDatabase();
                // Throwing aborts the task, so onPostExecute and the routing below are never
                // reached without a database.
                if (database == null) {
                    throw new RuntimeException("Can't create database");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // called on UI thread after background processing completed

                super.onPostExecute(v);
                // Dismiss can throw if the dialog's window is no longer attached; catching it lets
                // routing continue.
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                Intent intent = getIntent();
                String action = intent.getAction();

                // Started from a search request
                if (action != null && action.equals(Intent.ACTION_SEARCH)) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Remove previous dialog if one exists.
                    Fragment previousDialog = fragmentManager.findFragmentByTag("mainAdSearch");
                    // Removing any earlier dialog under the same tag keeps only one search dialog
                    // showing.
                    if (previousDialog != null)
                        fragmentTransaction.remove(previousDialog);

                    // Show a new advanced search dialog; it opens the main screen when done.
                    fragmentTransaction.addToBackStack(null);
                    // The dialog gets 1 and an empty string, and its callback runs openMain, which
                    // also finishes the splash.
                    AdvancedSearchDialog.newSearchDialog(1, "", () -> openMain()).show(fragmentTransaction, "mainAdSearch");
                } else if (action != null && action.equals(Intent.ACTION_RUN)) {
                    // The new list uses the quick info name, category -1 and the current time in
                    // milliseconds as its creation value.
                    ContentValues values = new ContentValues();
                    values.put("name", getString(R.string.mainActionQuickInfoList));
                    values.put("category", -1);
                    values.put("creation", Calendar.getInstance().getTimeInMillis());

                    // Open connection to database.
                    SQLiteDatabase database = DatabaseHelper.initDatabase(ActivitySplash.this).getWritableDatabase();

                    // Create new list.
                    int listId = (int)database.insert("lists", null, values);

                    // The row id returned by insert, cast to int, becomes the capture list id, and
                    // capture starts right away with category -1, auto want off and an empty
                    // filter.
                    Intent intent2 = new Intent(ActivitySplash.this, ActivityCapture.class);
                    intent2.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", listId);
                    intent2.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", true);
                    intent2.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", -1);
                    intent2.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_AUTOWANT", false);
                    intent2.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_FILTER", "");

                    // The result comes back to onActivityResult with request code 1.
                    startActivityForResult(intent2, 1);
                } else {
                    // Also reached when the intent has no action.
                    openMain();
                }
            }

            @Override
            protected void onPreExecute() {
                // called on UI thread before background processing started

                super.onPreExecute();
            }
        }).execute();
    }
}
