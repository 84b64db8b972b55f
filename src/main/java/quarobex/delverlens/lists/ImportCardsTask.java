/*
 * Copies every distinct card id of one edition into the fragment's list, as new rows of the
 * "cards" table. onPreExecute runs first on the UI thread: it runs the query, keeps the cursor and
 * opens a cancellable progress dialog sized to the row count. doInBackground then walks that
 * cursor, inserts one row per id, publishes progress and closes the cursor. onPostExecute
 * dismisses the dialog and refreshes the list while the fragment is still attached.
 */
package quarobex.delverlens.lists;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Calendar;

class ImportCardsTask extends AsyncTask<Void, Integer, Void>
{
    final ConfirmImportListener confirmListener;
    final Context context;
    final int tab;
    /**
     * Opened in onPreExecute and closed by doInBackground on either exit path.
     */
    private Cursor cursor;
    private ProgressDialog progressDialog;

    ImportCardsTask (ConfirmImportListener confirmListener, Context context, int tab)
    {
        this.confirmListener = confirmListener;
        this.context = context;
        this.tab = tab;
    }

    @Override
    protected Void doInBackground (Void... voids)
    {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put("card", cursor.getInt(0));
            // Each row gets its own creation time, taken in milliseconds when it is inserted.
            values.put("creation", Calendar.getInstance().getTimeInMillis());
            values.put("list",
                confirmListener.dialogListener.fragment.listId);
            values.put("tab", tab);
            confirmListener.dialogListener.fragment.database.insert("cards",
                null, values);
            // Progress is the count of rows inserted so far, set against a max of the row count.
            publishProgress(cursor.getPosition() + 1);
            // Cancellation is checked after the insert, so the row being handled is kept, and the
            // cursor is closed before the early return.
            if (isCancelled()) {
                cursor.close();
                return null;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return null;
    }

    @Override
    protected void onPostExecute (Void aVoid)
    {
        super.onPostExecute(aVoid);
        if (isCancelled()) {
            return;
        }
        if (confirmListener.dialogListener.fragment.isAdded()) {
            progressDialog.dismiss();
            confirmListener.dialogListener.fragment.refreshList();
        }
    }

    @Override
    protected void onProgressUpdate (Integer... values)
    {
        super.onProgressUpdate(values);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute ()
    {
        super.onPreExecute();
        // The edition id comes from editionIds at the spinner's position when the task starts.
        // ORDER BY _id makes the inserts go in ascending id order.
        String query
            = "SELECT DISTINCT _id FROM data_cards WHERE edition = "
            + confirmListener.dialogListener.editionIds.get(
                confirmListener.dialogListener.editionSpinner.getSelectedItemPosition())
            + " ORDER BY _id";
        cursor = confirmListener.dialogListener.fragment.database.rawQuery(query, null);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(cursor.getCount());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelable, so backing out fires ImportCancelListener and the loop stops after its
        // current row.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(
            new ImportCancelListener(this));
        progressDialog.show();
    }
}
