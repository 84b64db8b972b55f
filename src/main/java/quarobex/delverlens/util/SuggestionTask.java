/*
 * Fills an AutoCompleteTextView with suggestions from a caller-supplied SQL query. onPreExecute
 * shows the progress bar and clears the adapter. doInBackground runs the query twice with
 * different LIKE-style patterns, collecting column 0 into results. onPostExecute hides the bar,
 * shows the dropdown and runs onFinished. An AsyncTask can execute only once, so copy builds a
 * fresh task with the same arguments.
 */
package quarobex.delverlens.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SuggestionTask extends AsyncTask<String, Void, Void> {

    /**
     * Must take exactly one bound parameter and return the suggestion text in its first column.
     */
    protected final String query;
    protected final Context context;
    protected final AutoCompleteTextView textView;
    protected final SQLiteDatabase database;
    protected final ProgressBar progressBar;
    public final List<String> results;
    protected final Runnable onFinished;

    public SuggestionTask(Context context, AutoCompleteTextView textView, String query, Runnable onFinished, ProgressBar progressBar) {

        this.query = query;
        this.context = context;
        this.textView = textView;
        this.onFinished = onFinished;
        this.progressBar = progressBar;
        database = DatabaseHelper.getInstance(context).getReadableDatabase();
        results = new ArrayList<>();
        // Only hides the bar here; onPreExecute shows it again when the task actually starts.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected Void doInBackground(String... strings) {

        // Empty input skips both queries. onPostExecute then shows no dropdown but still runs
        // onFinished.
        if (strings[0].length() < 1) {
            return null;
        }

        // This waits up to 20 ms for this task's own result, which cannot exist while this method
        // is running. In effect it is a short pause that lets a quick cancel() land before any
        // query runs.
        try {
            get(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        if (isCancelled())
            return null;

        Cursor cursor;
        // Matches from the first pattern come before those from the second, so suggestions that
        // start with the input are listed first.
        results.clear();

        // start with ...
        cursor = database.rawQuery(query, new String[]{strings[0] + "%"});
        // Cancellation is checked after each query and before its rows are read, so a cancelled
        // task does no further work.
        if (isCancelled()) {
            cursor.close();
            return null;
        }

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            results.add(cursor.getString(0));

        cursor.close();

        // new word starts with ...
        cursor = database.rawQuery(query, new String[]{"% " + strings[0] + "%"});
        if (isCancelled()) {
            cursor.close();
            return null;
        }

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            results.add(cursor.getString(0));

        cursor.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (isCancelled())
            return;

        // A null adapter from onPreExecute stays in place when there are no results.
        if (!results.isEmpty() && context != null) {

            ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.dropdown_custom, results);
            try {
                textView.setAdapter(adapter);
                textView.showDropDown();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                this.cancel(true); // prevent further execution
                return;
            }
        }

        if (onFinished != null)
            onFinished.run();
    }

    /**
     * Needed because an AsyncTask cannot be executed a second time; the copy starts with empty
     * results.
     */
    public SuggestionTask copy() {
        return new SuggestionTask(context, textView, query, onFinished, progressBar);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        textView.setAdapter(null);
    }
}
