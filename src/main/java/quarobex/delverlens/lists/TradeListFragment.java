/*
 * Full-screen dialog that summarises the temporary list, meaning lists of category -1, and applies
 * it. On view creation it lists tab 0 of the temporary list as cards to add. It also matches tab 1
 * against lists of category 1 and tab 0 against lists of category 3, filling two pairs of
 * pending-removal ids and quantity updates. OK applies the pending changes for each switch that is
 * on. If the add switch is on, it then turns the temporary list into a category 1 list, and the
 * activity finishes. loadSummary only appends to the pending lists, so a second call would queue
 * rows twice.
 */
package quarobex.delverlens.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.database.DatabaseHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TradeListFragment extends DialogFragment
{
    private SQLiteDatabase database;
    private TextView addSummaryText;

    /**
     * The argument bundle stays empty, since no state is passed in.
     */
    public static TradeListFragment newInstance()
    {
        Bundle args = new Bundle();
        TradeListFragment fragment = new TradeListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The buttons are bound in onCreateView, which must run before this.
     */
    private void setupListeners ()
    {
        okButton.setOnClickListener((final View view) -> this.onOkClicked(view));
        cancelButton.setOnClickListener((final View view) -> this.onCancelClicked(view));
        exitButton.setOnClickListener((final View view) -> this.onExitClicked(view));
    }

    /**
     * Builds "(id1,id2,...)" from removeIds and deletes those cards rows in one statement; for
     * example, [4,9] gives "DELETE FROM cards WHERE _id IN (4,9)". An empty list skips the delete.
     * Each pair (cards._id, new quantity) then becomes its own UPDATE.
     */
    private void applyTabChanges (final List<Integer> removeIds,
                                  final List<Pair<Integer, Integer>> updateIds)
    {
        StringBuilder removeRowString = new StringBuilder();
        for (int cardId : removeIds) {
            if (removeRowString.length() == 0) {
                removeRowString = new StringBuilder("(" + cardId);
            } else {
                removeRowString.append(",");
                removeRowString.append(cardId);
            }
        }
        if (removeRowString.length() > 0) {
            String query
                = "DELETE FROM cards WHERE _id IN " + removeRowString.append(")");
            database.execSQL(query);
        }
        for (Pair<Integer, Integer> pair : updateIds) {
            String query = "UPDATE cards SET quantity = " + pair.second
                + " WHERE _id = " + pair.first;
            database.execSQL(query);
        }
    }

    // Finds rows in lists of the given category that match the cards of the
    // temporary list's tab; fully covered rows are queued for removal, the
    // rest for a reduced quantity.
    private void showMatchedCards (final TextView textView, final int tab,
                                   final int category, final List<Integer> removeIds,
                                   final List<Pair<Integer, Integer>> updateIds)
    {
        StringBuilder nameString = new StringBuilder("(");
        StringBuilder cardString = new StringBuilder("(");
        Map<Integer, Integer> nameMap = new HashMap<>();
        // Sums quantities per name and printing in the temporary list's tab. Column 0 is the name
        // id taken from data_cards.name, and column 2 is the printing id.
        String query
            = "SELECT data_cards.name,sum(cards.quantity),data_cards._id FROM cards "
            + "JOIN lists ON cards.list = lists._id "
            + "JOIN data_cards ON data_cards._id = cards.card "
            + "WHERE lists.category = -1 AND cards.tab = " + tab + " "
            + "GROUP BY data_cards.name, data_cards._id";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            nameString.append(cursor.getInt(0));
            cardString.append(cursor.getInt(2));
            while (!cursor.isAfterLast()) {
                nameString.append(",");
                nameString.append(cursor.getInt(0));
                cardString.append(",");
                cardString.append(cursor.getInt(2));
                // A name can come in several printings: their quantities add up.
                Integer counted = nameMap.get(cursor.getInt(0));
                nameMap.put(cursor.getInt(0), (counted == null ? 0 : counted) + cursor.getInt(1));
                cursor.moveToNext();
            }
        }
        cursor.close();
        nameString.append(")");
        cardString.append(")");
        // With no rows in the tab, nothing is queued and the text view keeps its text.
        if (nameString.toString().equals("()")) {
            return;
        }
        // Rows in lists of the category match by printing id first, then the rows of other
        // printings by name id.
        query = "SELECT data_names.name,data_editions.name,cards.quantity,"
            + "lists.name,cards._id,data_names._id FROM cards JOIN lists "
            + "ON cards.list = lists._id "
            + "JOIN data_cards ON data_cards._id = cards.card "
            + "JOIN data_names ON data_names._id = data_cards.name "
            + "JOIN data_editions ON data_editions._id = "
            + "data_cards.edition WHERE lists.category = " + category
            + " AND data_cards._id IN " + cardString
            + " UNION ALL SELECT data_names.name,data_editions.name,cards.quantity,"
            + "lists.name,cards._id,data_names._id FROM cards JOIN lists ON "
            + "cards.list = lists._id "
            + "JOIN data_cards ON data_cards._id = cards.card "
            + "JOIN data_names ON data_names._id = data_cards.name "
            + "JOIN data_editions ON data_editions._id = "
            + "data_cards.edition WHERE lists.category = " + category
            + " AND data_names._id IN " + nameString
            + " AND data_cards._id NOT IN " + cardString;
        cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        StringBuilder summaryString = new StringBuilder();
        // nameMap counts the copies still needed per name. Example: with 3 needed, a row of
        // quantity 2 is queued for removal and the count drops to 1. A following row of quantity 4
        // is then updated to 3, and the count drops to 0. Later rows of that name are skipped
        // because nothing more is needed.
        while (!cursor.isAfterLast()) {
            int nameId = cursor.getInt(5);
            Integer neededQuantity = nameMap.get(nameId);
            if (neededQuantity != null) {
                if (neededQuantity > 0) {
                    if (neededQuantity >= cursor.getInt(2)) {
                        nameMap.put(nameId, neededQuantity - cursor.getInt(2));
                        removeIds.add(cursor.getInt(4));
                        if (summaryString.length() == 0) {
                            // A fully covered row shows its whole quantity.
                            summaryString = new StringBuilder(cursor.getString(2)
                                + "x – " + cursor.getString(0) + " – "
                                + cursor.getString(1) + "\n from " + cursor.getString(3));
                        } else {
                            summaryString.append("\n");
                            summaryString.append(cursor.getString(2));
                            summaryString.append("x – ");
                            summaryString.append(cursor.getString(0));
                            summaryString.append(" – ");
                            summaryString.append(cursor.getString(1));
                            summaryString.append("\n from ");
                            summaryString.append(cursor.getString(3));
                        }
                    } else {
                        nameMap.put(nameId, 0);
                        int reducedQuantity = cursor.getInt(2) - neededQuantity;
                        updateIds.add(new Pair<> (cursor.getInt(4),
                            reducedQuantity));
                        if (summaryString.length() == 0) {
                            // A partly covered row shows only the number taken from it.
                            summaryString = new StringBuilder(neededQuantity + "x "
                                + cursor.getString(0) + " – " + cursor.getString(1)
                                + "\n from " + cursor.getString(3));
                        } else {
                            summaryString.append("\n");
                            summaryString.append(neededQuantity);
                            summaryString.append("x ");
                            summaryString.append(cursor.getString(0));
                            summaryString.append(" – ");
                            summaryString.append(cursor.getString(1));
                            summaryString.append("\n from ");
                            summaryString.append(cursor.getString(3));
                        }
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Set even when nothing matched, which clears the view.
        textView.setText(summaryString.toString());
    }

    /**
     * Lists tab 0 of the temporary list, one "quantity x name – edition" per line. hasChanges is
     * true only if at least one such row exists, and saveTradeList relies on it.
     */
    private void loadSummary ()
    {
        String query
            = "SELECT data_names.name,data_editions.name,cards.quantity,lists.name "
            + "FROM cards "
            + "JOIN lists ON cards.list = lists._id "
            + "JOIN data_cards ON data_cards._id = cards.card "
            + "JOIN data_names ON data_names._id = data_cards.name "
            + "JOIN data_editions ON data_editions._id = data_cards.edition "
            + "WHERE lists.category = -1 "
            + "AND cards.tab = 0";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        StringBuilder string = new StringBuilder();
        hasChanges = false;
        while (!cursor.isAfterLast()) {
            if (string.length() > 0) {
                string.append('\n');
            }
            string.append(cursor.getString(2));
            string.append("x ");
            string.append(cursor.getString(0));
            string.append(" – ");
            string.append(cursor.getString(1));
            hasChanges = true;
            cursor.moveToNext();
        }
        cursor.close();
        addSummaryText.setText(string.toString());
        // Tab 1 matched against category 1 lists feeds removeCardIds and removeQuantityUpdates.
        // Tab 0 matched against category 3 lists feeds the want lists.
        showMatchedCards(removeText, 1, 1, removeCardIds, removeQuantityUpdates);
        showMatchedCards(wantRemoveText, 0, 3, wantCardIds, wantQuantityUpdates);
    }

    private void saveTradeList ()
    {
        FragmentActivity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        // No tab 0 rows were found when the summary loaded, so the temporary list is left as it
        // is.
        if (!hasChanges) {
            return;
        }
        // Drops the temporary list's tab 1 rows, so only its tab 0 rows remain when it becomes a
        // category 1 list.
        String removeQuery = "DELETE FROM cards "
            + "WHERE list IN (SELECT _id FROM lists WHERE category = -1) "
            + "AND cards.tab = 1";
        database.execSQL(removeQuery);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(activity);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(activity);
        final String newName = String.format("Trade List — %s",
            LensUtils.currentTimestamp());
        ContentValues listValues = new ContentValues();
        listValues.put("name", newName);
        listValues.put("category", 1);
        // Renames and recategorises every category -1 list in one update.
        database.update("lists", listValues, "category = -1", null);
    }

    /**
     * Applies the category 1 removals, then the category 3 removals, then the save, each only when
     * its switch is on, and finishes the activity whether or not anything was written.
     */
    private void onOkClicked (View view)
    {
        Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Please wait");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        // requireNonNull throws if the progress dialog has no window. The flag keeps the screen on
        // while the writes run.
        Objects.requireNonNull(progress.getWindow()).addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.show();
        if (removeSwitch.isChecked()) {
            applyTabChanges(removeCardIds, removeQuantityUpdates);
        }
        if (wantSwitch.isChecked()) {
            applyTabChanges(wantCardIds, wantQuantityUpdates);
        }
        if (addSwitch.isChecked()) {
            saveTradeList();
        }
        progress.dismiss();
        activity.finish();
    }

    private void onCancelClicked (View view)
    {
        // Closes only this dialog; the activity and the database are left as they are.
        dismiss();
    }

    /**
     * Finishes the activity without writing any pending change.
     */
    private void onExitClicked (View view)
    {
        Activity activity = getActivity();
        if (!isAdded() || activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * Pending changes filled by showMatchedCards during loadSummary and consumed by onOkClicked.
     * Each pair is (cards._id, new quantity), and each id list holds cards._id values to delete.
     */
    private List<Pair<Integer, Integer>> removeQuantityUpdates = new ArrayList<>();
    private List<Integer> removeCardIds = new ArrayList<>();
    private List<Pair<Integer, Integer>> wantQuantityUpdates = new ArrayList<>();
    private List<Integer> wantCardIds = new ArrayList<>();
    private boolean hasChanges;

    private ImageButton cancelButton;
    private ImageButton okButton;
    private ImageButton exitButton;

    /**
     * Each switch gates one part of onOkClicked: the category 1 removals, the save, and the
     * category 3 removals.
     */
    private Switch removeSwitch;
    private Switch addSwitch;
    private Switch wantSwitch;

    private TextView removeText;
    private TextView wantRemoveText;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_temp, container, false);
        FragmentActivity activity = getActivity();
        // Returns no view while the fragment is detached, so nothing is loaded and no listeners
        // are set.
        if (activity == null || !isAdded()) {
            return null;
        }
        database = DatabaseHelper.getInstance(activity).getReadableDatabase();
        addSummaryText = (TextView)view.findViewById(R.id.dialogAddNewText);
        removeText = (TextView)view.findViewById(R.id.dialogTempRemoveText);
        cancelButton = (ImageButton)view.findViewById(R.id.dialogTempCancelButton);
        okButton = (ImageButton)view.findViewById(R.id.dialogTempOKButton);
        exitButton = (ImageButton)view.findViewById(R.id.dialogTempExitButton);
        removeSwitch = (Switch)view.findViewById(R.id.dialogRemoveSwitch);
        addSwitch = (Switch)view.findViewById(R.id.dialogAddSwitch);
        wantSwitch = (Switch)view.findViewById(R.id.dialogWantSwitch);
        wantRemoveText = (TextView)view.findViewById(R.id.dialogWantRemoveText);
        // The pending lists are filled before the buttons get listeners, so OK always sees the
        // matched rows.
        loadSummary();
        setupListeners();
        return view;
    }
}
