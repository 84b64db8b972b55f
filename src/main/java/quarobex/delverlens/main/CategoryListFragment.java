/*
 * Shows one category of card lists in a staggered grid and handles every action taken from that
 * screen: creating, importing, deleting with undo, sharing and exporting lists, plus an "all
 * cards" summary row with a card count and price total. The `lists` field is shared. refreshList
 * rebuilds it from the database and, on the want screen with the auto-want preference on, appends
 * generated want lists from collectWantedCards. The adapter, PriceLoadTask, buildCardIdFilter,
 * cardIdsForList and the cart exports all read that same field. Child activities are started with
 * request codes that onActivityResult uses to close the loading dialog, rerun a search or import a
 * picked file before it reloads. onCreate must run before onCreateView, because the database
 * handle and message arrays it loads are used by every later step.
 */
package quarobex.delverlens.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.billing.BillingHelper;
import app.buylist.BuylistDialogFragment;
import app.database.DatabaseHelper;
import app.prices.PriceManager;
import app.advsearch.AdvancedSearchDialog;
import app.share.ShareDialog;

import quarobex.delverlens.R;
import quarobex.delverlens.capture.ActivityCapture;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.imports.ActivityImport;
import quarobex.delverlens.lists.ActivityList;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sync.ActivityLogin;
import quarobex.delverlens.sync.WorkerUploadDB;
import quarobex.delverlens.util.LensUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Expects the arguments built by newInstance. onCreateView reads them through requireNonNull, so a
 * fragment created any other way fails as soon as its view is built.
 */
public class CategoryListFragment extends Fragment {
    static {
        // Runs once, when the class is first initialised, so the native library is loaded before
        // any instance exists. If the library cannot be found, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
    }

    /**
     * Category id of the lists shown, read from the arguments. The empty-state texts and the move
     * dialog show 1 as owned lists, 2 as decks and 3 as want lists. -1 marks temporary lists,
     * which deleteTempLists removes.
     */
    protected int					_category;

    private TextView                _emptyTextView;

    protected String                _listName;

    /**
     * Writable database handle opened in onCreate. Every query in this class goes through it,
     * including those run on background tasks.
     */
    protected SQLiteDatabase        _db;

    /**
     * Rows the adapter displays, passed to DeckListAdapter by reference. refreshList clears and
     * refills this same object, and deletions remove entries before notifying the adapter, so the
     * adapter never needs a new list.
     */
    private List<ListActions>		lists = new ArrayList<>();


    private FloatingActionButton	_scanButton;

    /**
     * New/import menu that a click on the scan button toggles open and shut. Every menu button
     * hides it again before acting.
     */
    private LinearLayout           _addLayout;
    private ImageButton            _addImportDLensButton;
    private ImageButton            _addImportTextButton;
    private ImageButton            _addNewListButton;



    /**
     * Created in onCreateView over the shared lists. onPause cancels its background tasks, and
     * request code 2 reinitialises its price formatter.
     */
    private DeckListAdapter _listAdapter;

    /**
     * Summary row for the whole category. Its visibility also tells PriceLoadTask whether a total
     * is needed at all.
     */
    private RelativeLayout          _allCardsLayout;
    private ImageButton             _allCardsMenuButton;
    private TextView                _allCardsCardsTextView;

    /**
     * Parallel arrays loaded in onCreate. One random index picks both a waiting message and its
     * source, so the two arrays must have the same length.
     */
    private String[]                _waitingMessages;
    private String[]                _waitingMessageSources;
    /**
     * Full-screen dialog shown while the capture or card-list screen starts. onActivityResult and
     * onResume dismiss it and clear the field; onStop only dismisses it.
     */
    private Dialog                  _loadingDialog;


    private LinearLayout            _buyCardsLayout;
    private TextView                _buyCardsTextView;

    private LinearLayout            _metaDecksLayout;
    private TextView                _metaDecksTextView;

    private LinearLayout            _loginLayout;
    private TextView                _loginTextView;
    private ImageButton             _loginHideButton;

    private ImageButton             _hideMetaButton;
    private ImageButton             _hideBuyCardsButton;

    /**
     * List id whose database delete is waiting for its snackbar to close. It is set to -1 once
     * that delete is committed or undone, and deleteList ignores -1.
     */
    private int                     _pendingDeleteId;
    /**
     * Undo snackbar of the latest delete. refreshList and deleteWithUndo commit its pending delete
     * before they do anything else.
     */
    private Snackbar                _deleteSnackbar;

    SharedPreferences               _prefs;

    /**
     * Kept so that a return with request code 3 can rerun the search while the dialog is still
     * visible.
     */
    private AdvancedSearchDialog	_adSearchDialog;

    /**
     * Read from the arguments. When false, the summary row stays hidden and the empty-state logic
     * leaves it alone.
     */
    private boolean                 _showAllCards = true;

    /**
     * Set only by updateLoginState. onLoginClick uses it to choose between restoring a sync and
     * opening the sign-in screen.
     */
    private boolean                 _loggedIn = false;

    /**
     * File-open intent handed over before the view exists. onCreateView imports it once and then
     * clears it.
     */
    private Intent                  _pendingIntent;

    /**
     * Rebuilt by buildShareDialog on every showShareOptions call, so each dialog's buttons capture
     * the current selection.
     */
    private AlertDialog				_shareDialog;

    /**
     * Starts out as an unstarted task, so onPause can cancel it even if startPriceTask has never
     * run.
     */
    private PriceLoadTask           _priceTask = new PriceLoadTask();

