/*
 * Drives the main screen's search box. Each text change starts a background SearchTask, which
 * queries the card database for the current tab's category and builds a MatrixCursor of
 * suggestions. That cursor is swapped into the SearchView's adapter on the UI thread. Owned cards
 * come first; when there are fewer than 30 of them, printings the user lacks are appended with a
 * list ID of -1. A suggestion click reads the list and name IDs back out of that cursor to open
 * either a quick-info view or the card view. The shared results field is only replaced on the UI
 * thread, where clicks are also handled.
 */
package quarobex.delverlens.main;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helps manage an asynchronous search functionality that searches
 * the card lists database and displays results in suggestions.
 */
class SearchHelper implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    protected final SearchView searchView;
    protected final ActivityMain activity;
    protected final ProgressBar progressBar;
    protected final PriceManager.PriceFormatter priceFormatter;
    protected final SimpleCursorAdapter  suggestionsAdapter;
    protected final SQLiteDatabase database;
    /**
     * Starts as an unexecuted task so the status check in onQueryTextChange has something to
     * inspect before the first search.
     */
    protected SearchTask searchTask = new SearchTask();
    /**
     * Cursor currently shown in the suggestions; it is null until the first search publishes,
     * which onSuggestionClick checks.
     */
    protected MatrixCursor results;
    /**
     * Created on the constructing thread, so the delayed refreshes posted in onPostExecute run on
     * that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks in onPostExecute can drop a pending refresh before
     * scheduling the next one.
     */
    private Runnable refreshRunnable;

    SearchHelper(ActivityMain a, SearchView s, ProgressBar progressBar)
    {
        this.searchView = s;
        this.activity = a;
        this.progressBar = progressBar;
        priceFormatter = new PriceManager.PriceFormatter(a);
        // Maps the task's MatrixCursor columns to the dropdown row views; the cursor starts null,
        // and the adapter also needs an _id column, which each task's cursor supplies.
        suggestionsAdapter = new SimpleCursorAdapter(a, R.layout.dropdown_main_search, null,
                new String[]{"list", "quantity", "name", "price"},
                new int[]{R.id.searchitemList, R.id.searchitemQuantity, R.id.searchitemName, R.id.searchitemUnitaryPrice},
                0);
        s.setSuggestionsAdapter(suggestionsAdapter);
        s.setOnQueryTextListener(this);
        s.setOnSuggestionListener(this);

        // Read-only handle shared by the click query and every SearchTask.
        database = DatabaseHelper.getInstance(a).getReadableDatabase();
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        refreshRunnable = a::refreshFragments;
    }

    @Override
    public boolean onSuggestionClick(int p)
    {
        List<Integer> cardIDList = new ArrayList<>();

        // Guards against clicks before any search has published, or positions outside the current
        // cursor.
        if(results == null || p < 0 || p >= results.getCount())
            return false;

        results.moveToPosition(p);
        if(results.getColumnCount() < 4)
            return false;
        try {
            // Column 4 is the list ID and column 5 the name ID. A list ID of -1 marks a card the
            // user does not own; for those rows column 5 holds a data_cards ID, which goes to the
            // quick-info view. Returning false lets SearchView also run its default click
            // handling.
            if (results.getInt(4) == -1) {
                activity.openCardQuickInfo(results.getInt(5));
                return false;
            }
        } catch(CursorIndexOutOfBoundsException e)
        {
            return false;
        }
        //Collect the ids of the matching cards in the list and open them in the card view
        String queryString = "SELECT cards._id" +
                " FROM cards" +
                " JOIN data_cards ON cards.card = data_cards._id" +
                " WHERE cards.list = " + results.getInt(4) + " AND data_cards.name = " + results.getInt(5) +
                " ORDER BY creation DESC";
        Cursor c = database.rawQuery(queryString, null);
        c.moveToFirst();
        while (!c.isAfterLast())
        {
            cardIDList.add(c.getInt(0));
            c.moveToNext();
        }
        c.close();

        Intent i = new Intent(activity, ActivityCardView.class);
        i.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", (ArrayList<Integer>) cardIDList);
        if (i.resolveActivity(activity.getPackageManager()) != null) {
            // Request code 3 identifies this launch when the result returns to the activity.
            activity.startActivityForResult(i, 3);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }

        // True tells SearchView the click was handled, which suppresses its default behaviour.
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int p)
    {
        // Returning true keeps SearchView from applying its default handling when a suggestion is
        // highlighted.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text)
    {
        // Cancelling does not interrupt the thread; the background method notices through its
        // repeated isCancelled checks and skips publishing. Each keystroke then gets a fresh task,
        // because an AsyncTask can execute only once.
        if(searchTask.getStatus() == AsyncTask.Status.RUNNING)
            searchTask.cancel(false);
        searchTask = new SearchTask();
        searchTask.executeOnExecutor(LensUtils.executor, text);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text)
    {
        // The submit is passed to the fragment of the visible page, cast to CategoryListFragment.
        CategoryListFragment f = (CategoryListFragment)activity.getPageFragment(activity.viewPager.getCurrentItem());
        f.showAdSearch();
        return true;
    }

    /**
     * Runs one search. onPreExecute records the tab and shows the progress bar on the UI thread,
     * doInBackground queries the database and fills taskResults, and updateSuggestions publishes
     * them back on the UI thread.
     */
    class SearchTask extends AsyncTask<String, Void, Void> {

        /**
         * Captured on the UI thread before the background work, so doInBackground never reads the
         * ViewPager.
         */
        int tabPosition;
        /**
         * Filled entirely in the background and handed to the adapter only once complete.
         */
        MatrixCursor taskResults;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            tabPosition = activity.viewPager.getCurrentItem();
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            // An empty query returns before touching results, so the previous suggestions stay in
            // place; onPostExecute still hides the progress bar.
            if(strings[0].length() < 1)
                return null;

            Cursor c;
            String queryString = "";
            String[] selectionArgs = null;
            // Waiting on this task's own result cannot succeed while it is still running, so this
            // pauses for about 100 ms. That gives a following keystroke time to cancel the task
            // before any query runs.
            try {
                get(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
            if (isCancelled() || activity.isFinishing()) {
                return null;
            }
            int cat = -1;
            // Tab positions 0, 1 and 2 map to list categories 1, 2 and 3; any other tab leaves cat
            // at -1.
            switch (tabPosition)
            {
                case 0:
                    cat = 1;
                    break;
                case 1:
                    cat = 2;
                    break;
                case 2:
                    cat = 3;
                    break;
            }

            PriceManager.updatePrices(database, activity, true);

            // calc_price uses the price stored on the card row when it is positive. Otherwise it
            // takes the foil or regular market price, chosen by either foil flag, scaled by the
            // exchange rate; with no price row it is NULL. Grouping by list, name, price and foil
            // folds copies into one row with a summed quantity.
            queryString += "SELECT DISTINCT " +
                    "lists.name," + "sum(cards.quantity)" + "," +
                    "data_names.name," +
                    "lists._id," +
                    "data_names._id," +
                    "(CASE WHEN cards.price > 0 THEN cards.price" +
                        " ELSE(CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN " +
                        "prices.price.price_foil ELSE prices.price.price END)" +
                        " *" + PriceManager.exchangeRate + " END) AS calc_price,cards.foil" +
                    " FROM lists" +
                    " JOIN cards ON cards.list = lists._id" +
                    " JOIN data_cards ON cards.card = data_cards._id" +
                    " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                    " JOIN data_names ON data_cards.name = data_names._id" +
                    " WHERE lists.category = " + cat + " AND (";
            // A numeric query such as "2.5" searches by price instead: owned cards that have a
            // price, nearest to 2.5 first, so a card at 2.40 ranks before one at 3.00. Text that
            // fails to parse falls through to the text search.
            try{
                float query = Float.parseFloat(strings[0]);
                queryString += " calc_price IS NOT NULL)" +
                        " GROUP BY lists.name, data_names.name, calc_price, cards.foil" +
                        " ORDER BY abs(calc_price - " + query + ") LIMIT 100";
            } catch (NumberFormatException e) {
                // Text is matched as a substring of the name, type, rules text or card note, bound
                // as parameters; for example "elf" becomes "%elf%" for all four.
                queryString += " data_names.name LIKE ? OR data_names.type LIKE ? OR data_names.rules LIKE ? OR cards.note LIKE ?)" +
                        " GROUP BY lists.name, data_names.name, calc_price, cards.foil" +
                        " ORDER BY data_names.name LIMIT 100";
                String likeQuery = "%" + strings[0] + "%";
                selectionArgs = new String[]{likeQuery, likeQuery, likeQuery, likeQuery};
            }
            c = database.rawQuery(queryString, selectionArgs);

            // Cancellation is checked between steps and on each row, closing the open cursor
            // before returning.
            if (isCancelled()) {
                c.close();
                return null;
            }

            // Column order matters: the adapter binds by column name, while onSuggestionClick
            // reads listID at index 4 and nameID at index 5.
            taskResults = new MatrixCursor(new String[]{"_id", "list", "quantity",
                    "name", "listID", "nameID", "price"});
            c.moveToFirst();
            while(!c.isAfterLast()) {
                if (isCancelled()) {
                    c.close();
                    return null;
                }
                // Quantity shows as, for example, "3x", with a "(Foil)" line under it for foil
                // copies; _id is the row's position in the query.
                taskResults.addRow(new Object[]{c.getPosition(), c.getString(0), c.getString(1) + "x" + ((c.getInt(6) == 1) ? "\n(Foil)" : ""), c.getString(2), c.getInt(3), c.getString(4), "Unitary price: " + priceFormatter.format(c.getFloat(5))});
                c.moveToNext();
            }
            // With fewer than 30 owned matches, a second search over all printings by name is
            // appended after the owned rows.
            if(c.getCount() < 30) {
                c.close();

                //If they have less than 30 results, search for non-possessed cards to display as unavailable suggestions
                queryString = "SELECT DISTINCT data_cards._id" +
                        " FROM data_names" +
                        " JOIN data_cards ON data_cards.name = data_names._id" +
                        " WHERE data_names.name LIKE ?";
                c = database.rawQuery(queryString, new String[]{"%" + strings[0] + "%"});
                if (isCancelled()) {
                    c.close();
                    return null;
                }

                c.moveToFirst();
                while(!c.isAfterLast()) {
                    if (isCancelled()) {
                        c.close();
                        return null;
                    }
                    c.moveToNext();
                }
                c.close();

                // Lists each printing whose name matches, ordered by name and then by regular
                // price. Printings without a positive regular price sort last through the 99999
                // fallback.
                queryString = "SELECT DISTINCT data_names.name," +
                        "data_cards._id," +
                        "data_editions.name," +
                        "data_cards.number," +
                        "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil" +
                            " ELSE prices.price.price END)" +
                            " *" + PriceManager.exchangeRate + " AS calc_price" +
                        " FROM data_names" +
                        " JOIN data_cards ON data_cards.name = data_names._id" +
                        " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                        " JOIN data_editions ON data_cards.edition = data_editions._id" +
                        " WHERE data_names.name LIKE ?" +
                        " ORDER BY data_names.name" +
                            ", (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)" +
                        " LIMIT 100";
                c = database.rawQuery(queryString, new String[]{"%" + strings[0] + "%"});

                if (isCancelled()) {
                    c.close();
                    return null;
                }

                c.moveToFirst();
                while(!c.isAfterLast()) {
                    if (isCancelled()) {
                        c.close();
                        return null;
                    }
                    // Unowned rows carry -1 as the list ID and the data_cards ID as nameID, which
                    // onSuggestionClick uses to open the quick-info view. The list column shows
                    // the collector number and edition, and a price that is not positive shows
                    // "Not available".
                    taskResults.addRow(new Object[]{c.getPosition(), "(" + c.getString(3) + ") " + c.getString(2), activity.getString(R.string.dontHave), c.getString(0), -1, c.getString(1), (c.getFloat(4) > 0) ? priceFormatter.format(c.getFloat(4)) : "Not available"});
                    c.moveToNext();
                }
            }
            c.close();

            if (isCancelled()) {
                return null;
            }

            // Published through the UI thread because the adapter drives the SearchView's
            // dropdown.
            activity.runOnUiThread(this::updateSuggestions);

            return null;
        }

        private void updateSuggestions()
        {
            // Rechecked on the UI thread, since cancellation can arrive after the post but before
            // this runs; a task cancelled in between does not replace the results.
            if (isCancelled())
                return;
            results = taskResults;
            // changeCursor also closes the previously shown cursor.
            suggestionsAdapter.changeCursor(results);
        }

        @Override
        protected void onPostExecute(Void nul)
        {
            super.onPostExecute(nul);
            // AsyncTask skips this callback for cancelled tasks, so the bar is hidden by whichever
            // search completes.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
            // The fragment refresh is debounced: each completed search pushes it back to 300 ms
            // after the latest completion.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 300);
        }
    }
}