    /**
     * Confirms hiding the sign-in prompt. Only the OK button stores prefHideSignIn, and
     * handleSignedIn checks that preference before it shows 'Sign in' again.
     */
    private void showBackupWarning(View v) {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Are you sure?");
        builder.setMessage("Remember to create backups! All data is kept only on your device unless you setup automatic backups with a Delver or Dropbox account. You can also create backups manually in the main screen menu.");
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(activity).edit();
            editor.putBoolean(activity.getString(R.string.prefHideSignIn), true);
            editor.apply();
            _loginLayout.setVisibility(View.GONE);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Same confirm pattern for the meta-decks shortcut. OK stores its hide preference, and
     * onResume reads that preference to keep the layout gone.
     */
    private void confirmHideMtgGoldfish(View v) {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Are you sure?");
        builder.setMessage("You can show this shortcut again in the future using the app's Preferences.");
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(activity).edit();
            editor.putBoolean(activity.getString(R.string.prefHideMTGGoldfish), true);
            editor.apply();
            _metaDecksLayout.setVisibility(View.GONE);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Same confirm pattern for the buy-cards shortcut. OK stores its hide preference, and onResume
     * reads it on every return to the screen.
     */
    private void confirmHideBuyCards(View v) {
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Are you sure?");
        builder.setMessage("You can show this shortcut again in the future using the app's Preferences.");
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(activity).edit();
            editor.putBoolean(activity.getString(R.string.prefHideCK), true);
            editor.apply();
            _buyCardsLayout.setVisibility(View.GONE);
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Maps the index picked in the how-to list to a tutorial video address. Any index other than 0
     * or 1 leaves the address empty. The view intent is started only when an installed activity
     * resolves it; otherwise a toast says that no app can handle it.
     */
    private void openTutorialVideo(Activity activity, DialogInterface dialog, int which) {
        String url = "";

        switch (which) {
            case 0:
                url = "https://www.youtube.com/watch?v=u66F3oAzHTE";
                break;

            case 1:
                url = "https://www.youtube.com/watch?v=oMdZiCpxugA";
                break;

            default:
                break;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(browserIntent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opened from the share dialog's neutral button. The two option labels are in the same order
     * as the cases in openTutorialVideo, so reordering one means reordering the other.
     */
    private void showHowToDialog(Activity activity, DialogInterface dialog, int which) {
        String[] options = { "Send cards to a website", "Buy and sell cards" };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle("How to...");
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.setItems(options, (dlg, sel) -> {
            openTutorialVideo(activity, dlg, sel);
        });
        builder.show();
    }

    /**
     * Does nothing until buildShareDialog has created a dialog. Share actions call it after they
     * hand off their work, so the options dialog closes.
     */
    final void dismissShareDialog() {
        if (_shareDialog != null) {
            _shareDialog.dismiss();
        }
    }

    /**
     * Returns card row ids for one list, or for every list of the current category when id is -1.
     * With inclusive set, it also appends the ids stored in every selected generated want list,
     * whatever id was passed. Example: list 7 holding rows 11 and 12, plus a want entry for row
     * 30, gives [11, 12, 30].
     */
    private ArrayList<Integer> cardIdsForList(int id, boolean inclusive) {
        ArrayList<Integer> cardIds = new ArrayList<>();

        String query;

        if (id == -1) {
            query = "SELECT cards._id FROM cards JOIN lists ON cards.list = lists._id WHERE lists.category = " + _category;
        } else {
            query = "SELECT cards._id FROM cards JOIN lists ON cards.list = lists._id WHERE lists._id = " + id;
        }

        Cursor c = _db.rawQuery(query, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            cardIds.add(c.getInt(0));
            c.moveToNext();
        }

        c.close();

        if (inclusive) {
            for (ListActions l : lists) {
                if (l.selected) {
                    for (ListActions.ListEntry e : l.items) {
                        // In generated want entries, listId holds a card row id (see
                        // collectWantedCards), so card ids are added here, not list ids.
                        cardIds.add(e.listId);
                    }
                }
            }
        }

        return cardIds;
    }

    // Collects the deck cards that are not covered by the collection into auto-want lists
    public static void collectWantedCards(SQLiteDatabase db, List<ListActions> lists, int listId, boolean countDecks) {
        // One card row of a deck. When owned copies fall short, quantity is reduced in place to
        // the missing count.
        class DeckCard {
            private int cardId;
            private int quantity;
            private int nameId;
            private String name;
        }

        // One deck and its cards, built from consecutive query rows that share a list id.
        class DeckList {
            private int listId;
            private String name;
            private final List<DeckCard> cards = new LinkedList<>();
        }

        // Maps a card name id to the decks containing that name, each deck once, in query order.
        HashMap<Integer, List<DeckList>> decksByName = new HashMap<>();

        // Rows are ordered by list name, then list id, then tab. All rows of one list therefore
        // arrive together, and decks are visited in name order. That order decides which deck uses
        // owned copies first when countDecks is set.
        Cursor cursor = db.rawQuery("SELECT DISTINCT lists._id,lists.name,cards._id,data_cards.name,cards.quantity,data_names.name FROM lists JOIN cards ON cards.list = lists._id JOIN data_cards ON cards.card = data_cards._id JOIN data_names ON data_names._id = data_cards.name"
                + (listId == -1 ? " WHERE lists.category = 2" : " WHERE lists._id = " + listId)
                + " ORDER BY lists.name, lists._id, cards.tab", null);
        cursor.moveToFirst();

        // With no deck rows there is nothing to want, so the method returns before building the
        // ownership query.
        if (cursor.isAfterLast()) {
            cursor.close();
            return;
        }

        // The first row is handled outside the loop, so the loop can compare each row's list id
        // with the current deck.
        DeckList deck = new DeckList();
        deck.listId = cursor.getInt(0);
        deck.name = cursor.getString(1);

        DeckCard card = new DeckCard();
        card.cardId = cursor.getInt(2);
        card.quantity = cursor.getInt(4);
        card.name = cursor.getString(5);
        card.nameId = cursor.getInt(3);
        deck.cards.add(card);

        // Column 3 is data_cards.name, a name id used as the grouping key. Column 5 is the
        // readable name from data_names.
        int nameId = cursor.getInt(3);

        if (!decksByName.containsKey(nameId)) {
            decksByName.put(nameId, new LinkedList<>());
        }

        Objects.requireNonNull(decksByName.get(nameId)).add(deck);

        // Collects every name id as a comma-separated SQL list for the ownership query. Repeats do
        // no harm, because IN matches each value regardless of how often it appears.
        StringBuilder nameIds = new StringBuilder(cursor.getString(3));

        cursor.moveToNext();

        while (!cursor.isAfterLast()) {
            int rowNameId = cursor.getInt(3);

            nameIds.append(",");
            nameIds.append(cursor.getInt(3));

            // A new list id starts a new DeckList. The ORDER BY guarantees that a list's rows are
            // contiguous.
            if (deck.listId != cursor.getInt(0)) {
                deck = new DeckList();
                deck.listId = cursor.getInt(0);
                deck.name = cursor.getString(1);
            }

            DeckCard rowCard = new DeckCard();
            rowCard.cardId = cursor.getInt(2);
            rowCard.quantity = cursor.getInt(4);
            rowCard.name = cursor.getString(5);
            rowCard.nameId = cursor.getInt(3);
            deck.cards.add(rowCard);

            if (!decksByName.containsKey(rowNameId)) {
                decksByName.put(rowNameId, new LinkedList<>());
            }

            List<DeckList> decks = Objects.requireNonNull(decksByName.get(rowNameId));

            // Only the last deck stored for this name is compared, which is enough because a
            // deck's rows are contiguous. A name repeated within one deck, for example in two
            // tabs, still adds that deck only once.
            if (decks.size() != 0) {
                if (decks.get(decks.size() - 1).listId != deck.listId) {
                    decks.add(deck);
                }
            } else {
                decks.add(deck);
            }

            cursor.moveToNext();
        }

        cursor.close();

        // For each name id in the decks, returns the total quantity of that name over all category
        // 1 lists, or 0 via the LEFT OUTER JOIN and IFNULL when none are owned. GROUP BY gives one
        // row per name.
        Cursor owned = db.rawQuery("SELECT DISTINCT IFNULL(t.quantity, 0),data_cards.name FROM data_cards JOIN cards ON data_cards._id = cards.card JOIN lists on cards.list = lists._id LEFT OUTER JOIN (SELECT DISTINCT\tSUM(c.quantity) AS quantity,\tdc.name AS name\tFROM cards AS c\tJOIN lists AS li ON c.list = li._id\tJOIN data_cards AS dc ON dc._id  = c.card\tWHERE li.category = 1   GROUP BY dc.name) t ON data_cards.name = t.name WHERE data_cards.name IN ("
                + nameIds + ") GROUP BY data_cards.name ORDER BY lists.name", null);
        owned.moveToFirst();

        // Keyed by deck list id, so each deck yields at most one generated want list.
        HashMap<Integer, ListActions> wantLists = new HashMap<>();

        while (!owned.isAfterLast()) {
            int ownedNameId = owned.getInt(1);
            int available = owned.getInt(0);

            // The ownership query is limited to the name ids collected from the decks, so every
            // name it returns has an entry in decksByName.
            for (DeckList d : decksByName.get(ownedNameId)) {
                // Without countDecks, the owned count is restored for each deck. Example: 3 owned,
                // deck A needs 2, deck B needs 4. With countDecks, A uses 2, B gets the remaining
                // 1 and wants 3. Without it, B is compared with all 3 and wants 1.
                if (!countDecks) {
                    available = owned.getInt(0);
                }

                for (DeckCard dc : d.cards) {
                    if (dc.nameId != ownedNameId) {
                        continue;
                    }

                    // Fully covered: the copies are consumed and nothing is wanted for this row.
                    if (available >= dc.quantity) {
                        available -= dc.quantity;
                        continue;
                    }

                    // dc.quantity now holds the shortfall. Example: needing 4 with 1 available
                    // leaves 3.
                    dc.quantity -= available;

                    // Entry fields are reused: listId holds the card row id, category holds the
                    // missing count and listName holds the card name. PriceLoadTask,
                    // buildCardIdFilter and the cart exports all read them that way.
                    ListActions.ListEntry entry = new ListActions.ListEntry();
                    entry.listId = dc.cardId;
                    entry.category = dc.quantity;
                    entry.listName = dc.name;

                    if (wantLists.containsKey(d.listId)) {
                        Objects.requireNonNull(wantLists.get(d.listId)).items.add(entry);
                    } else {
                        ListActions l = new ListActions();
                        l.listId = d.listId;
                        l.listName = d.name;
                        // Generated lists start selected. The price total, share filters and cart
                        // exports only include entries of selected lists.
                        l.selected = true;
                        l.items.add(entry);
                        wantLists.put(l.listId, l);
                    }

                    // A shortfall uses up all remaining copies. Later rows of the same name in
                    // this deck, or in later decks with countDecks, then want their full quantity.
                    available = 0;
                }
            }

            owned.moveToNext();
        }

        owned.close();

        // Appended after the real lists, in HashMap iteration order, which has no fixed sequence.
        lists.addAll(wantLists.values());
    }

    /**
     * Computes the summary row text. onPreExecute snapshots settings and lists on the UI thread.
     * doInBackground refreshes prices and sums count, value and 7-day change in SQL. onPostExecute
     * adds the generated want entries and writes the text. An AsyncTask instance executes only
     * once, so startPriceTask creates a new one each time.
     */
    private class PriceLoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Totals from the summary query. onPostExecute later adds the want entries to them.
         */
        int                               _cardCount;
        float                             _tcgPrice;
        float                             _tcgChange;

        /**
         * Unit price and unit 7-day change per card row id of the want entries. They are filled
         * only when auto-want applies on the want screen.
         */
        HashMap<Integer, Float>           prices = new HashMap<>();
        HashMap<Integer, Float>           changes = new HashMap<>();
        PriceManager.PriceFormatter priceFormatter;
        boolean                           doAutoWant;
        /**
         * SQL fragment appended to the summary WHERE clause, built in onPreExecute from the
         * exclude preference.
         */
        String                            _excludeList;
        /**
         * Copy of the fragment's lists taken in onPreExecute, so the background thread iterates
         * its own list.
         */
        List<ListActions>                 _lists = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // onPreExecute may already have cancelled the task because the summary row is hidden.
            if (this.isCancelled()) {
                return null;
            }

            FragmentActivity activity = getActivity();

            if (activity == null || !isAdded()) {
                return null;
            }

            priceFormatter = new PriceManager.PriceFormatter(activity);

            String query = "SELECT sum(cards.quantity) FROM cards";
            Cursor cursor = _db.rawQuery(query, null);
            cursor.close();

            // Prices are refreshed before the sums, so the totals use current data. The cancel
            // check after the refresh lets a newer task or onPause stop this one before the heavy
            // queries.
            PriceManager.updatePrices(_db, activity, true);

            if (this.isCancelled()) {
                return null;
            }

            // For each row: if the card has its own price, use price × quantity. Otherwise use the
            // foil or normal table price × quantity, converted by PriceManager.exchangeRate; the
            // foil price applies when the row or the card data is foil. The change column sums the
            // matching 7-day value × quantity, also converted. Example: 2 foil copies with no own
            // price, table foil price 5 and rate 1 contribute 10. The LEFT JOIN keeps cards
            // without a price row; their price terms are NULL and SUM skips them.
            query = "SELECT sum(cards.quantity) AS total,"
                        + "sum( CASE WHEN (cards.price == 0) "
                              + "THEN (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil * cards.quantity "
                                       + "ELSE prices.price.price * cards.quantity END) "
                                   + "* " + PriceManager.exchangeRate + " "
                              + "ELSE cards.price * cards.quantity END) AS tcg_price,"

                        + "sum( CASE WHEN (cards.foil OR data_cards.foil) == 1 "
                            + "THEN prices.price.price_foil_7d "
                                    + "* cards.quantity "
                            + "ELSE prices.price.price_7d "
                                + "* cards.quantity END) "
                            + "*" + PriceManager.exchangeRate + " "
                            + "AS price_var "

                        + "FROM cards JOIN data_cards ON cards.card = data_cards._id "
                        + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                           + "JOIN lists ON cards.list = lists._id "

                        + "WHERE lists.category = " + _category + _excludeList;

            // An aggregate without GROUP BY returns exactly one row, so reading the first row
            // works even when no card matches.
            cursor = _db.rawQuery(query, null);
            cursor.moveToFirst();

            _cardCount = cursor.getInt(0);
            _tcgPrice = cursor.getFloat(1);
            _tcgChange = cursor.getFloat(2);

            cursor.close();

            // Want entries are priced only on the want screen with the auto-want preference on.
            // Everywhere else the SQL totals are final.
            if (!doAutoWant) {
                return null;
            }

            if (_category != 3) {
                return null;
            }

            // Builds '(id,id,...)' from the card row ids of the selected generated want entries in
            // the snapshot.
            String idList = "";

            for (ListActions l : _lists) {
                if (l.selected) {
                    for (ListActions.ListEntry e : l.items) {
                        idList += (idList.length() == 0 ? "" : ",") + e.listId;
                    }
                }
            }

            idList = "(" + idList + ")";

            // Unit price per want row, using the same own-price, foil and exchange-rate rules as
            // the summary, plus its unit 7-day change. GROUP BY gives one row per card row id.
            query = "SELECT cards._id,"
                        + "(CASE WHEN (cards.price == 0) "
                             + "THEN (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil "
                                      + "ELSE prices.price.price END) "
                                  + "* " + PriceManager.exchangeRate + " "
                             + "ELSE cards.price END) AS tcg_price,"


                        + "sum( CASE WHEN (cards.foil OR data_cards.foil) == 1 "
                            + "THEN prices.price.price_foil_7d "
                            + "ELSE prices.price.price_7d END) "
                            + "*" + PriceManager.exchangeRate + " "
                            + "AS price_var "

                        + "FROM cards JOIN data_cards ON cards.card = data_cards._id "
                        + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "

                        + "WHERE cards._id IN " + idList + " "
                        + "GROUP BY cards._id";

            cursor = _db.rawQuery(query, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Checked on every row, so a cancelled task stops before it finishes filling the
                // maps.
                if (this.isCancelled()) {
                    cursor.close();
                    return null;
                }

                prices.put(cursor.getInt(0), cursor.getFloat(1));
                changes.put(cursor.getInt(0), cursor.getFloat(2));
                cursor.moveToNext();
            }

            cursor.close();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Activity activity = getActivity();

            if (activity == null || !isAdded()) {
                return;
            }

            // The total is shown only in the summary row, so a hidden row cancels the task before
            // it does any work.
            if (_allCardsLayout.getVisibility() != View.VISIBLE) {
                this.cancel(true);
            }

            SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
            doAutoWant = prefs.getBoolean(activity.getString(R.string.prefAutoWant), false);
            // Copied on the UI thread, where lists is changed, so doInBackground does not iterate
            // the list while refreshList refills it.
            _lists = new ArrayList<>(lists);
            // The preference holds comma-separated list ids chosen in showExcludeListDialog. When
            // it is set, those lists are left out. When it is empty, lists whose name starts with
            // '.' are left out instead: SQLite's SUBSTR from position 0 with length 2 yields only
            // the first character. Example: '4,7' becomes ' AND cards.list NOT IN (4,7)'.
            _excludeList = prefs.getString(getString(R.string.prefExcludeAllCards), "");

            if (!_excludeList.isEmpty()) {
                _excludeList = " AND cards.list NOT IN (" + _excludeList + ")";
            } else {
                _excludeList = " AND SUBSTR(lists.name, 0, 2) <> '.'";
            }

            _allCardsCardsTextView.setText("Loading prices...");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (this.isCancelled() || !isAdded()) {
                return;
            }

            // Adds each selected want entry: its missing count goes into the card total, and its
            // unit price and change times that count go into the sums. Example: an entry wanting 3
            // copies of a card priced 2.5 adds 3 cards and 7.5.
            if (doAutoWant && _category == 3) {
                for (ListActions l : lists) {
                    if (l.selected) {
                        for (ListActions.ListEntry e : l.items) {
                            _cardCount += e.category;
                            _tcgPrice += prices.get(e.listId) * e.category;
                            _tcgChange += changes.get(e.listId) * e.category;
                        }
                    }
                }
            }

            // priceFormatter is set only after doInBackground passes its activity check. While it
            // is null, the row keeps the 'Loading prices...' text.
            if (priceFormatter != null) {
                // Produces text such as '12 cards ― <price> ↓ <change> <source>'. The price and
                // the source appear only for a positive total. The arrow shows the sign of the
                // change, followed by its absolute value.
                String text = _cardCount + " cards";

                if (_tcgPrice > 0) {
                    text += " ― " + priceFormatter.format(_tcgPrice);
                }

                if (_tcgChange > 0) {
                    text += String.format(" ↑ %s", priceFormatter.format(_tcgChange));
                } else if (_tcgChange < 0) {
                    text += String.format(" ↓ %s", priceFormatter.format(-_tcgChange));
                }

                if (_tcgPrice > 0) {
                    text += String.format(" %s", _prefs.getString(getString(R.string.prefPriceSource), "TCG Mid"));
                }

                _allCardsCardsTextView.setText(text);
            }
        }
    }

    /**
     * Opens capture on the given list in this fragment's category, with no filter and no
     * auto-want. fifo is passed on as the start-capturing flag.
     */
    public void startCapture(int id, boolean fifo) {
        startCaptureActivity(id, fifo, _category, "", false);
    }

    /**
     * Shows a full-screen loading dialog with a random waiting message, then starts the capture
     * activity with request code 1. onActivityResult or onResume dismisses the dialog when the
     * user returns.
     */
    public void startCaptureActivity(int listId, boolean startCapturing, int category, String filter, boolean autoWant) {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        _loadingDialog = new Dialog(activity, android.R.style.Theme_Light);
        _loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _loadingDialog.setContentView(R.layout.dialog_loading);

        TextView loadingText1 = _loadingDialog.findViewById(R.id.waitingTextView);
        TextView loadingText2 = _loadingDialog.findViewById(R.id.waitingTextSourceView);

        // Random index into the message array; the source array is read at the same index.
        int dialogMode = new Random().nextInt(_waitingMessages.length);

        loadingText1.setText(_waitingMessages[dialogMode]);
        loadingText2.setText(_waitingMessageSources[dialogMode]);

        _loadingDialog.show();

        Intent intent = new Intent(activity, ActivityCapture.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", listId);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", startCapturing);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", category);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_AUTOWANT", autoWant);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_FILTER", filter);
        startActivityForResult(intent, 1);
    }

    /**
     * Passed to ListActions.createList. It receives the new list id and opens capture on it with
     * capturing started.
     */
    private class CaptureNewListCallback extends ListActions.IntCallback {
        @Override
        protected void onResult(int value) {
            startCapture(value, true);
        }
    }

    /**
     * A new dialog is built on every call, so its buttons capture the given list id, name and
     * inclusive flag. id -1 stands for every list in the category.
     */
    void showShareOptions(int listId, String listName, boolean inclusive) {
        buildShareDialog(listId, listName, inclusive);
        _shareDialog.show();
    }

    /**
     * Queues every card row of the selection for an HTTP fetch against the configured post URL, or
     * the default URL when none is set. The toast is posted with runOnUiThread, so it shows
     * whichever thread runs this method.
     */
    private void sendCards(SharedPreferences prefs, int id, boolean inclusive) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        String url = prefs.getString(activity.getString(R.string.prefPostAPIURL),
                activity.getString(R.string.prefPostAPIURLDefault));

        for (Integer cardId : cardIdsForList(id, inclusive)) {
            LensUtils.queueCardFetch(_db, url, cardId);
        }

        activity.runOnUiThread(() -> Toast.makeText(activity, "Sending cards over HTTP GET", Toast.LENGTH_LONG).show());
    }

    /**
     * Wraps sendCards in the subscription gate and passes no card-id filter, unlike the file-share
     * listeners, which pass buildCardIdFilter.
     */
    private void sendCardsAsync(SharedPreferences prefs, int id, boolean inclusive, View v) {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        BillingHelper.runWithSubscriptionGate(() -> sendCards(prefs, id, inclusive), true, null, _db, activity);
    }

    /**
     * Inflates the share options view and wires every option for this selection into _shareDialog
     * without showing it. The HTTP option is hidden unless the post preference is on. File, image,
     * CSV and clipboard sharing use the listener classes at the end of this file. The buylist,
     * seller and cart options run here and close the options dialog after they start.
     */
    private void buildShareDialog(int id, String listName, boolean inclusive) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View shareView = inflater.inflate(R.layout.dialog_share_options, null);

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        if (!prefs.getBoolean(getString(R.string.prefPostAPIEnable), false)) {
            shareView.findViewById(R.id.activityCaptureShareHTTPGET).setVisibility(View.GONE);
        }

        shareView.findViewById(R.id.activityCaptureShareHTTPGET).setOnClickListener(v -> sendCardsAsync(prefs, id, inclusive, v));

        shareView.findViewById(R.id.activityCaptureShareDLens).setOnClickListener(new SaveImageDialogClickListener(this, activity, id, inclusive));
        shareView.findViewById(R.id.activityCaptureShareImages).setOnClickListener(new ShareImagesClickListener(this, id, inclusive, listName));
        shareView.findViewById(R.id.activityCaptureShareCSV).setOnClickListener(new ShareCsvClickListener(this, id, inclusive, listName));
        shareView.findViewById(R.id.activityCaptureShareClipboard).setOnClickListener(new ShareClipboardClickListener(this, id, inclusive, listName));

        shareView.findViewById(R.id.activityCaptureBuylist).setOnClickListener(v -> showBuyListDialog(id, inclusive, v));

        // Runs the seller dialog through the subscription gate. The options dialog is dismissed
        // after the gate call returns.
        shareView.findViewById(R.id.activityCaptureEBay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();

                if (activity == null || !isAdded()) {
                    return;
                }

                BillingHelper.runWithSubscriptionGate(() -> {
                    showEbayDialog(id, inclusive);
                }, true, null, _db, activity);

                dismissShareDialog();
            }

            // Any earlier dialog with the same tag is removed in the same transaction before the
            // new one is shown, so only one stays in the child fragment manager. addToBackStack
            // lets Back reverse the show.
            private void showEbayDialog(int id, boolean inclusive) {
                FragmentManager fragMan = getChildFragmentManager();
                FragmentTransaction transaction = fragMan.beginTransaction();

                Fragment prev = fragMan.findFragmentByTag("eBayDialog");
                if (prev != null) {
                    transaction.remove(prev);
                }
                transaction.addToBackStack(null);

                ebay.sell.BuylistDialogFragment dialogFragment = ebay.sell.BuylistDialogFragment.newInstance(cardIdsForList(id, inclusive));
                dialogFragment.show(transaction, "eBayDialog");
            }
        });

        // Builds the cart's name and quantity lists: rows with positive quantity, read until 150
        // names are collected. On the want screen with auto-want on, the selected generated
        // entries are then appended (listName is the card name, category the missing count).
        shareView.findViewById(R.id.activityCaptureTCGplayer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                if (activity == null || !isAdded()) {
                    return;
                }

                List<String>    cardNames           = new ArrayList<>();
                List<Integer>   cardQuantities      = new ArrayList<>();

                // Requires matching edition and name rows through inner joins. The rows come from
                // one list, or from the whole category when id is -1.
                String sql = "SELECT data_names.name,cards.quantity FROM cards JOIN data_cards ON cards.card = data_cards._id JOIN data_editions ON data_cards.edition = data_editions._id " +
                        "JOIN data_names ON data_cards.name = data_names._id JOIN lists ON cards.list = lists._id WHERE cards.quantity > 0";

                if (id == -1) {
                    sql += " AND lists.category = " + _category;
                } else {
                    sql += " AND lists._id = " + id;
                }

                Cursor cardsToExport = _db.rawQuery(sql, null);
                cardsToExport.moveToFirst();

                while (!cardsToExport.isAfterLast()) {
                    cardNames.add(cardsToExport.getString(0));

                    cardQuantities.add(cardsToExport.getInt(1));

                    // Reading stops once 150 names are collected. Want entries appended afterwards
                    // can push the count past that.
                    if (cardNames.size() >= 150) {
                        break;
                    }

                    cardsToExport.moveToNext();
                }

                cardsToExport.close();

                SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

                if (prefs.getBoolean(activity.getString(R.string.prefAutoWant), false)) {
                    if (_category == 3) {
                        for (ListActions l : lists) {
                            if (l.selected) {
                                for (ListActions.ListEntry e : l.items) {
                                    cardNames.add(e.listName);
                                    cardQuantities.add(e.category);
                                }
                            }
                        }
                    }
                }

                // Warns once the combined count reaches 150.
                if (cardNames.size() >= 150) {
                    Activity act = activity;

                    act.runOnUiThread(()-> Toast.makeText(act, "Too many cards. Limiting to 150 entries.", Toast.LENGTH_SHORT).show());
                }

                // The empty Runnable means nothing runs after the cart helper returns.
                CardListActions.openTcgPlayerCart(cardNames, cardQuantities, activity, ()->{});

                dismissShareDialog();
            }
        });

        // Second cart option, handled by shareCardKingdom with the same selection rules.
        shareView.findViewById(R.id.activityCaptureCK).setOnClickListener(v -> shareCardKingdom(id, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(shareView);

        builder.setNeutralButton("How to", (dialog, which) -> showHowToDialog(activity, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), null);

        _shareDialog = builder.create();
    }

    /**
     * Builds the same name and quantity lists as the first cart option: rows of the list, or of
     * the category for -1, capped at 150 while reading. On the want screen with auto-want on,
     * selected generated entries are appended. Hands the lists to the second cart helper, with a
     * toast once the total reaches 150, then closes the options dialog.
     */
    private void shareCardKingdom(int id, View v) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        List<String>    cardNames           = new ArrayList<>();
        List<Integer>   cardQuantities      = new ArrayList<>();

        String sql = "SELECT data_names.name,cards.quantity FROM cards JOIN data_cards ON cards.card = data_cards._id JOIN data_editions ON data_cards.edition = data_editions._id " +
                "JOIN data_names ON data_cards.name = data_names._id JOIN lists ON cards.list = lists._id WHERE cards.quantity > 0";

        if (id == -1) {
            sql += " AND lists.category = " + _category;
        } else {
            sql += " AND lists._id = " + id;
        }

        Cursor cardsToExport = _db.rawQuery(sql, null);
        cardsToExport.moveToFirst();

        while (!cardsToExport.isAfterLast()) {
            cardNames.add(cardsToExport.getString(0));

            cardQuantities.add(cardsToExport.getInt(1));

            if (cardNames.size() >= 150) {
                break;
            }

            cardsToExport.moveToNext();
        }

        cardsToExport.close();

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        if (prefs.getBoolean(activity.getString(R.string.prefAutoWant), false)) {
            if (_category == 3) {
                for (ListActions l : lists) {
                    if (l.selected) {
                        for (ListActions.ListEntry e : l.items) {
                            cardNames.add(e.listName);
                            cardQuantities.add(e.category);
                        }
                    }
                }
            }
        }

        if (cardNames.size() >= 150) {
            Activity act = activity;

            act.runOnUiThread(()-> Toast.makeText(act, "Too many cards. Limiting to 150 entries.", Toast.LENGTH_SHORT).show());
        }

        CardListActions.openCardKingdomCart(cardNames, cardQuantities, activity, ()->{});

        dismissShareDialog();
    }

    /**
     * Shows the buylist dialog for the selection's card ids (inclusive adds want entries) in the
     * child fragment manager. Any dialog with the same tag is replaced, and the share options
     * close afterwards.
     */
    private void showBuyListDialog(int id, boolean inclusive, View v) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        FragmentManager fragMan = getChildFragmentManager();
        FragmentTransaction transaction = fragMan.beginTransaction();

        Fragment prev = fragMan.findFragmentByTag("BuyListDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        BuylistDialogFragment dialogFragment = BuylistDialogFragment.newInstance(cardIdsForList(id, inclusive));
        dialogFragment.show(transaction, "BuyListDialog");

        dismissShareDialog();
    }

    /**
     * Cancels a running task without interrupting it; its isCancelled checks end it early and
     * onPostExecute is skipped. Then starts a new task on the shared executor, because an
     * AsyncTask instance can execute only once. Called after every refresh and deletion.
     */
    void startPriceTask() {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        if (_priceTask != null && _priceTask.getStatus() == AsyncTask.Status.RUNNING) {
            _priceTask.cancel(false);
        }

        _priceTask = new PriceLoadTask();
        _priceTask.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Returns an SQL IN list such as '(5,9,14)' of card row ids for the share and export paths.
     * With id -1 it holds every card of the category, plus all selected generated want entries
     * when ad is set. With a single id, it holds only that list's generated want entries when ad
     * is set, and only the list's real cards when it is not. Example: category rows 5 and 9 with a
     * selected want entry for row 14 give '(5,9,14)'.
     */
    String buildCardIdFilter(int id, boolean ad) {
        StringBuilder cardIds = new StringBuilder();

        String query;

        if (id == -1) {
            query = "SELECT cards._id FROM cards JOIN lists ON cards.list = lists._id WHERE lists.category = " + _category;
        } else {
            query = "SELECT cards._id FROM cards JOIN lists ON cards.list = lists._id WHERE lists._id = " + id;
        }

        // A single list with auto-wants only uses the generated want entries
        if (id == -1 || !ad) {
            Cursor c = _db.rawQuery(query, null);
            c.moveToFirst();

            while (!c.isAfterLast()) {
                // A comma goes before every id except the first, giving '5,9' rather than ',5,9'.
                cardIds.append(cardIds.length() == 0 ? c.getString(0) : ("," + c.getString(0)));
                c.moveToNext();
            }

            c.close();
        }

        if (ad) {
            for (ListActions l : lists) {
                if (l.selected) {
                    // For one list, only the generated list carrying that deck's id is used,
                    // because generated lists take the id of the deck they came from.
                    if (id != -1 && l.listId != id) {
                        continue;
                    }

                    for (ListActions.ListEntry e : l.items) {
                        cardIds.append(cardIds.length() == 0 ? "" : ",").append(e.listId);
                    }
                }
            }
        }

        // With no ids at all the result is '()'.
        return "(" + cardIds + ")";
    }

    /**
     * Shows a one-time note before the format picker. The note preference defaults to true; OK
     * clears it and continues to the picker, and Cancel stops. Later clicks go straight to the
     * picker.
     */
    private void showMtgGoldfishInfo(View v) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        Runnable r = () -> showFormatDialog(activity);

        if (prefs.getBoolean(activity.getString(R.string.prefMTGGoldfishNote), true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Quick information");
            builder.setMessage("Good site to get deck lists. You can import text files downloaded from MTGGoldfish direct to Delver.");
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                SharedPreferences.Editor editor = PreferenceHelper.getPreferences(activity).edit();
                editor.putBoolean(activity.getString(R.string.prefMTGGoldfishNote), false);
                editor.apply();

                r.run();
            });
            builder.setNegativeButton("Cancel", null);
            builder.show();
        } else {
            r.run();
        }
    }

    /**
     * Builds the metagame page address from the chosen format name in lower case, e.g. 'Modern'
     * becomes 'modern'. The address is opened only if some activity resolves the view intent.
     */
    private void openMtgGoldfish(String[] formats, Activity activity, DialogInterface dialog, int which) {
        String url = "https://www.mtggoldfish.com/metagame/" + formats[which].toLowerCase() + "#paper";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(browserIntent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picked index is passed to openMtgGoldfish, which reads the name back from this same
     * array.
     */
    private void showFormatDialog(Activity activity) {
        String[] formats = {
                "Standard",
                "Modern",
                "Pioneer",
                "Pauper",
                "Legacy",
                "Vintage",
                "Commander",
                "Brawl",
                "Historic"
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle("Format");
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.setItems(formats, (dlg, sel) -> {
            openMtgGoldfish(formats, activity, dlg, sel);
        });
        builder.show();
    }

    /**
     * When a sync state was detected, asks the activity to restore and refresh its header;
     * otherwise opens the sign-in screen.
     */
    private void onLoginClick(View v) {
        ActivityMain activity = (ActivityMain) getActivity();

        if (!isAdded() || activity == null) {
            return;
        }

        if (_loggedIn) {
            activity.confirmRestore();
            activity.refreshHeaderStatus();
        } else {
            startActivity(new Intent(activity, ActivityLogin.class));
        }
    }

    /**
     * Packs the category, the display name and the all-cards flag into the arguments, so they
     * survive re-creation of the fragment. onCreateView reads them back.
     */
    public static CategoryListFragment newInstance(int category, String name, boolean showAllCards, boolean quickInfo) {
        CategoryListFragment f = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt("quarobex.delverlens.FRAGMENTMAIN_CATEGORY", category);
        args.putString("quarobex.delverlens.FRAGMENTMAIN_NAME", name);
        args.putBoolean("quarobex.delverlens.FRAGMENTMAIN_SHOWAD", quickInfo);
        args.putBoolean("quarobex.delverlens.FRAGMENTMAIN_ALLCARDS", showAllCards);
        f.setArguments(args);
        return f;
    }

    /**
     * Creates a temporary list in category -1 and opens capture on it. deleteTempLists removes
     * such lists and their cards on the next view creation, on resume, or on return from the card
     * view.
     */
    public void createQuickInfoList() {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        ContentValues newListValues = new ContentValues();
        newListValues.put("name", getString(R.string.mainActionQuickInfoList));
        newListValues.put("category", -1);
        newListValues.put("creation", Calendar.getInstance().getTimeInMillis());

        // insert returns the new row id, or -1 on failure. The value is cast to int and passed on
        // as the capture list id.
        int newListId = (int) _db.insert("lists", null, newListValues);

        startCapture(newListId, true);
    }

    /**
     * Must run after onCreateView has looked up the views. A long press on the scan button creates
     * a list and starts capture directly, while a plain click toggles the new/import menu.
     */
    void bindClickListeners() {
        _scanButton.setOnClickListener(this::toggleNewMenu);
        _loginHideButton.setOnClickListener(this::showBackupWarning);
        _hideMetaButton.setOnClickListener(this::confirmHideMtgGoldfish);
        _hideBuyCardsButton.setOnClickListener(this::confirmHideBuyCards);
        _addLayout.setOnClickListener(this::hideNewMenu);
        _addNewListButton.setOnClickListener(this::onNewListClick);
        _addImportTextButton.setOnClickListener(this::onImportTextClick);
        _addImportDLensButton.setOnClickListener(this::onImportDLensClick);
        _scanButton.setOnLongClickListener(this::onScanLongClick);
        _buyCardsTextView.setOnClickListener(this::onBuyCardsClick);
        _metaDecksTextView.setOnClickListener(this::showMtgGoldfishInfo);
        _loginTextView.setOnClickListener(this::onLoginClick);
    }

    /**
     * Stores a file intent for onCreateView, which imports it once. An intent set after the view
     * exists waits for the next view creation.
     */
    public void setPendingIntent(Intent intent) {
        _pendingIntent = intent;
    }

    /**
     * Only category 1 shows the sign-in or sync row. The row is hidden first and shown only once
     * the asynchronous checks decide. If the user is not signed in and the row is not hidden by
     * preference, 'Sign in' appears. If the user is signed in and the upload timestamp is newer
     * than the last change, the sync prompt appears. Each callback re-checks that the fragment is
     * attached.
     */
    void updateLoginState() {
        if (_category != 1) {
            _loginLayout.setVisibility(View.GONE);
            return;
        }

        Context context = getContext();

        if (context == null || !isAdded()) {
            return;
        }

        _loginLayout.setVisibility(View.GONE);

        LensUtils.checkSignedIn(context, new LensUtils.SignedInCallback() {
            @Override
            public void onResult(boolean signedInState) {
                Activity activity = getActivity();

                if (activity == null || !isAdded()) {
                    return;
                }

                // View changes are posted with runOnUiThread, so they run on the main thread
                // whichever thread delivers the result.
                activity.runOnUiThread(() -> handleSignedIn(signedInState, activity));
            }

            private void handleSignedIn(boolean signedInState, Activity activity) {
                if (!isAdded()) {
                    return;
                }

                if (!signedInState) {
                    // A user who confirmed hiding the prompt in showBackupWarning does not see
                    // 'Sign in' here again.
                    if (!_prefs.getBoolean(getString(R.string.prefHideSignIn), false)) {
                        _loggedIn = false;
                        _loginTextView.setText("Sign in");
                        _loginHideButton.setVisibility(View.VISIBLE);
                        _loginLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    WorkerUploadDB.compareTimestamps(activity, _db, new WorkerUploadDB.TimestampListener() {
                        @Override
                        public void onTimestamps(long changeTS, long uploadTS) {
                            // A zero upload timestamp never shows the prompt. Example: change 100
                            // and upload 200 show it; change 300 after upload 200 leaves the row
                            // hidden.
                            if (uploadTS > 0 && changeTS < uploadTS) {
                                Activity currentActivity = getActivity();

                                if (currentActivity != null && isAdded()) {
                                    currentActivity.runOnUiThread(() -> showSyncState());
                                }
                            }
                        }

                        private void showSyncState() {
                            _loggedIn = true;
                            _loginTextView.setText("Sync this device ⟳");
                            _loginHideButton.setVisibility(View.GONE);
                            _loginLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the shared database handle, the preferences and the waiting-message arrays before any
     * view exists. Views, tasks and dialogs all depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();

        _db = DatabaseHelper.getInstance(activity).getWritableDatabase();

        _prefs = PreferenceHelper.getPreferences(activity);

        _waitingMessages = getResources().getStringArray(R.array.cardlistWaitingMessages);
        _waitingMessageSources = getResources().getStringArray(R.array.cardlistWaitingMessagesSource);
    }

    /**
     * Looks up every view, reads the arguments, sets up the summary menu, clears temporary lists,
     * binds listeners and attaches the grid adapter to the shared lists. No rows are loaded here;
     * onResume calls refreshList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        _emptyTextView = (TextView) root.findViewById(R.id.mainEmptyText);

        RecyclerView listView = (RecyclerView) root.findViewById(R.id.mainListView);

        _allCardsLayout = root.findViewById(R.id.mainListAllCards);
        _allCardsMenuButton = root.findViewById(R.id.mainAllCardsItemMenuButton);
        _allCardsCardsTextView = root.findViewById(R.id.mainAllCardsItemCardsText);

        _scanButton = root.findViewById(R.id.mainScanFAB);

        _addLayout = root.findViewById(R.id.mainNewLayout);

        _addImportDLensButton = root.findViewById(R.id.mainImportDLensButton);
        _addImportTextButton = root.findViewById(R.id.mainImportTextButton);
        _addNewListButton = root.findViewById(R.id.mainNewListButton);

        _buyCardsTextView = root.findViewById(R.id.mainBuyCardsText);
        _metaDecksTextView = root.findViewById(R.id.mainMetaDecksText);
        _loginTextView = root.findViewById(R.id.mainLoginText);

        _loginHideButton = root.findViewById(R.id.mainLoginHideButton);
        _hideMetaButton = root.findViewById(R.id.mainMetaDecksHideButton);
        _hideBuyCardsButton = root.findViewById(R.id.mainBuyCardsHideButton);

        _loginLayout = root.findViewById(R.id.mainLoginLayout);
        _metaDecksLayout = root.findViewById(R.id.mainMetaDecksLayout);
        _buyCardsLayout = root.findViewById(R.id.mainBuyCardsLayout);

        Bundle args = getArguments();

        // The arguments are required, so a fragment created without newInstance fails here.
        Objects.requireNonNull(args);
        _listName = args.getString("quarobex.delverlens.FRAGMENTMAIN_NAME");
        _showAllCards = args.getBoolean("quarobex.delverlens.FRAGMENTMAIN_ALLCARDS");
        _category = args.getInt("quarobex.delverlens.FRAGMENTMAIN_CATEGORY");

        // setupAllCardsMenu reads _showAllCards and _category, so it must run after the arguments
        // are read.
        setupAllCardsMenu();
        deleteTempLists();

        bindClickListeners();

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the scan button and scrolling up shows it; a dy of 0 leaves
                // it unchanged.
                if (dy > 0) {
                    _scanButton.hide();
                } else if (dy < 0) {
                    _scanButton.show();
                }
            }
        });

        // The adapter gets the shared lists object itself, so in-place changes followed by notify
        // calls keep it in step.
        listView.setAdapter(_listAdapter = new DeckListAdapter(this, lists));

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // One grid column per started 640dp of width, and at least one: columns = ceil(width /
        // 640dp). Example: 2560px at density 2, where a column is 1280px, gives (2560 + 1279) /
        // 1280 = 2.
        int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 640, metrics);

        StaggeredGridLayoutManager gaggeredGridLayoutManager = new
                StaggeredGridLayoutManager(Math.max(1,(metrics.widthPixels + cardWidth - 1) / cardWidth),
                StaggeredGridLayoutManager.VERTICAL);
        listView.setLayoutManager(gaggeredGridLayoutManager);

        // Imports an intent handed over before the view existed, once, after the adapter is in
        // place.
        if (_pendingIntent != null) {
            importFile(_pendingIntent);
            _pendingIntent = null;
        }

        return root;
    }

    /**
     * Shows or hides the summary row according to _showAllCards. When shown, a popup menu is
     * attached to its button and to a long press, and a click opens the combined card list. The
     * exclude-lists item is offered only in category 1.
     */
    private void setupAllCardsMenu() {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        if (!_showAllCards) {
            if (_allCardsLayout.getVisibility() == View.VISIBLE) {
                _allCardsLayout.setVisibility(View.GONE);
            }

            return;
        } else if (_allCardsLayout.getVisibility() != View.VISIBLE) {
            _allCardsLayout.setVisibility(View.VISIBLE);
        }

        // Built once per onCreateView; the same popup serves both the button and the long press.
        PopupMenu allCardsMenu = new PopupMenu(activity, _allCardsMenuButton);
        allCardsMenu.getMenuInflater().inflate(R.menu.all_cards_menu, allCardsMenu.getMenu());

        if (_category != 1) {
            allCardsMenu.getMenu().findItem(R.id.allCardsExcludeListMenu).setVisible(false);
        }

        allCardsMenu.setOnMenuItemClickListener(this::onAllCardsMenuItem);

        _allCardsMenuButton.setOnClickListener(v -> allCardsMenu.show());

        _allCardsLayout.setOnLongClickListener(v -> {
            allCardsMenu.show();
            // Returning false reports the long click as not consumed.
            return false;
        });

        _allCardsLayout.setOnClickListener(this::openCardList);
    }

    /**
     * Returns true only for the two items handled here. Sharing from the summary uses id -1 with
     * the name 'cards', and includes generated want entries only on the want screen with auto-want
     * on.
     */
    private boolean onAllCardsMenuItem(MenuItem item) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.allCardsExcludeListMenu:
                showExcludeListDialog();

                break;

            case R.id.allCardsShareMenu:
                showShareOptions(-1,"cards", PreferenceHelper.getPreferences(activity).getBoolean(activity.getString(R.string.prefAutoWant), false) && _category == 3);

                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Opens the combined card list for the category with request code 10. The loading dialog stays
     * up until onActivityResult or onResume. The filter sent is a WHERE fragment: the category, or
     * on the want screen with auto-want the ids from buildCardIdFilter, followed by the exclude
     * rule. Example: category 1 with excluded '4,7' sends 'AND lists.category = 1 AND cards.list
     * NOT IN (4,7)'.
     */
    private void openCardList(View v) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        _loadingDialog = new Dialog(activity, android.R.style.Theme_Light);
        _loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _loadingDialog.setContentView(R.layout.dialog_loading);

        TextView loadingText1 = _loadingDialog.findViewById(R.id.waitingTextView);
        TextView loadingText2 = _loadingDialog.findViewById(R.id.waitingTextSourceView);

        int dialogMode = new Random().nextInt(_waitingMessages.length);

        loadingText1.setText(_waitingMessages[dialogMode]);
        loadingText2.setText(_waitingMessageSources[dialogMode]);

        _loadingDialog.show();

        Intent intent = new Intent(activity, ActivityList.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", _category);

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        // Same exclude rule as PriceLoadTask, so the opened list and the summary total cover the
        // same cards.
        String excludeList = prefs.getString(getString(R.string.prefExcludeAllCards), "");
        String searchFilter = "";

        Objects.requireNonNull(excludeList);
        if (!excludeList.isEmpty()) {
            searchFilter += " AND cards.list NOT IN (" + excludeList + ")";
        } else {
            searchFilter += " AND SUBSTR(lists.name, 0, 2) <> '.'";
        }

        boolean doAutoWants = prefs.getBoolean(getString(R.string.prefAutoWant), false);
        String headerText;

        if (_category == 3 && doAutoWants) {
            headerText = "AND cards._id IN " + buildCardIdFilter(-1, true);
        } else {
            headerText = "AND lists.category = " + _category;
        }

        intent.putExtra("quarobex.delverlens.ACTIVITYLIST_FILTER", headerText + searchFilter);
        intent.putExtra("quarobex.delverlens.ACTIVITYLIST_AUTOWANT", prefs.getBoolean(activity.getString(R.string.prefAutoWant), false));
        startActivityForResult(intent, 10);
    }

    /**
     * Returns false when it hid an open new menu (the press was used) and true when no menu was
     * open, so the caller can tell whether the press was consumed.
     */
    boolean hideNewMenuIfShown() {
        if (_addLayout.getVisibility() == View.VISIBLE) {
            _addLayout.setVisibility(View.GONE);
            return false;
        }

        return true;
    }

    /**
     * Sends the whole category's cards with positive quantity to the second cart helper, plus
     * selected auto-want entries on the want screen. Reading stops once more than 150 names are
     * collected, and a total above 150 is cut to the first 150 after a toast.
     */
    private void onBuyCardsClick(View v) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        List<String>    cardNames           = new ArrayList<>();
        List<Integer>   cardQuantities      = new ArrayList<>();

        //Query all cards of this category
        String sql = "SELECT data_names.name,cards.quantity FROM cards JOIN data_cards ON cards.card = data_cards._id JOIN data_editions ON data_cards.edition = data_editions._id " +
                "JOIN data_names ON data_cards.name = data_names._id JOIN lists ON cards.list = lists._id WHERE cards.quantity > 0 AND lists.category = " + _category;

        Cursor cardsToExport = _db.rawQuery(sql, null);
        cardsToExport.moveToFirst();

        //Start adding cards to the id list for the seller's site
        while (!cardsToExport.isAfterLast()) {
            cardNames.add(cardsToExport.getString(0));
            cardQuantities.add(cardsToExport.getInt(1));

            // The break happens only after the 151st name is added, so the check below sees more
            // than 150 and trims the lists.
            if (cardNames.size() > 150) {
                break;
            }

            cardsToExport.moveToNext();
        }

        cardsToExport.close();

        //If auto-wants in enabled, also add want cards
        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        if (prefs.getBoolean(activity.getString(R.string.prefAutoWant), false)) {
            if (_category == 3) {
                for (ListActions l : lists) {
                    if (l.selected) {
                        for (ListActions.ListEntry e : l.items) {
                            cardNames.add(e.listName);
                            cardQuantities.add(e.category);
                        }
                    }
                }
            }
        }

        //Truncate ID list if it's too long, and notify user
        if (cardNames.size() > 150) {
            Activity act = activity;

            act.runOnUiThread(()-> Toast.makeText(act, "Too many cards. Limiting to 150 entries.", Toast.LENGTH_SHORT).show());
            // Names and quantities are cut at the same index, so each name stays paired with its
            // quantity.
            cardNames = cardNames.subList(0, 150);
            cardQuantities = cardQuantities.subList(0, 150);
        }

        CardListActions.openCardKingdomCart(cardNames, cardQuantities, activity, ()->{});
    }

    private void hideNewMenu(View v) {
        _addLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the menu, then asks ListActions to create a list in this category; the callback opens
     * capture on the new list.
     */
    private void onNewListClick(View v) {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        _addLayout.setVisibility(View.GONE);

        ListActions.createList(activity, _category, new CaptureNewListCallback());
    }

    /**
     * Request code 6 has no case of its own in onActivityResult, which still reloads the lists on
     * return.
     */
    private void onImportTextClick(View v) {
        _addLayout.setVisibility(View.GONE);

        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        Intent intent = new Intent(activity, ActivityImport.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", _category);
        startActivityForResult(intent, 6);
    }

    /**
     * Without read permission it only requests it (request code 3) and returns, so the user has to
     * tap again after granting. With permission it opens a picker for any file type with request
     * code 7, which onActivityResult imports.
     */
    private void onImportDLensClick(View v) {
        _addLayout.setVisibility(View.GONE);

        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 7);
    }

    /**
     * Long press creates a list and captures into it, consuming the event by returning true.
     */
    private boolean onScanLongClick(View v) {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return false;
        }

        ListActions.createList(activity, _category, new CaptureNewListCallback());
        return true;
    }

    private void toggleNewMenu(View view) {
        if (_addLayout.getVisibility() == View.VISIBLE) {
            _addLayout.setVisibility(View.GONE);
        } else {
            _addLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the price database, then has the activity refresh all fragments so every total is
     * recomputed.
     */
    private void refreshPrices() {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        PriceManager.resetPriceDatabase(_db, activity);
        ((ActivityMain)activity).refreshFragments();
    }

    /**
     * Reloads this category's lists from the database, filtered by the activity's search text.
     * Appends generated want lists when they apply, updates the empty state and the summary row,
     * then restarts the price task and the login check.
     */
    public void refreshList() {
        ActivityMain activity = (ActivityMain) getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        // A delete still waiting on a visible snackbar is committed before the reload, so the
        // reload cannot bring the list back. Its id is cleared before dismiss, so the dismiss
        // callback finds nothing left to delete.
        if ((_deleteSnackbar != null) && _deleteSnackbar.isShown()) {
            deleteList(_pendingDeleteId);

            _pendingDeleteId = -1;

            _deleteSnackbar.dismiss();
        }

        // Single quotes are doubled so the text fits inside the quoted LIKE pattern: Jace's
        // becomes Jace''s, which matches names containing it anywhere.
        String searchText = (activity.searchView != null ? activity.searchView.getQuery().toString() : "").replace("'", "''");

        String query = "SELECT _id,name FROM lists WHERE category = " + _category +
                " AND lists.name LIKE '%" + searchText + "%'" +
                " ORDER BY name";

        Cursor c = _db.rawQuery(query, null);

        // Cleared only after the query has run, and refilled in place so the adapter's reference
        // stays valid.
        lists.clear();

        c.moveToFirst();

        while (!c.isAfterLast()) {
            ListActions l = new ListActions();
            l.listId = c.getInt(0);
            l.listName = c.getString(1);

            lists.add(l);

            c.moveToNext();
        }

        c.close();

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

        // Generated want lists are rebuilt on every refresh from the current decks and owned
        // lists. The count-decks preference decides whether owned copies are shared out across
        // decks.
        if (prefs.getBoolean(getString(R.string.prefAutoWant), false) && _category == 3) {
            collectWantedCards(_db, lists, -1,
                    prefs.getBoolean(getString(R.string.prefAutoWantCountDecks), false));
        }

        // With an active search, the empty text becomes a filter note, so an empty result is not
        // mistaken for having no lists. With no lists, the summary row is hidden.
        if (lists.isEmpty()) {
            updateEmptyText();
            if (!searchText.isEmpty()) {
                _emptyTextView.setText("Filtering lists by '" + searchText + "'");
            }
            _emptyTextView.setVisibility(View.VISIBLE);

            if (_showAllCards) {
                _allCardsLayout.setVisibility(View.GONE);
            }
        } else {
            _emptyTextView.setVisibility(View.GONE);

            if (_showAllCards) {
                _allCardsLayout.setVisibility(View.VISIBLE);
            }
        }

        _listAdapter.notifyDataSetChanged();

        startPriceTask();
        updateLoginState();
    }

    /**
     * Shows guidance for the category: 2 for decks, 3 for want lists, 1 for owned lists, and a
     * generic hint for anything else.
     */
    void updateEmptyText() {
        switch (_category) {
            case 2:
                _emptyTextView.setText("List decks you own or your want to build.\n\n" +
                        "  Example:\n  • Modern Tron\n  • EDH Kykar\n\nLong press \"+\" to create a new deck.");
                break;
            case 3:
                _emptyTextView.setText("List cards you want.\n\n" +
                        "  Example:\n  • To Buy\n  • Watchlist\n\nLong press \"+\" to create " +
                        "a new want list.");
                break;

            case 1:
                _emptyTextView.setText("List cards you own.\n\n" +
                        "  Example:\n  • Trade binder\n  • Shoebox\n\nLong press \"+\" to create a new list.");
                break;

            default:
                _emptyTextView.setText("Long press \"+\" button to create a new list.");
                break;
        }
    }

    /**
     * Deletes the list row and all its cards, then drops the id from the exclude preference so the
     * exclude filter names only lists that exist. id -1 means nothing is pending and is ignored.
     * If the fragment is detached, the rows are still deleted but the preference is left
     * unchanged.
     */
    private void deleteList(int id) {
        if (id == -1) {
            return;
        }

        List<Integer>   cardIds = new ArrayList<>();

        Cursor c = _db.rawQuery("SELECT _id FROM cards WHERE list = " + id, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            cardIds.add(c.getInt(0));
            c.moveToNext();
        }

        c.close();

        String whereArgs[] = new String[]{String.valueOf(id)};

        // Both deletes bind the same id; the card delete matches on the list column directly, so
        // the order of the two statements does not matter.
        _db.delete("lists", "_id = ?", whereArgs);
        _db.delete("cards", "list = ?", whereArgs);

        Context context = getContext();

        if (context == null || !isAdded()) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPreferences(context);

        String oldExclude = prefs.getString(getString(R.string.prefExcludeAllCards), "");
        Objects.requireNonNull(oldExclude);
        StringBuilder newExclude = new StringBuilder(oldExclude);

        // Rebuilds the comma-separated ids without the deleted one. Example: '4,7,9' with id 7
        // becomes '4,9'.
        if (newExclude.length() > 0) {
            String[] excludeList = newExclude.toString().split(",");

            newExclude = new StringBuilder();

            for (String s : excludeList) {
                // Stored entries are parsed as integers and compared numerically with the deleted
                // id.
                if (Integer.parseInt(s) != id) {
                    newExclude.append(newExclude.length() == 0 ? "" : ",").append(s);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.prefExcludeAllCards), newExclude.toString());
            editor.apply();
        }
    }

    /**
     * Removes the list from the screen at once but delays the database delete until its snackbar
     * closes, so Undo can restore it. Only one delete can wait at a time, so an earlier pending
     * delete is committed first. An out-of-range position returns after that commit.
     */
    void deleteWithUndo(int position) {
        // After the commit, dismissing the old snackbar fires its callback, which finds the
        // pending id already -1 and only restarts the price task.
        if (_deleteSnackbar != null) {
            deleteList(_pendingDeleteId);

            _pendingDeleteId = -1;
            _deleteSnackbar.dismiss();
        }

        if (position >= lists.size() || position < 0) {
            return;
        }

        // deleteId is captured so the callback acts only while this snackbar's delete is still the
        // pending one. A newer delete or an undo changes _pendingDeleteId.
        _pendingDeleteId = lists.get(position).listId;
        final int deleteId = _pendingDeleteId;

        // Anchored to the summary row view; the text names the list being deleted.
        _deleteSnackbar = Snackbar.make(_allCardsLayout,
                getString(R.string.deleting) + " \"" + lists.get(position).listName +"\"",
                Snackbar.LENGTH_LONG);
        _deleteSnackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));

        View snackbarView = _deleteSnackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // Any dismissal applies this snackbar's delete if it is still pending; after undo the id is
        // already -1, so this call does nothing.
        _deleteSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                if (_pendingDeleteId == deleteId) {
                    deleteList(deleteId);

                    _pendingDeleteId = -1;
                }
                startPriceTask();
            }
        });

        _deleteSnackbar.setAction(getString(R.string.undo), v -> onUndoDelete(v));
        _deleteSnackbar.show();

        // The adapter is told the exact position so it can animate the removal. The database still
        // holds the list until the snackbar closes.
        lists.remove(position);
        _listAdapter.notifyItemRemoved(position);

        // Deleting a deck changes what the generated want lists need, so with auto-want on the
        // activity refreshes all fragments.
        if (_category == 2) {
            Activity activity = getActivity();

            if (activity != null && isAdded() && activity instanceof ActivityMain) {
                SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

                if (prefs.getBoolean(getString(R.string.prefAutoWant), false)) {
                    ((ActivityMain) activity).refreshFragments();
                }
            }
        }

        if (lists.isEmpty()) {
            updateEmptyText();
            _emptyTextView.setVisibility(View.VISIBLE);

            if (_showAllCards) {
                _allCardsLayout.setVisibility(View.GONE);
            }
        } else {
            _emptyTextView.setVisibility(View.GONE);

            if (_showAllCards) {
                _allCardsLayout.setVisibility(View.VISIBLE);
            }
        }

        // Totals are recomputed now. The deleted list's cards stay in the database until the
        // snackbar closes, and the dismiss callback restarts the task after that.
        startPriceTask();
    }

    /**
     * Clearing the pending id is what stops the delete: the dismiss callback compares it with its
     * own id and finds no match. refreshList then reloads from the database, which still holds the
     * list.
     */
    private void onUndoDelete(View v) {
        _deleteSnackbar.setCallback(null);

        //undo is selected, restore the deleted item
        _pendingDeleteId = -1;

        refreshList();
    }

    /**
     * The delete-confirmation preference chooses between a permanent delete behind a dialog and an
     * immediate removal with undo.
     */
    void confirmDeleteList(int position) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        if (PreferenceHelper.getPreferences(activity).getBoolean(
                getString(R.string.prefDeleteConfirmation), false))
        {
            showDeleteConfirm(position);
        } else {
            deleteWithUndo(position);
        }
    }

    /**
     * Asks before a permanent delete. Its checkbox stores the inverse of its state in the
     * confirmation preference, so ticking it sends later deletes straight to the undo path.
     */
    void showDeleteConfirm(int position) {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        LinearLayout dialog = new LinearLayout(activity);
        dialog.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,
                getResources().getDisplayMetrics());
        dialog.setPadding(padding, padding, padding, padding);

        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(getString(R.string.neverShowAgain));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Activity activity = getActivity();

                if (activity == null || !isAdded()) {
                    return;
                }

                SharedPreferences.Editor editor
                        = PreferenceHelper.getPreferences(activity).edit();
                editor.putBoolean(getString(R.string.prefDeleteConfirmation), !isChecked);
                editor.apply();
            }
        });

        dialog.addView(checkBox);

        // Read when the dialog opens, so the delete uses the id of the row shown at that moment.
        int listSelection = lists.get(position).listId;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.areYouSure))
                .setMessage(getString(R.string.deletedPermanently))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the undo path, the database delete happens right away and cannot
                        // be reversed.
                        lists.remove(position);
                        _listAdapter.notifyItemRemoved(position);

                        startPriceTask();
                        deleteList(listSelection);

                        if (lists.isEmpty()) {
                            updateEmptyText();
                            _emptyTextView.setVisibility(View.VISIBLE);

                            if (_showAllCards) {
                                _allCardsLayout.setVisibility(View.GONE);
                            }
                        } else {
                            _emptyTextView.setVisibility(View.GONE);

                            if (_showAllCards) {
                                _allCardsLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        if (_category == 2) {
                            Activity activity = getActivity();

                            if (activity != null && isAdded()) {
                                if (activity instanceof ActivityMain) {
                                    SharedPreferences prefs = PreferenceHelper.getPreferences(activity);

                                    if (prefs.getBoolean(getString(R.string.prefAutoWant), false)) {
                                        ((ActivityMain) activity).refreshFragments();
                                    }
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.setView(dialog);
        builder.show();
    }

    /**
     * Request 10 (card list) and 1 (capture) close the loading dialog. 2 reinitialises the
     * adapter's price formatter. 3 (card view from checkPrices) removes temporary lists and reruns
     * an open advanced search. 7 (file picker) imports the picked file unless its URI scheme
     * equals the literal checked. Every result, including cancelled ones and code 6, ends with
     * refreshList.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        if (requestCode == 10 || requestCode == 1) {
            if (_loadingDialog != null) {
                _loadingDialog.dismiss();
                _loadingDialog = null;
            }
        } else if (requestCode == 2) {
            _listAdapter.initFormatter();
        } else if (requestCode == 3) {
            deleteTempLists();

            if (_adSearchDialog != null && _adSearchDialog.isVisible()) {
                _adSearchDialog.startSearch(false);
            }
        } else if (requestCode == 7 && data != null && data.getData() != null && !("delverlens").equals(data.getData().getScheme())) {
            importFile(data);
        }

        refreshList();
    }

    /**
     * Builds a backup share intent in the background and starts it when done. Whether images are
     * included follows the save-image preference, which defaults to true. Cancelling the progress
     * dialog cancels the task, which then skips onPostExecute's work.
     */
    class BackupTask extends AsyncTask<Void, Void, Intent> {
        private ProgressDialog progressDialog;

        @Override
        protected Intent doInBackground(Void... params) {
            FragmentActivity activity = getActivity();

            if (activity == null || !isAdded()) {
                return null;
            }

            return DatabaseHelper.createBackupIntent(activity, PreferenceHelper.getPreferences(activity).getBoolean(getString(R.string.prefDLensSaveImage), true), false);
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);

            if (this.isCancelled()) {
                return;
            }

            // A null intent means the backup could not be built or the fragment was detached; only
            // the progress dialog is closed.
            if (result == null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }

            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity == null || !isAdded()) {
                return;
            }

            startActivity(result);

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FragmentActivity activity = getActivity();

            if (activity == null || !isAdded()) {
                return;
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.preparingFile));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Imports a database file from _pendingImport's content URI in the background. The caught
     * failures become a short message shown in onPostExecute. The activity then refreshes every
     * fragment, so imported lists appear.
     */
    class ImportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog _progressDialog;
        Activity mActivity;
        private String errorMessage = "";
        /**
         * Must be set before execution; importFile does this.
         */
        private Intent _pendingImport;

        private void cancelOnDismiss(DialogInterface dialog) {
            this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = getActivity();

            if (activity == null || !isAdded()) {
                return null;
            }

            // openInputStream throws FileNotFoundException when the URI cannot be opened. Each
            // caught exception maps to a short message, and other exceptions are not caught here.
            try {
                // A missing URI skips the import and leaves errorMessage empty, so onPostExecute
                // only refreshes.
                if (_pendingImport.getData() != null) {
                    DatabaseHelper.importDatabase(activity,
                            activity.getContentResolver().openInputStream(_pendingImport.getData()));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                errorMessage = "File not found.";
            } catch (NullPointerException e) {
                e.printStackTrace();
                errorMessage = "Can't open file.";
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                errorMessage = "Can't open file.";
            } catch (SecurityException e) {
                e.printStackTrace();
                errorMessage = "Permission denied.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (this.isCancelled()) {
                return;
            }

            // mActivity is the activity captured in onPreExecute. If it is finishing or destroyed,
            // the progress dialog tied to it is not touched.
            if (!isAdded() || mActivity.isFinishing() || mActivity.isDestroyed()) {
                return;
            }

            _progressDialog.dismiss();

            FragmentActivity activity = getActivity();

            if (activity == null || !isAdded()) {
                return;
            }

            if (!errorMessage.isEmpty()) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }

            ((ActivityMain)activity).refreshFragments();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mActivity = getActivity();

            if (mActivity == null || !isAdded()) {
                return;
            }

            _progressDialog = new ProgressDialog(mActivity);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getString(R.string.loading));
            _progressDialog.setOnCancelListener(dialog -> this.cancelOnDismiss(dialog));
            _progressDialog.show();
        }
    }

    /**
     * Starts an ImportTask for the intent's data once read permission is held. Without permission
     * it only asks for it (request code 3) and returns without importing. Synchronized on this
     * fragment instance.
     */
    public synchronized void importFile(final Intent intent) {
        Context context = getContext();

        if (context == null || !isAdded()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            ActivityCompat.requestPermissions(activity, new String[]
                            {Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);

            return;
        }

        // A new task on every call, because each AsyncTask executes only once.
        ImportTask importTask = new ImportTask();

        importTask._pendingImport = intent;
        importTask.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Handles the main menu actions for this category. Every case ends by returning the superclass
     * result rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.mainActionImport:
                Intent intent = new Intent(activity, ActivityImport.class);
                intent.putExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", _category);

                startActivityForResult(intent, 6);

                break;

            case R.id.mainActionImportDLens:
                // The permission is only requested here; the picker opens anyway. The picked file
                // still goes through importFile, which checks the permission again.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]
                                    {Manifest.permission.READ_EXTERNAL_STORAGE},
                            3);
                }

                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 7);

                break;

            // Runs on the shared executor; the task manages its own progress dialog.
            case R.id.mainActionBackup:
                new BackupTask().executeOnExecutor(LensUtils.executor);
                break;

            case R.id.mainActionCheckPrices:
                checkPrices();
                break;

            case R.id.mainActionAdSearch:
                showAdSearch();
                break;

            case R.id.mainActionRefreshPrices:
                refreshPrices();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes a leftover loading dialog. Shows the buy-cards shortcut only on the want screen and
     * the meta-decks shortcut only on the deck screen, unless their hide preferences are set. Then
     * removes temporary lists and reloads; this refreshList call is what fills the grid when the
     * fragment first appears.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (_loadingDialog != null) {
            _loadingDialog.dismiss();
            _loadingDialog = null;
        }

        if ((_category != 3) || _prefs.getBoolean(getString(R.string.prefHideCK), false)) {
            _buyCardsLayout.setVisibility(View.GONE);
        } else {
            _buyCardsLayout.setVisibility(View.VISIBLE);
        }

        if ((_category != 2) || _prefs.getBoolean(getString(R.string.prefHideMTGGoldfish), false)) {
            _metaDecksLayout.setVisibility(View.GONE);
        } else {
            _metaDecksLayout.setVisibility(View.VISIBLE);
        }

        deleteTempLists();

        refreshList();
    }

    /**
     * Dismisses the dialog but keeps the reference; onResume or onActivityResult clears it later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (_loadingDialog != null) {
            _loadingDialog.dismiss();
        }
    }

    /**
     * Stops background work tied to the visible screen. cancel(false) lets a running price query
     * finish but skips its onPostExecute.
     */
    @Override
    public void onPause() {
        super.onPause();
        _listAdapter.cancelTasks();
        _priceTask.cancel(false);
    }

    /**
     * Finds card rows with no own price whose table price for their finish is 0, and opens them in
     * the card view with request code 3. Cards with no price row are not matched, because their
     * NULL prices never compare equal to 0.
     */
    public void checkPrices() {
        Activity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        ArrayList<Integer> cardIds = new ArrayList<>();
        String dataQuery = "SELECT DISTINCT cards._id FROM cards JOIN data_cards ON data_cards._id = cards.card LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_editions ON data_cards.edition = data_editions._id " +
                "WHERE cards.price = 0 AND " +
                "((prices.price.price = 0 AND cards.foil = 0) OR (prices.price.price_foil = 0 AND (cards.foil = 1 OR data_cards.foil = 1)))";

        Cursor cursor = _db.rawQuery(dataQuery, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            cardIds.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();

        // When no card matches, a toast is shown instead of an empty card view.
        if (cardIds.isEmpty()) {
            Toast.makeText(activity, getString(R.string.mainCardsNoCardWithoutPrice), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(activity, ActivityCardView.class);
        // The ids travel as an ArrayList<Integer> extra.
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivityForResult(intent, 3);
        } else {
            Toast.makeText(activity, getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the advanced search for this category, seeded with the activity's current search text
     * and replacing any earlier one. Its callback reloads the lists. The dialog is kept so that
     * request code 3 can rerun its search.
     */
    public void showAdSearch() {
        ActivityMain activity = (ActivityMain) getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        String text = activity.searchView != null ? activity.searchView.getQuery().toString() : "";


        FragmentManager fragMan = getChildFragmentManager();
        FragmentTransaction transaction = fragMan.beginTransaction();

        Fragment prev = fragMan.findFragmentByTag("mainAdSearch");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        _adSearchDialog = AdvancedSearchDialog.newSearchDialog(_category, text, () -> refreshList());
        _adSearchDialog.show(transaction, "mainAdSearch");
    }

    /**
     * Lets the user pick lists of this category to leave out of the summary total. Each tick or
     * untick writes the comma-separated id preference at once, and OK reloads so the total
     * follows. Existing choices are ticked after the dialog is shown, by matching stored ids
     * against the list order.
     */
    public void showExcludeListDialog() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        List<Integer> listIds = new ArrayList<>();

        List<CharSequence> listNames = new ArrayList<>();

        String query = "SELECT _id, name FROM lists WHERE category = " + _category + " ORDER BY name";
        Cursor cursor = _db.rawQuery(query, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            listIds.add(cursor.getInt(0));
            listNames.add(cursor.getString(1));

            cursor.moveToNext();
        }

        cursor.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.allCardsExcludeList).setMultiChoiceItems(
                listNames.toArray(new CharSequence[listNames.size()]), null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // which is the row index in the dialog, and the rows follow the order of
                        // listIds.
                        int listId = listIds.get(which);

                        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
                        String oldExclude = prefs.getString(getString(R.string.prefExcludeAllCards), "");

                        SharedPreferences.Editor editor = prefs.edit();

                        // Checking appends the id: '4' plus 7 gives '4,7'. Unchecking rebuilds the
                        // string without it: '4,7' minus 4 gives '7'.
                        if (isChecked) {
                            editor.putString(getString(R.string.prefExcludeAllCards),
                                    oldExclude + ((!oldExclude.isEmpty()) ? "," : "") + listId);
                        } else {
                            String newExclude = "";
                            String[] excludeList = oldExclude.split(",");

                            for (String s : excludeList) {
                                if (Integer.valueOf(s) != listId) {
                                    newExclude += (!newExclude.isEmpty() ? "," : "") + s;
                                }
                            }

                            editor.putString(getString(R.string.prefExcludeAllCards), newExclude);
                        }

                        editor.apply();
                    }
                }).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshList();
            }
        });

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
        String oldExclude = prefs.getString(getString(R.string.prefExcludeAllCards), "");

        AlertDialog dialog = builder.create();
        dialog.show();

        if (!oldExclude.isEmpty()) {
            String[] excludeList = oldExclude.split(",");
            ListView listView = dialog.getListView();

            // A row is ticked when its list id appears in the stored string; stored ids that match
            // no row are ignored.
            for (int i = 0; i < listView.getCount(); i++) {
                for (String s : excludeList) {
                    if (Integer.valueOf(s).intValue() == listIds.get(i).intValue()) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes every temporary list (category -1) together with its cards. The cards go first
     * because their delete selects list ids from lists; deleting the lists first would leave that
     * subquery empty and the cards behind.
     */
    private void deleteTempLists() {
        Cursor cursor = _db.rawQuery("SELECT count(*) FROM lists WHERE category = -1", null);
        cursor.moveToFirst();

        if (cursor.getInt(0) > 0) {
            _db.execSQL("DELETE FROM cards WHERE list IN " +
                    "(SELECT _id FROM lists WHERE category = -1)");

            _db.execSQL("DELETE FROM lists WHERE category = -1");
        }

        cursor.close();
    }

	/**
	 * Clipboard option: behind the subscription gate, shows a ShareDialog in mode 0 for the
	 * selection, then closes the options dialog.
	 */
	class ShareClipboardClickListener implements View.OnClickListener {

		/**
		 * Holds a list id, or -1 for the whole category, as passed from buildShareDialog.
		 */
		final int categoryId;
		final String name;
		/**
		 * The inclusive flag: whether generated want entries are added to the filter.
		 */
		final boolean includeAll;
		final CategoryListFragment fragment;

		ShareClipboardClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			if (a == null || !isAdded()) {
				return;
			}

			// The filter is computed here for the gate, and computed again when the runnable runs.
			BillingHelper.runWithSubscriptionGate(new Mode0Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), _db, a);
			fragment.dismissShareDialog();
		}

		/**
		 * Recomputes the filter when it runs, so the filter reflects the lists at that moment, and
		 * shows nothing if the activity is finishing.
		 */
		class Mode0Runnable implements Runnable {

			final ShareClipboardClickListener clickListener;

			Mode0Runnable(ShareClipboardClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity activity = fragment.getActivity();
				if (activity == null || !isAdded() || activity.isFinishing()) {
					return;
				}
				new ShareDialog(activity,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 0, _category).show();
			}

		}

	}

	/**
	 * Same flow as ShareClipboardClickListener, but passes mode 1 to ShareDialog.
	 */
	class ShareCsvClickListener implements View.OnClickListener {

		final int categoryId;
		final String name;
		final boolean includeAll;
		final CategoryListFragment fragment;

		ShareCsvClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			if (a == null || !isAdded()) {
				return;
			}

			// Same gate call as the clipboard option, with a runnable that passes mode 1.
			BillingHelper.runWithSubscriptionGate(new Mode1Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), _db, a);
			fragment.dismissShareDialog();
		}

		class Mode1Runnable implements Runnable {

			final ShareCsvClickListener clickListener;

			Mode1Runnable(ShareCsvClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity activity = fragment.getActivity();
				if (activity == null || !isAdded() || activity.isFinishing()) {
					return;
				}
				new ShareDialog(activity,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 1, _category).show();
			}

		}

	}

	/**
	 * Same flow as ShareClipboardClickListener, but passes mode 2 to ShareDialog.
	 */
	class ShareImagesClickListener implements View.OnClickListener {

		final int categoryId;
		final String name;
		final boolean includeAll;
		final CategoryListFragment fragment;

		ShareImagesClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			if (a == null || !isAdded()) {
				return;
			}

			// Same gate call as the clipboard option, with a runnable that passes mode 2.
			BillingHelper.runWithSubscriptionGate(new Mode2Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), _db, a);
			fragment.dismissShareDialog();
		}

		class Mode2Runnable implements Runnable {

			final ShareImagesClickListener clickListener;

			Mode2Runnable(ShareImagesClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity activity = fragment.getActivity();
				if (activity == null || !isAdded() || activity.isFinishing()) {
					return;
				}
				new ShareDialog(activity,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 2, _category).show();
			}

		}

	}

	/**
	 * Export option: shows a dialog with one checkbox bound to the save-image preference. OK
	 * starts ShareFileTask, which exports the selection to a file and opens a share chooser for
	 * it. The options dialog closes as soon as this dialog appears.
	 */
	class SaveImageDialogClickListener implements View.OnClickListener {

		final int categoryId;
		final boolean includeAll;
		/**
		 * Activity captured when the share dialog is built; used here for the dialog views and the
		 * preference reads.
		 */
		final Activity activity;
		final CategoryListFragment fragment;

		SaveImageDialogClickListener(CategoryListFragment h, Activity activity, int categoryId, boolean includeAll) {
			this.fragment = h;
			this.activity = activity;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
		}

		public void onClick(View view) {
			LinearLayout layout = new LinearLayout(activity);
			layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int p = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
			layout.setPadding(p, p, p, p);
			CheckBox toggle = new CheckBox(activity);
			toggle.setText(getString(R.string.prefDLensSaveImageSum));
			toggle.setOnCheckedChangeListener(new SaveImageCheckListener(this));
			SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
			// The checkbox starts from the stored value, default true. SaveImageCheckListener
			// writes each change straight back, so the task reads the latest choice.
			toggle.setChecked(prefs.getBoolean(getString(R.string.prefDLensSaveImage), true));
			layout.addView(toggle);

			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(getString(R.string.prefDLensSaveImageTitle));
			b.setPositiveButton(getString(R.string.ok), new ShareClickListener(this));
			b.setNegativeButton(getString(R.string.cancel), new NoOpCancelListener(this));
			b.setView(layout);
			b.show();
			fragment.dismissShareDialog();
		}

		/**
		 * Cancel only closes the dialog.
		 */
		class NoOpCancelListener implements DialogInterface.OnClickListener {

			final SaveImageDialogClickListener dialog;

			NoOpCancelListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onClick(DialogInterface dialog, int which) {
			}

		}

		class ShareClickListener implements DialogInterface.OnClickListener {

			final SaveImageDialogClickListener dialog;

			ShareClickListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onClick(DialogInterface dialogInterface, int which) {
				FragmentActivity a = dialog.fragment.getActivity();
				if (a == null) {
					return;
				}
				// Uses the fragment's current activity, not the one captured in the constructor,
				// as the task's context.
				new ShareFileTask(this, a).executeOnExecutor(LensUtils.executor);
			}

			/**
			 * Exports the selection to a file off the main thread and wraps it in a FileProvider
			 * content URI so a receiving app can read it. Returns a chooser intent for
			 * ACTION_SEND.
			 */
			class ShareFileTask extends AsyncTask<Void, Void, Intent> {

				private ProgressDialog progressDialog;
				final ShareClickListener shareClickListener;
				final Context context;

				ShareFileTask(ShareClickListener shareClickListener, Context context) {
					this.shareClickListener = shareClickListener;
					this.context = context;
				}

				protected Intent doInBackground(Void... params) {
					SharedPreferences prefs = PreferenceHelper.getPreferences(
						shareClickListener.dialog.activity);
					boolean saveImages = prefs.getBoolean(
						shareClickListener.dialog.fragment.getString(R.string.prefDLensSaveImage), true);
					// The filter is built at export time with buildCardIdFilter, so the file holds
					// the list's (or category's) card rows, plus the generated want entries when
					// the flag is set.
					File file = DatabaseHelper.exportCollection(context,
						shareClickListener.dialog.fragment.buildCardIdFilter(
							shareClickListener.dialog.categoryId, shareClickListener.dialog.includeAll),
						saveImages, "");
					// getUriForFile throws IllegalArgumentException when no provider with this
					// authority covers the file's location.
					Uri uri = FileProvider.getUriForFile(context, "quarobex.delverlens.fileprovider", file);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					Intent shareIntent = Intent.createChooser(intent, "Share Delver Lens file");
					return shareIntent;
				}

				protected void onPostExecute(Intent shareIntent) {
					super.onPostExecute(shareIntent);
					if (isCancelled()) {
						return;
					}
					// A null intent shows an error toast instead; either way the progress dialog
					// is closed.
					if (shareIntent != null) {
						shareClickListener.dialog.fragment.startActivity(shareIntent);
					} else {
						Toast.makeText(context, shareClickListener.dialog.fragment.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
					}
					progressDialog.dismiss();
				}

				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(context);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(shareClickListener.dialog.fragment.getString(R.string.preparingFile));
					progressDialog.setOnCancelListener(new ShareCancelListener(this));
					progressDialog.show();
				}

				/**
				 * Cancelling the progress dialog cancels the task with interruption allowed, so
				 * onPostExecute skips its work.
				 */
				class ShareCancelListener implements DialogInterface.OnCancelListener {

					final ShareFileTask task;

					ShareCancelListener(ShareFileTask task) {
						this.task = task;
					}

					public void onCancel(DialogInterface dialog) {
						task.cancel(true);
					}

				}

			}

		}

		/**
		 * Saves each tick change to the save-image preference straight away, but only while the
		 * fragment is attached.
		 */
		class SaveImageCheckListener implements CompoundButton.OnCheckedChangeListener {

			final SaveImageDialogClickListener dialog;

			SaveImageCheckListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FragmentActivity a = dialog.fragment.getActivity();
				if (a == null || !dialog.fragment.isAdded()) {
					return;
				}
				SharedPreferences prefs = PreferenceHelper.getPreferences(a);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(dialog.fragment.getString(R.string.prefDLensSaveImage), isChecked);
				edit.apply();
			}

		}

	}
}
