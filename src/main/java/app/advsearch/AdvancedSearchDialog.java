/*
 * Runs a full-screen card search. The search text is split into terms, and each term is matched
 * against the card database to build a row of toggles and spinners. runSearch turns the text into
 * TermGroups, reusing last search's groups by their escaped text so their control state survives.
 * startSearch calls buildWhereClause to get an SQL fragment plus include and exclude color masks,
 * and hands them to a SearchTask. That task reads the spinners on the UI thread, queries the
 * catalog, the collection or both in the background, then swaps its private list into the
 * adapter's list. Term controls, sort controls and filter spinners all call startSearch again, and
 * each new search cancels the task before it.
 */
package app.advsearch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.prices.PriceManager;
import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.capture.ActivityCapture;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Modal dialog used to perform advanced card searches.
 */
public class AdvancedSearchDialog extends DialogFragment {
    /**
     * Readable handle opened in onCreateView; every query in this class, including the background
     * task's, goes through it.
     */
    protected SQLiteDatabase    database;
    protected CoordinatorLayout rootLayout;
    protected AppBarLayout      appBar;
    protected LinearLayout      termsLayout;

    protected TextView          listNameText;
    protected ImageButton       listClearButton;
    protected ImageButton       addWhiteButton;
    protected ImageButton       addBlueButton;
    protected ImageButton       addBlackButton;
    protected ImageButton       addRedButton;
    protected ImageButton       addGreenButton;
    protected ImageButton       addTapButton;
    protected ImageButton       addXButton;
    protected ImageButton       addEButton;
    protected ImageButton       addColorlessButton;
    protected ImageButton       addUntapButton;
    protected ImageButton       addWhitePhyrexianButton;
    protected ImageButton       addBluePhyrexianButton;
    protected ImageButton       addBlackPhyrexianButton;
    protected ImageButton       addRedPhyrexianButton;
    protected ImageButton       addGreenPhyrexianButton;
    protected ImageButton       addWhiteBlueButton;
    protected ImageButton       addBlueBlackButton;
    protected ImageButton       addBlackRedButton;
    protected ImageButton       addRedGreenButton;
    protected ImageButton       addGreenWhiteButton;
    protected ImageButton       addWhiteBlackButton;
    protected ImageButton       addBlueRedButton;
    protected ImageButton       addBlackGreenButton;
    protected ImageButton       addRedWhiteButton;
    protected ImageButton       addGreenBlueButton;

    protected HorizontalScrollView termsScroll;

    protected RecyclerView      resultsList;
    protected CardListAdapter   resultsAdapter;
    protected List<CardListActions> results = new ArrayList<>();

    protected AutoCompleteTextView searchEditText;
    protected ImageButton       searchButton;
    protected ImageButton       editClearButton;

    protected LinearLayout emptyView;
    protected RelativeLayout    listLayout;

    /**
     * True while the app bar is scrolled more than half away and the floating button is visible;
     * onBackPressed uses it to expand the bar before anything else.
     */
    boolean fabShown;

    /**
     * Sum of the color bits of checked color toggles in non-negated groups, or -1 when there are
     * none; rebuilt by each buildWhereClause call.
     */
    protected int includeColorMask;
    /**
     * Same as includeColorMask but for negated groups; the background task turns it into a clause
     * that drops cards having any of these bits, and only in the "Castable with" color mode.
     */
    protected int excludeColorMask;

    protected TextView          negateHint;
    protected FloatingActionButton actionButton;

    protected Spinner           sortSpinner;
    protected Switch            sortSwitch;
    protected Spinner           collectionSpinner;
    protected Spinner           colorSpinner;
    protected ProgressBar       progressBar;

    /**
     * Set only by the two factory methods and not kept in the Bundle, so a dialog recreated from
     * saved state has none, which onDismiss's null check covers.
     */
    protected Runnable dismissCallback;

    String listName;
    /**
     * Id of the list shown in the header, or -1 when no list is selected; selectList keeps it and
     * the header in step, and it is saved and restored across recreation.
     */
    int listId = -1;
    /**
     * Carried from the arguments and through saved state; newSearchDialog never sets it, so
     * Bundle.getInt gives 0 there.
     */
    int listTab = 0;
    /**
     * Passed to the capture activity when the list header is tapped, and saved and restored like
     * listId.
     */
    public int listCategory = 1;

    /**
     * Pixel sizes read from resources in onCreateView; the create* helpers use them, so they must
     * be set before any term group is built.
     */
    int headerTextSize;
    int bodyTextSize;
    int margin;
    /**
     * Height of every term control, 35dp converted to pixels, for example 70 px at a display
     * density of 2.0.
     */
    int termHeight;


    // Used to save the filters to a list view.
    static class TermFilter  {
        /**
         * SQL boolean expression ORed with the group's other selected conditions; spinner
         * listeners rewrite it in place when the comparison changes.
         */
        public String condition = "";
        /**
         * Either a ToggleButton or a Spinner; buildWhereClause decides whether the filter is
         * selected by checking which kind it is.
         */
        public View control;
        /**
         * A value of 0 or more marks a color filter: when its toggle is checked the bit goes into
         * a color mask instead of the WHERE clause, and condition is only used when nothing in the
         * group is selected.
         */
        public int colorBit = -1;
        /**
         * Set to "Edition" by addEditionTerms; buildWhereClause sets editionSelected when a
         * checked filter carries it.
         */
        public String kind = "";
    }

    // Groups of filters and toggle buttons.
    static class TermGroup  {
        /**
         * Horizontal row holding the term label and the group's controls; runSearch detaches and
         * re-adds it when the group is reused.
         */
        public LinearLayout layout;
        /**
         * Flipped by tapping the label; wraps the group's conditions in NOT and sends its color
         * bits to the exclude mask instead of the include mask.
         */
        public boolean negated = false;
        /**
         * One entry per control in the row, in the order addCustomTerm's matchers added them.
         */
        public List<TermFilter> filters = new ArrayList<>();
    }

    /**
     * Groups from the last runSearch, keyed by the term with single quotes doubled; only these can
     * be reused, so a term dropped from the text loses its group and control state.
     */
    protected ArrayList<Pair<String, TermGroup>> knownTerms = new ArrayList<>();
    /**
     * Scratch list filled during one runSearch, both by reused groups and by new ones from
     * addCustomTerm, then copied into knownTerms and cleared.
     */
    protected ArrayList<Pair<String, TermGroup>> matchedTerms = new ArrayList<>();
    /**
     * Groups buildWhereClause reads; a new group goes in only when some matcher found it, while a
     * reused group goes in either way.
     */
    protected List<TermGroup> activeGroups = new ArrayList<>();


    /**
     * Builds a dialog tied to a list; the ids and search text go through the arguments Bundle so
     * onCreateView can read them, while the callback is held only in a field.
     */
    public static AdvancedSearchDialog newListDialog(int listId, int listCategory, int listTab, String searchTerm, Runnable dismissCallback) {
        Bundle args = new Bundle();
        AdvancedSearchDialog dialog = new AdvancedSearchDialog();
        args.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTID", listId);
        args.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTTAB", listTab);
        args.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTCAT", listCategory);
        args.putString("quarobex.delverlens.ADVANCEDSEARCHDIALOG_SEARCH", searchTerm);
        dialog.setArguments(args);
        dialog.dismissCallback = dismissCallback;
        return dialog;
    }

    /**
     * Builds a dialog with no list: listId -1 makes selectList hide the header, and the tab key is
     * left out.
     */
    public static AdvancedSearchDialog newSearchDialog(int listCategory, String searchTerm, Runnable dismissCallback) {
        Bundle args = new Bundle();
        AdvancedSearchDialog dialog = new AdvancedSearchDialog();
        args.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTID", -1);
        args.putString("quarobex.delverlens.ADVANCEDSEARCHDIALOG_SEARCH", searchTerm);
        args.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTCAT", listCategory);
        dialog.setArguments(args);
        dialog.dismissCallback = dismissCallback;
        return dialog;
    }

    /**
     * Wraps the framework dialog so the back key acts in three stages: first expand a collapsed
     * app bar, then clear a non-empty search, and only then dismiss.
     */
    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // If FAB is shown:
                if (fabShown) {
                    // Back with the bar collapsed only brings the search controls into view; the
                    // search text and results stay.
                    expandAppBar();
                    fabShown = false;
                }

                // Otherwise, if edit is not empty, then clear up!
                else if (!searchEditText.getText().toString().isEmpty()) {
                    // Clears results, groups and term rows, but knownTerms is left as it is, so
                    // the next runSearch can still reuse those groups with their toggle and
                    // negation state.
                    activeGroups.clear();
                    results.clear();
                    searchEditText.setText("");
                    termsLayout.removeAllViews();
                    resultsAdapter.notifyDataSetChanged();

                    emptyView.setVisibility(View.VISIBLE);
                    termsScroll.setVisibility(View.GONE);
                    negateHint.setVisibility(View.GONE);
                }

                // Otherwise, dismiss time!
                else {
                    // Reached only with the bar expanded and the search text empty.
                    super.onBackPressed();
                }
            }
        };
        return dialog;
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // Must run in onCreate, before onCreateDialog, because onCreateDialog builds the dialog
        // with getTheme(), which returns the theme set here.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {
        // Inflated before the activity check, but a null activity or detached fragment returns
        // null instead of this view.
        View root = inflater.inflate(R.layout.dialog_advanced_search, container, false);

        // Retrieve activity-level variables.
        Activity activity = getActivity();
        // Nothing below can work without an activity: the database helper, the resources and the
        // adapters all need it.
        if (activity == null || !isAdded()) { return null; }

        // Retrieve user interface variables:
        rootLayout = (CoordinatorLayout) root.findViewById(R.id.adSearchRootLayout);
        // Every view below is looked up by id in the inflated layout; a missing id yields null and
        // the later listener setup would throw.
        appBar = (AppBarLayout) root.findViewById(R.id.adSearchAppBarLayout);
        termsLayout = (LinearLayout) root.findViewById(R.id.adSearchCustomLayout);
        resultsList = (RecyclerView) root.findViewById(R.id.adSearchListView);
        actionButton = (FloatingActionButton) root.findViewById(R.id.adSearchAction);
        searchEditText = (AutoCompleteTextView) root.findViewById(R.id.adSearchEditText);
        searchButton = (ImageButton) root.findViewById(R.id.adSearchSearchButton);
        editClearButton = (ImageButton) root.findViewById(R.id.adSearchEditClear);
        colorSpinner = (Spinner) root.findViewById(R.id.adSearchColorSpinner);
        collectionSpinner = (Spinner) root.findViewById(R.id.adSearchCollectionSpinner);
        sortSpinner = (Spinner) root.findViewById(R.id.adSearchSortSpinner);
        sortSwitch = (Switch) root.findViewById(R.id.adSearchSortSwitch);
        negateHint = (TextView) root.findViewById(R.id.adNegateHint);
        termsScroll = (HorizontalScrollView) root.findViewById(R.id.adHorizontalTerms);
        addWhiteButton = (ImageButton) root.findViewById(R.id.adSearchShortW);
        addBlueButton = (ImageButton) root.findViewById(R.id.adSearchShortU);
        addBlackButton = (ImageButton) root.findViewById(R.id.adSearchShortB);
        addRedButton = (ImageButton) root.findViewById(R.id.adSearchShortR);
        addGreenButton = (ImageButton) root.findViewById(R.id.adSearchShortG);
        addTapButton = (ImageButton) root.findViewById(R.id.adSearchShortT);
        addXButton = (ImageButton) root.findViewById(R.id.adSearchShortX);
        addEButton = (ImageButton) root.findViewById(R.id.adSearchShortE);
        addColorlessButton = (ImageButton) root.findViewById(R.id.adSearchShortC);
        addUntapButton = (ImageButton) root.findViewById(R.id.adSearchShortUntap);
        addWhitePhyrexianButton = (ImageButton) root.findViewById(R.id.adSearchShortWP);
        addBluePhyrexianButton = (ImageButton) root.findViewById(R.id.adSearchShortUP);
        addBlackPhyrexianButton = (ImageButton) root.findViewById(R.id.adSearchShortBP);
        addRedPhyrexianButton = (ImageButton) root.findViewById(R.id.adSearchShortRP);
        addGreenPhyrexianButton = (ImageButton) root.findViewById(R.id.adSearchShortGP);
        emptyView = (LinearLayout) root.findViewById(R.id.adSearchEmpty);
        listNameText = (TextView) root.findViewById(R.id.adSearchListName);
        listClearButton = (ImageButton) root.findViewById(R.id.adSearchListClear);
        listLayout = (RelativeLayout) root.findViewById(R.id.adSearchListLayout);
        progressBar = (ProgressBar) root.findViewById(R.id.adSearchProgressBar);
        addWhiteBlueButton = (ImageButton) root.findViewById(R.id.adSearchShortWU);
        addBlueBlackButton = (ImageButton) root.findViewById(R.id.adSearchShortUB);
        addBlackRedButton = (ImageButton) root.findViewById(R.id.adSearchShortBR);
        addRedGreenButton = (ImageButton) root.findViewById(R.id.adSearchShortRG);
        addGreenWhiteButton = (ImageButton) root.findViewById(R.id.adSearchShortGW);
        addWhiteBlackButton = (ImageButton) root.findViewById(R.id.adSearchShortWB);
        addBlueRedButton = (ImageButton) root.findViewById(R.id.adSearchShortUR);
        addBlackGreenButton = (ImageButton) root.findViewById(R.id.adSearchShortBG);
        addRedWhiteButton = (ImageButton) root.findViewById(R.id.adSearchShortRW);
        addGreenBlueButton = (ImageButton) root.findViewById(R.id.adSearchShortGU);

        // Open a database!
        database = DatabaseHelper.getInstance(activity).getReadableDatabase();
        fabShown = false;

        // AppBar listener.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. For example, with a bar height of 200 px, an offset of -120 gives 120
                // > 100, so the floating button shows.
                if (i*-1 > appBar.getHeight()*0.5) {
                    fabShown = true;
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    fabShown = false;
                    actionButton.setVisibility(View.GONE);
                }
            }
        });

        // Determine custom term height.
        Resources resources = activity.getResources();
        DisplayMetrics m = resources.getDisplayMetrics();
        // 5dp converted to pixels; createSpinner, createLabel and createToggle use it as side
        // padding and addCustomTerm uses it for the row margins.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, m);
        termHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, m);

        // Get dimension sizes.
        bodyTextSize = resources.getDimensionPixelSize(R.dimen.body);
        headerTextSize = resources.getDimensionPixelSize(R.dimen.h3);

        // Retrieve arguments or restore saved instance state.
        String searchTerm = "";
        // Saved state is preferred over the arguments, so after recreation the search text is
        // whatever the field held when saved, not the original term.
        if (save != null) {
            listId = save.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTID");
            listTab = save.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTTAB");
            listCategory = save.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTCAT");
            searchTerm = save.getString("quarobex.delverlens.ADVANCEDSEARCHDIALOG_SEARCH");
        } else {
            // Assumes arguments were set by newListDialog or newSearchDialog; a dialog built any
            // other way has no Bundle here.
            Bundle args = getArguments();
            listId = args.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTID");
            listTab = args.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTTAB");
            listCategory = args.getInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTCAT");
            searchTerm = args.getString("quarobex.delverlens.ADVANCEDSEARCHDIALOG_SEARCH");
        }

        // Set listeners.
        setupListeners(activity);

        // Set up select result update and adapter.
        setupResults(activity);

        // Expand app bar.
        expandAppBar();

        // Select previous list.
        selectList(listId);

        // If a term was supplied, display it.
        if (searchTerm != null && !searchTerm.isEmpty()) {
            // Listeners, the results adapter and the list header are already set up, so setting
            // the text and running the search right away can show the clear button and post
            // results into the adapter.
            searchEditText.setText(searchTerm);
            runSearch();
        }

        // All good.
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        // The keys onCreateView restores from.
        save.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTID", listId);
        // Toggle, spinner and negation states are not saved; after recreation runSearch rebuilds
        // the groups from the text with fresh controls.
        save.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTTAB", listTab);
        save.putInt("quarobex.delverlens.ADVANCEDSEARCHDIALOG_LISTCAT", listCategory);
        // searchEditText is null if the view was never created, for example when onCreateView
        // returned early, so an empty string is saved instead.
        save.putString("quarobex.delverlens.ADVANCEDSEARCHDIALOG_SEARCH", searchEditText == null ? "" : searchEditText.getText().toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, whether from back or from the host.
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    // Helper for search. query db for cards.
    protected void queryCards(String terms, String order, boolean inCollection, List<CardListActions> holder) {
        // Both query shapes share their first twelve columns, so readCards reads columns 0 to 11
        // the same way; the collection shape adds columns 12 to 18 for quantity, foil, list name,
        // entry id, price, condition and language.
        String query = "";
        if (inCollection) {
            // One row per collection entry, grouped by cards._id, limited to lists whose category
            // is 1. The foil column is true when either the entry or the printing is marked foil.
            // terms must start with " AND " or be empty, as buildWhereClause returns.
            query = "SELECT DISTINCT data_cards._id,data_names.name,data_names.mana,data_names.type,data_cards.rarity,data_editions.tl_abb,data_editions.name,data_names.rules,data_names.power,data_names.toughness,data_names.type_code,data_names.loyalty,cards.quantity,cards.foil OR data_cards.foil,lists.name,cards._id,cards.price,cards.condition,cards.language FROM data_cards JOIN data_names ON data_names._id = data_cards.name LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_editions ON data_editions._id = data_cards.edition JOIN cards ON cards.card = data_cards._id JOIN lists ON lists._id = cards.list WHERE 1=1 AND lists.category = 1 "+terms+" GROUP BY cards._id ORDER BY "+order;
        } else {
            // One row per card name, grouped by data_cards.name, skipping printings flagged
            // digital or promo. The last column is the lowest positive price, with 99999 standing
            // in for none; readCards does not read it.
            query = "SELECT DISTINCT data_cards._id,data_names.name,data_names.mana,data_names.type,data_cards.rarity,data_editions.tl_abb,data_editions.name,data_names.rules,data_names.power,data_names.toughness,data_names.type_code,data_names.loyalty,MIN((CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)) FROM data_cards JOIN data_names ON data_names._id = data_cards.name JOIN data_editions ON data_editions._id = data_cards.edition LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE (data_cards.digital = 0 and data_cards.promo = 0) "+terms+" GROUP BY data_cards.name ORDER BY "+order;
        }
        // Runs on the SearchTask's background thread; readCards closes the cursor and appends to
        // holder, so calling this twice fills one list in order.
        Cursor result = database.rawQuery(query, null);
        readCards(result, inCollection, holder);
    }

    // Helper to expand app bar.
    public void expandAppBar() {
        appBar.setExpanded(true);
    }

    // Helper to change selected list.
    public void selectList(int id) {
        // An id with no row, such as -1 from the clear button, takes the else branch and hides the
        // header.
        String query = "SELECT name FROM lists WHERE _id = " + id;
        Cursor result = database.rawQuery(query, null);
        // listId is only changed to id after the row is found, so updateListHeader sees the new id
        // and name together.
        if (result.getCount() > 0) {
            result.moveToFirst();
            listName = result.getString(0);
            listId = id;
            updateListHeader();
            listLayout.setVisibility(View.VISIBLE);
        } else {
            // Resets listName to empty so the header never shows the previous list's name.
            listLayout.setVisibility(View.GONE);
            listId = -1;
            listName = "";
        }
        result.close();
    }

    // Helper to add listeners once:
    protected void setupListeners(final Activity activity) {
        // Color filter.
        String[] colorFilters = {"Castable with", "Match color"};
        // Adapter positions match the colorMode values in SearchTask: 0 for "Castable with" and 1
        // for "Match color". ArrayAdapter item ids equal positions, so getSelectedItemId gives the
        // same number.
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_adsearch_custom, colorFilters);
        colorSpinner.setAdapter(colorAdapter);
        // A spinner reports a selection when it is first laid out with its adapter; the firstTime
        // flag swallows that first call so building the dialog does not start a search.
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstTime = true;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    startSearch(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Collection filter.
        String[] collectionFilters = {"Any card", "Collection only", "Collection + any card"};
        // Positions map to collectionMode: 0 searches the catalog only, 1 the collection only, and
        // 2 the collection first and then the catalog appended after it.
        ArrayAdapter<String> collAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_adsearch_custom, collectionFilters);
        collectionSpinner.setAdapter(collAdapter);
        collectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstTime = true;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    startSearch(true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sort spinner.
        String[] sortFilters = {"Default sorting", "Sort by name", "Sort by edition", "Sort by type", "Sort by color", "Sort by cost", "Sort by rarity", "Sort by collector's number", "Sort by power", "Sort by toughness", "Sort by price"};
        // Positions 1 to 9 choose the ORDER BY in doInBackground; position 0 and position 10,
        // "Sort by price", both fall to the default price ordering.
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_adsearch_custom, sortFilters);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean firstTime = true;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (firstTime) {
                    firstTime = false;
                } else {
                    // Sorting changes do not show the "Found N cards" toast, unlike filter
                    // changes, since the count does not change.
                    startSearch(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sort switch.
        // Unlike the spinners, a switch reports no change when it is laid out, so every change is
        // the user's and searches again.
        sortSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startSearch(false);
            }
        });

        // Search edit editor action.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        searchEditText.addTextChangedListener(new TextWatcher() {
            final Handler handler = new Handler();

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Button that turns FAB visible.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button only appears while the bar is collapsed, and tapping it
                // brings the search field back.
                expandAppBar();
            }
        });

        // Run search button:
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-parses the whole text, so terms typed since the last run become groups.
                runSearch();
            }
        });

        // Clear search button:
        editClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text only; the groups and results of the last run stay until
                // runSearch or back is used.
                searchEditText.setText("");
            }
        });

        // Append white button.
        addWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each symbol button follows this same pattern: append the symbol with no space,
                // so repeated taps such as white then blue give "{W}{U}", one term that
                // addManaSymbolTerms compares against whole mana costs.
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{W}");
                } else {
                    query += "{W}";
                    // Appending never adds spaces, so this only collapses double spaces already in
                    // the text, for example "goblin  " plus "{W}" becomes "goblin {W}".
                    searchEditText.setText(query.replace("  ", " "));
                }
                // Moves the cursor to the end so further typing continues after the symbol.
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append blue button.
        addBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{U}");
                } else {
                    query += "{U}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append black button.
        addBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{B}");
                } else {
                    query += "{B}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append red button.
        addRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{R}");
                } else {
                    query += "{R}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append green button.
        addGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{G}");
                } else {
                    query += "{G}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append tap button.
        addTapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{T}");
                } else {
                    query += "{T}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append X button.
        addXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{X}");
                } else {
                    query += "{X}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append E button.
        addEButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{E}");
                } else {
                    query += "{E}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append Colorless button.
        addColorlessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{C}");
                } else {
                    query += "{C}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append untap button.
        addUntapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{Untap}");
                } else {
                    query += "{Untap}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append white phyrexian button.
        addWhitePhyrexianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{W/P}");
                } else {
                    query += "{W/P}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append blue phyrexian button.
        addBluePhyrexianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{U/P}");
                } else {
                    query += "{U/P}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append black phyrexian button.
        addBlackPhyrexianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{B/P}");
                } else {
                    query += "{B/P}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append red phyrexian button.
        addRedPhyrexianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{R/P}");
                } else {
                    query += "{R/P}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append green phyrexian button.
        addGreenPhyrexianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{G/P}");
                } else {
                    query += "{G/P}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append white blue button.
        addWhiteBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{W/U}");
                } else {
                    query += "{W/U}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append blue black button.
        addBlueBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{U/B}");
                } else {
                    query += "{U/B}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append black red button.
        addBlackRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{B/R}");
                } else {
                    query += "{B/R}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append red green button.
        addRedGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{R/G}");
                } else {
                    query += "{R/G}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append green white button.
        addGreenWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{G/W}");
                } else {
                    query += "{G/W}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append white black button.
        addWhiteBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{W/B}");
                } else {
                    query += "{W/B}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append blue red button.
        addBlueRedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{U/R}");
                } else {
                    query += "{U/R}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append black green button.
        addBlackGreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{B/G}");
                } else {
                    query += "{B/G}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append red white button.
        addRedWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{R/W}");
                } else {
                    query += "{R/W}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Append green blue button.
        addGreenBlueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = searchEditText.getText().toString();
                if (query.isEmpty()) {
                    searchEditText.setText("{G/U}");
                } else {
                    query += "{G/U}";
                    searchEditText.setText(query.replace("  ", " "));
                }
                searchEditText.setSelection(searchEditText.getText().length());
            }
        });

        // Make list name header clickable:
        listNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the capture screen on the current list without starting capture; listId is
                // -1 if the header was cleared.
                Intent intent = new Intent(activity, ActivityCapture.class);
                intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", listId);
                intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", false);
                intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", listCategory);
                startActivityForResult(intent, 1);
            }
        });

        // Make list clear button clickable:
        listClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the selection through selectList, which hides the header and sets listId
                // to -1.
                selectList(-1);
            }
        });

        // Make edit text changeable.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps the clear button visible only while there is text, including text set in code
            // by the symbol buttons and onCreateView.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Show/hide clear button based on search text current length.
                editClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // Helper to define lists.
    protected void setupResults(final Activity activity) {
        // Result list view.
        resultsAdapter = new CardListAdapter(activity, this, this.results);
        // The adapter holds this dialog's results list itself, so SearchTask must refill that same
        // list instead of replacing it for notifyDataSetChanged to show new rows.
        resultsList.setAdapter(resultsAdapter);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int maxWidthDp = 640;
        // Each column is at most 640dp wide. For example, at density 2.0 this is 1280 px.
        int maxWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidthDp, displayMetrics));
        int totalWidth = displayMetrics.widthPixels; // In pixels.
        // Ceiling division: a 2600 px wide screen gives (2600 + 1279) / 1280 = 3 columns, and a
        // 1080 px screen gives 1.
        int columnCount = (totalWidth + maxWidth - 1) / maxWidth; // Rounded up.
        columnCount = columnCount < 1 ? 1 : columnCount; // At least one column.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        resultsList.setLayoutManager(layoutManager);
    }

    // Helper to update list name header.
    public void updateListHeader() {
        // Reads the total quantity for the list so the header shows how many cards it holds.
        if (listId != -1) {
            // Get the total of cards in list.
            String query = "SELECT sum(quantity) FROM cards WHERE list = " + listId;
            Cursor count = database.rawQuery(query, null);
            count.moveToFirst();
            int cardCount = count.getInt(0);
            count.close();

            // Update text.
            if (cardCount == 0) {
                // A zero total gives the short text; otherwise a list named "Trades" holding 12
                // cards reads Adding cards to "Trades" (Total cards: 12).
                listNameText.setText(String.format("Adding cards to \"%s\"", listName));
            } else {
                listNameText.setText(String.format("Adding cards to \"%s\" (Total cards: %d)", listName, cardCount));
            }
            count.close();
        } else {
            listNameText.setText("");
        }
    }

    // AsyncTask that performs the search.
    SearchTask searchTask;

    // Kicks off a search task.
    public void startSearch(boolean showToast) {
        // Small check.
        if (getActivity() == null || !isAdded())  { return; }

        // Retrieve common clause.
        String terms = buildWhereClause();
        // buildWhereClause must run first because it also resets and fills the two color masks;
        // with no clause and both masks at -1 the old results stay on screen.
        if (terms.isEmpty() && includeColorMask == -1 && excludeColorMask == -1) {
            return; // Nothing to search for.
        }

        // Avoid repeats.
        if (searchTask != null) {
            // cancel(false) does not interrupt a running query; the older task only checks
            // isCancelled once before querying, and a cancelled task's results are never shown.
            searchTask.cancel(false);
        }
        // The clause and masks are copied into params here so later UI changes cannot alter what
        // this task searches.
        SearchParams params = new SearchParams();
        params.whereClause = terms;
        params.includeColors = includeColorMask;
        params.excludeColors = excludeColorMask;
        params.showFoundToast = showToast;

        searchTask = new SearchTask();
        // onPreExecute runs on this calling thread before the task goes to the shared executor.
        searchTask.executeOnExecutor(LensUtils.executor, params);
    }

    // Data needed to start a new search.
    class SearchParams {
        /**
         * Built by buildWhereClause: either empty or a fragment starting with " AND ".
         */
        public String whereClause;
        public int includeColors;
        public int excludeColors;
        public boolean showFoundToast;
    }

    // Background task that does the database querying and hands over the filled up card list to the UI thread.
    class SearchTask extends AsyncTask<SearchParams, Integer, Void>  {
        /**
         * Private to the task and filled off the UI thread; it only reaches the adapter's list in
         * onPostExecute's posted runnable.
         */
        List<CardListActions> results;
        boolean sortDescending;
        int sortMode;
        int collectionMode;
        int colorMode;
        boolean showFoundToast;

        public SearchTask() {
            results = new ArrayList<CardListActions>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner and switch state is read here, on the UI thread, so doInBackground never
            // touches views.
            colorMode = (int) colorSpinner.getSelectedItemId();
            sortMode = (int) sortSpinner.getSelectedItemId();
            collectionMode = (int) collectionSpinner.getSelectedItemId();
            sortDescending = sortSwitch.isChecked();
            // Hidden again by onPostExecute or onCancelled.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(SearchParams... searchParams) {
            // Only the first SearchParams is used; startSearch always passes exactly one.
            showFoundToast = searchParams[0].showFoundToast;
            String terms = searchParams[0].whereClause;
            int colorCastable = searchParams[0].includeColors;
            int colorExcluded = searchParams[0].excludeColors;

            // Stops if the fragment was detached while the task waited on the executor.
            Context context = getContext();
            if (context == null || !isAdded()) {
                return null;
            }
            // Called with the database and context before any clause is built or queried.
            PriceManager.updatePrices(database, context, true);

            String color = "";
            // A mask of -1 means no checked color toggle; any other value is a sum of color bits
            // from addColorTerms (white 1, blue 2, black 4, red 8, green 16, colorless 32).
            if (colorCastable >= 0) {
                if (colorMode == 0) {
                    // "Castable with" keeps cards whose colors lie within the mask. With mask 3
                    // (white + blue), color 2 gives 2 & ~3 = 0 and is kept, while color 6 gives 4
                    // and is dropped. Rows with type_code 9 or 10 are dropped whenever a color
                    // clause is added.
                    color = " AND (data_names.color & ~"+colorCastable+") = 0 AND (data_names.type_code <> 9 AND data_names.type_code <> 10)";
                } else if (colorMode == 1) {
                    // "Match color" keeps only an exact color value, so mask 3 keeps cards whose
                    // color is exactly 3.
                    color = " AND (data_names.color = "+colorCastable+") AND (data_names.type_code <> 9 AND data_names.type_code <> 10)";
                }
            }

            // Drops cards sharing any excluded bit: with mask 4, color 6 gives 6 & 4 = 4 and is
            // dropped. In "Match color" mode excluded colors add nothing.
            if (colorExcluded >= 0 && colorMode == 0) {
                color += " AND (data_names.color & "+colorExcluded+") = 0 AND (data_names.type_code <> 9 AND data_names.type_code <> 10)";
            }
            // Default and "Sort by price": foil printings sort by foil price, others by positive
            // price, with non-positive prices mapped to 99999 so they come last when ascending.
            // The single %s is filled with ASC or DESC, so only the first key follows the switch.
            String order = "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END) END) %s, data_names.name, data_editions.name";
            switch (sortMode) {
                case 1: { // NAME!
                    // Name first, then edition name and price as tie-breakers.
                    order = "data_names.name %s, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 2: { // EDITION!
                    // The nested CASE ranks color values: 1, 2, 4, 8 and 16 become 0 to 4, color 0
                    // becomes 5, 32 becomes 6, 64 becomes 8, and any other value, such as 3,
                    // becomes 7. Cases 2 to 5 share this ranking as a key.
                    order = "data_editions.name %s, "+
                            "(CASE WHEN data_names.color = 1 THEN 0 ELSE (CASE WHEN data_names.color = 2 THEN 1 ELSE (CASE WHEN data_names.color = 4 THEN 2 ELSE (CASE WHEN data_names.color = 8 THEN 3 ELSE (CASE WHEN data_names.color = 16 THEN 4 ELSE(CASE WHEN data_names.color = 0 THEN 5 ELSE(CASE WHEN data_names.color = 32 THEN 6 ELSE(CASE WHEN data_names.color = 64 THEN 8 ELSE 7 END) END) END) END) END) END) END) END)"+
                            ", data_names.type_code, data_names.cmana, data_names.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 3: { // TYPE!
                    order = "data_names.type_code %s, "+
                            "(CASE WHEN data_names.color = 1 THEN 0 ELSE (CASE WHEN data_names.color = 2 THEN 1 ELSE (CASE WHEN data_names.color = 4 THEN 2 ELSE (CASE WHEN data_names.color = 8 THEN 3 ELSE (CASE WHEN data_names.color = 16 THEN 4 ELSE(CASE WHEN data_names.color = 0 THEN 5 ELSE(CASE WHEN data_names.color = 32 THEN 6 ELSE(CASE WHEN data_names.color = 64 THEN 8 ELSE 7 END) END) END) END) END) END) END) END)"+
                            ", data_names.cmana, data_names.name, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 4: { // COLOR!
                    // Color rank is the first key here, so only it follows the direction switch;
                    // type, mana value, name, edition and price stay ascending.
                    order = "(CASE WHEN data_names.color = 1 THEN 0 ELSE (CASE WHEN data_names.color = 2 THEN 1 ELSE (CASE WHEN data_names.color = 4 THEN 2 ELSE (CASE WHEN data_names.color = 8 THEN 3 ELSE (CASE WHEN data_names.color = 16 THEN 4 ELSE(CASE WHEN data_names.color = 0 THEN 5 ELSE(CASE WHEN data_names.color = 32 THEN 6 ELSE(CASE WHEN data_names.color = 64 THEN 8 ELSE 7 END) END) END) END) END) END) END) END)"+
                            " %s, data_names.type_code, data_names.cmana, data_names.name, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 5: { // CMC!
                    order = "data_names.cmana %s, "+
                            "(CASE WHEN data_names.color = 1 THEN 0 ELSE (CASE WHEN data_names.color = 2 THEN 1 ELSE (CASE WHEN data_names.color = 4 THEN 2 ELSE (CASE WHEN data_names.color = 8 THEN 3 ELSE (CASE WHEN data_names.color = 16 THEN 4 ELSE(CASE WHEN data_names.color = 0 THEN 5 ELSE(CASE WHEN data_names.color = 32 THEN 6 ELSE(CASE WHEN data_names.color = 64 THEN 8 ELSE 7 END) END) END) END) END) END) END) END)"+
                            ", data_names.type_code, data_names.name, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 6: { // RARITY!
                    // Ranks rarity codes S, M, R, U, C as 0 to 4 and anything else, such as L, as
                    // 5.
                    order = "(CASE WHEN data_cards.rarity = 'S' THEN 0 ELSE (CASE WHEN data_cards.rarity = 'M' THEN 1 ELSE (CASE WHEN data_cards.rarity = 'R' THEN 2 ELSE (CASE WHEN data_cards.rarity = 'U' THEN 3 ELSE (CASE WHEN data_cards.rarity = 'C' THEN 4 ELSE 5 END) END) END) END) END) %s, data_names.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 7: { // Collector's Number
                    // Edition name comes before the number and is not affected by the direction
                    // switch, so descending reverses numbers within each edition only.
                    order = "data_editions.name, ifnull(cast(number as integer), cast(substr(number, 0, length(number)) as integer)) %s, data_cards.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 8: { // POWER!
                    order = "data_names.power %s, data_cards.name, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } case 9: { // TOUGHNESS!
                    order = "data_names.toughness %s, data_names.name, data_editions.name, (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                    break;
                } default: break;
            }
            // Fills the one %s of whichever order was chosen.
            order = String.format(order, sortDescending ? "DESC" : "ASC");

            // Last cancellation check before the queries run.
            if (isCancelled()) return null;
            // An empty clause with no color clause stops here with an empty list, for example when
            // only negated colors are set in "Match color" mode, so onPostExecute shows the empty
            // view.
            if (terms.isEmpty() && color.isEmpty()) {
                return null; // Sorry, too broad.
            } else {
                terms += color;
            }

            // Query cards.
            if (collectionMode == 1) {
                // Mode 2 runs the collection query first, so collection entries come before
                // catalog rows, and a card can appear in both parts.
                queryCards(terms, order, true, results); // Collection only.
            } else if (collectionMode == 2) {
                queryCards(terms, order, true, results); // Collection.
                queryCards(terms, order, false, results); // All cards.
            } else if (collectionMode == 0) {
                queryCards(terms, order, false, results); // All cards.
            }

            return null;
        }

        // Kicked out into UI thread.
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hidden before the cancellation check so a finished task never leaves the spinner
            // showing.
            progressBar.setVisibility(View.GONE);
            if (this.isCancelled()) return;

            // Posting to the list view applies the swap at the list's next UI pass; the adapter's
            // list is cleared and refilled, not replaced, because the adapter holds that same
            // list.
            resultsList.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog's own results list, shared with resultsAdapter, not the task's
                    // list of the same name.
                    AdvancedSearchDialog.this.results.clear();
                    AdvancedSearchDialog.this.results.addAll(SearchTask.this.results);
                    resultsAdapter.notifyDataSetChanged();
                    if (showFoundToast) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && isAdded()) {
                            Toast.makeText(activity, "Found " + AdvancedSearchDialog.this.results.size() + " cards.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The empty view reflects the final list, so a search with no matches shows
                    // it.
                    emptyView.setVisibility(AdvancedSearchDialog.this.results.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only hides the progress bar; the previous results stay on screen.
            progressBar.setVisibility(View.GONE);
        }
    }

    // Builds a WHERE clause from the active term groups
    // and collects the included and excluded color masks.
    protected String buildWhereClause() {
        // The editionSelected flag and both masks are reset on each call, so they always describe
        // the current activeGroups only.
        String where = "";
        editionSelected = false;
        includeColorMask = -1;
        excludeColorMask = -1;
        for (TermGroup group : activeGroups) {
            // Go through every term.
            String filters = "";
            // Sum of this group's checked color bits, or -1 when none is checked; a sum avoids
            // needing a separate "found" flag.
            int groupColorFilter = -1;
            for (TermFilter filter : group.filters) {
                // A checked color toggle adds its bit to the mask instead of its condition; an
                // unchecked one falls to the else branch, where an unchecked toggle adds nothing.
                if (filter.colorBit >= 0 && ((ToggleButton)filter.control).isChecked()) {
                    if (groupColorFilter == -1)
                        groupColorFilter = filter.colorBit;
                    else
                        groupColorFilter += filter.colorBit;
                } else {
                    if (filter.control instanceof ToggleButton) {
                        if (((ToggleButton)filter.control).isChecked()) {
                            // Join conditions with OR.
                            if (filters.length() == 0) {
                                // Conditions are joined as "(c1" then ") OR (c2", leaving the
                                // final parenthesis to be closed after the loop, so two checked
                                // toggles give "(c1) OR (c2)".
                                filters = "(" + filter.condition;
                            } else {
                                filters += ") OR (" + filter.condition;
                            }

                            // Remember that an edition was picked.
                            if (filter.kind.equals("Edition")) editionSelected = true;
                        }
                    } else if (filter.control instanceof Spinner) {
                        Spinner spinner = (Spinner) filter.control;
                        // Position 0 is the "Power?"-style placeholder, so a spinner counts as
                        // selected only from position 1 on.
                        if (spinner.getSelectedItemPosition() > 0) {
                            // Join conditions with OR.
                            if (filters.length() == 0) {
                                filters = "(" + filter.condition;
                            } else {
                                filters += ") OR (" + filter.condition;
                            }
                        }
                    }
                }
            }

            // If nothing in the group is selected, use all of its filters.
            if (filters.length() == 0 && groupColorFilter == -1) {
                // With nothing selected, every condition in the group is ORed, including spinners'
                // default equality tests and a color filter's bit test. A price filter's "1=0"
                // adds nothing, so term "3" matches mana value 3 or power 3 and so on. Groups with
                // no filters add nothing.
                for (TermFilter filter : group.filters) {
                    // Join conditions with OR.
                    if (filters.length() == 0) {
                        filters = "(" + filter.condition;
                    } else {
                        filters += ") OR (" + filter.condition;
                    }
                }
            }

            // Add filters:
            if (filters.length() > 0) {
                // Closes the last opened parenthesis. Example: group A with nothing selected gives
                // "(c1) OR (c2)", and a negated group B with c3 checked gives "NOT ((c3))". Groups
                // are then ANDed into " AND ((c1) OR (c2)) AND (NOT ((c3)))".
                filters += ")";

                // Take care of negation:
                if (group.negated) {
                    // Negation covers the whole ORed group; its color bits are sent to the exclude
                    // mask below instead.
                    filters = "NOT (" + filters + ")";
                }

                // Join groups with AND.
                if (where.length() == 0) {
                    where = "(" + filters;
                } else {
                    where += ") AND (" + filters;
                }
            }

            // Add color filter.
            if (groupColorFilter != -1) {
                // Masks from several groups are added together: a white group (1) and a blue group
                // (2) give includeColorMask 3.
                if (group.negated) {
                    if (excludeColorMask == -1)
                        excludeColorMask = groupColorFilter;
                    else
                        excludeColorMask += groupColorFilter;
                } else {
                    if (includeColorMask == -1)
                        includeColorMask = groupColorFilter;
                    else
                        includeColorMask += groupColorFilter;
                }
            }
        }

        // Close up parentheses and encapsulate with AND.
        if (where.length() > 0) where = " AND " + where + ")";

        // Empty when no group contributed a condition; queryCards places the result right after
        // its fixed WHERE terms, which is why it starts with " AND ".
        return where;
    }

    // Reads a query result and adds results to a give list.
    protected void readCards(Cursor result, boolean advanced, List<CardListActions> holder) {
        // Read cards now.
        Activity activity = getActivity();
        // Called from the background thread; a detached fragment stops early, but the cursor is
        // still closed so it is not leaked.
        if (activity == null || !isAdded()) {
            result.close();
            return;
        }

        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        result.moveToFirst();
        while (!result.isAfterLast()) {
            CardListActions ai = new CardListActions();
            ai.variantId = result.getInt(0);
            ai.name = result.getString(1);
            ai.manaCost = result.getString(2);
            ai.type = result.getString(3);
            ai.rarity = result.getString(4);
            // Rows with type_code 1 show power/toughness such as "2/3", rows with type_code 2 show
            // loyalty from column 11, and any other code leaves stats unset.
            if (result.getInt(10) == 1) ai.stats = result.getString(8) + "/" + result.getString(9);
            else if (result.getInt(10) == 2) ai.stats = result.getString(11);
            // Edition name plus rarity code, for example "Some Edition (R)".
            ai.description = result.getString(6) + " (" + result.getString(4) + ")";
            ai.rulesText = result.getString(7);
            ai.extraText = "";
            if (advanced) {
                // Only collection rows have columns 12 to 18. Quantity 2, list "Binder", foil,
                // condition "NM" and language "EN" give 2x "Binder" (foil) NM - EN; an empty
                // condition drops the " - ".
                ai.collectionText = result.getString(12) + "x \"" + result.getString(14);
                ai.collectionText += result.getInt(13) == 1 ? "\" (foil)" : "\"";
                ai.collectionText += " " + result.getString(17); // Condition
                // Column 17 is read again here to decide whether to add the separator before the
                // language.
                ai.collectionText += (result.getString(17).isEmpty() ? "" : " - ") + result.getString(18); // Language
                ai.cardId = result.getInt(15);
                ai.inCollection = true;
                ai.foil = result.getInt(13) == 1;
                ai.price = result.getFloat(16);
            } else {
                ai.collectionText = "";
                // Catalog rows have no collection entry, so the data card id stands in as cardId.
                ai.cardId = result.getInt(0);
                ai.inCollection = false;
                ai.price = 0.0f;
            }

            // Find the edition icon resource.
            String resourceName = "edition_" + result.getString(5);
            // The cache is static, so icon lookups are shared by every dialog instance for the
            // life of the process.
            if (editionIconCache.containsKey(resourceName)) {
                ai.editionIcon = editionIconCache.get(resourceName);
            } else {
                // Looks up a drawable named "edition_" plus the lowercased edition abbreviation in
                // this app's package; 0 means no such drawable.
                int resID = activity.getResources().getIdentifier(resourceName.toLowerCase() , "drawable", activity.getPackageName());
                if (resID == 0) {
                    // Second try drops the abbreviation's first character, so an abbreviation
                    // "P10" tries "edition_p10" and then "edition_10".
                    resourceName = "edition_" + result.getString(5).substring(1);
                    resID = activity.getResources().getIdentifier(resourceName.toLowerCase() , "drawable", activity.getPackageName());
                }
                if (resID == 0) {
                    // If both names fail the row still gets an icon.
                    resID = R.drawable.set_fallback; // Fallback edition icon.
                }
                ai.editionIcon = resID;
                // Stored under the name of the last lookup tried, so after a second try the key is
                // the shortened name.
                editionIconCache.put(resourceName, ai.editionIcon);
            }

            // All good.
            holder.add(ai);
            result.moveToNext();
        }
        result.close();
    }

    // Done for efficiency for repeated usage.
    protected Spinner createSpinner(Activity activity, LinearLayout.LayoutParams params, String[] items) {
        // Every term spinner gets the same height, padding, colors and dropdown layout as the
        // filter spinners in the layout.
        Spinner spinner = new Spinner(activity);
        spinner.setLayoutParams(params);
        spinner.setPadding(margin, 0, margin, 0);

        // Spinner items:
        ArrayAdapter<String> poweranddstions = new ArrayAdapter<String>(activity, R.layout.dropdown_adsearch_custom, items);
        spinner.setBackgroundResource(R.color.colorPrimary);
        spinner.setPopupBackgroundResource(R.color.colorPrimary);
        // Items become the adapter's positions 0 to n-1, which the add*Terms listeners read as ids
        // to choose the comparison.
        spinner.setAdapter(poweranddstions);

        return spinner;
    }

    // Done for efficiency for repeated usage.
    protected TextView createLabel(Activity activity, LinearLayout.LayoutParams params, String value) {
        TextView label = new TextView(activity);
        label.setLayoutParams(params);
        // headerTextSize is in pixels, so the unit is PX, and the size does not depend on the
        // user's font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
        label.setText(value);
        label.setTypeface(label.getTypeface(), Typeface.ITALIC);
        label.setTextColor(Color.rgb(255, 255, 255));
        label.setPadding(margin, 0, margin, 0);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    // Done for efficiency for repeated usage.
    protected ToggleButton createToggle(Activity activity, LinearLayout.LayoutParams params, String value) {
        ToggleButton toggle = new ToggleButton(activity);
        toggle.setLayoutParams(params);
        toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        toggle.setPadding(margin, 0, margin, 0);
        toggle.setText(value);
        // On and off texts are the same so a toggle's label does not change when pressed; the
        // checked state shows only through the background.
        toggle.setTextOn(value);
        toggle.setTextOff(value);
        toggle.setTransformationMethod(null); // Keep the original letter case.
        toggle.setBackgroundResource(R.drawable.toggle_background);
        toggle.setTextColor(Color.rgb(255, 255, 255));
        return toggle;
    }

    // Toggled term, search!
    private void onTermToggled(CompoundButton compoundButton, boolean b) {
        // Shared by artist toggles; like every term toggle it shows the found-count toast.
        startSearch(true);
    }

    // Negates a term group.
    private void toggleNegation(TermGroup group, TextView labelText, String labelString, View view) {
        // The flag lives in the group, so it survives reuse of the group by a later runSearch with
        // the same term.
        group.negated = !group.negated;
        if (group.negated) {
            labelText.setText("(not) " + labelString);
        } else {
            labelText.setText(labelString);
        }

        // Search.
        startSearch(true);
    }

    // Trigger search from IME.
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, including pressing Enter, runs the search, and returning true marks
        // the action as handled.
        runSearch();
        return true;
    }

    /**
     * Maps drawable names to resource ids; see readCards.
     */
    private static HashMap<String, Integer> editionIconCache = new HashMap<>();

    // Splits the search text into terms, reuses known term groups or builds new ones, then searches.
    protected void runSearch() {
        // activeGroups and the term rows are rebuilt from scratch each run, while the groups
        // themselves may come back from knownTerms.
        activeGroups.clear();
        termsLayout.removeAllViews();
        // The raw text, before quotes are removed or spaces split.
        String customTerms = searchEditText.getText().toString();
        if (!customTerms.isEmpty()) {
            negateHint.setVisibility(View.VISIBLE);
            termsScroll.setVisibility(View.VISIBLE);
            // Split on spaces outside of double quotes.
            String otherPart[] = customTerms.split(" (?=([^\"]|\"[^\"]*\")*$)");
            // The split keeps quoted phrases whole, so goblin "reserved list" gives goblin and
            // "reserved list", and the second matches addReservedListTerms once its quotes are
            // removed. Repeated spaces give empty terms, which are skipped below.
            for (String rawTerm : otherPart) {
                // Quotes are removed after the split, so they only group words and never reach the
                // SQL.
                String term = rawTerm.replace("\"", "").trim();
                int ix = 0;
                // Linear scan over last run's groups; break leaves ix below the size, which is how
                // the check after the loop knows a group was reused.
                while (ix < knownTerms.size()) {
                    // Check if group in bank.
                    Pair<String, TermGroup> group = knownTerms.get(ix);
                    // A known group is reused at most once per search. If the same term appears
                    // twice, the second copy finds its group already in matchedTerms, runs the
                    // loop to the end and gets a new group of its own. Reused groups keep their
                    // toggle, spinner and negation state. Groups are keyed by the quote-escaped
                    // text built in addCustomTerm, so the term is escaped the same way before it
                    // is compared.
                    if (group.first.equals(term.replace("'", "''")) && !matchedTerms.contains(group)) {
                        // Remember that the group was encountered in this search:
                        matchedTerms.add(group);

                        // Add group to active filters.
                        activeGroups.add(group.second);

                        // Also add layout to final layout.
                        if (group.second.layout.getParent() != null) ((ViewGroup) group.second.layout.getParent()).removeView(group.second.layout);
                        // A reused group's row may still be attached to termsLayout, which was
                        // just cleared, or elsewhere, so it is detached first to avoid adding a
                        // view that already has a parent.
                        termsLayout.addView(group.second.layout);
                        break;
                    }
                    ix++;
                }
                // Reached only when no unused known group matched; empty terms produce no row.
                if (ix == knownTerms.size() && !term.isEmpty()) {
                    // Build a new group for this term.
                    addCustomTerm(term);
                }
            }
        } else {
            // Hide the terms area.
            negateHint.setVisibility(View.GONE);
            // Runs for empty text; knownTerms still becomes empty below, so all groups are
            // dropped.
            termsScroll.setVisibility(View.GONE);
        }

        // Save for next time. Clear matched terms.
        knownTerms = new ArrayList<>(matchedTerms);
        // Groups not matched in this run are forgotten here, so their control state is lost.
        matchedTerms.clear();

        // Perform the search!
        startSearch(true);
    }

    /**
     * Set by buildWhereClause when a checked filter has kind "Edition", and reset on each call.
     */
    boolean editionSelected;

    // Builds a term group with every filter that matches the term.
    public void addCustomTerm(String term) {
        // runSearch can reach here after detachment, and the views below need an activity.
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) { return; }

        TermGroup group = new TermGroup();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, termHeight);
        // Each control sits in its own margin box, one margin apart horizontally and one margin
        // above the row's bottom.
        params.setMargins(margin, 0, margin, margin);

        // Escape quotes for the SQL below.
        String value = term.replace("'", "''");
        // The label shows the escaped text, so a term with an apostrophe shows the doubled quote.
        TextView label = createLabel(activity, params, value);
        // Tapping the label toggles negation and searches again; the label and group captured here
        // belong to this row only.
        label.setOnClickListener(view -> toggleNegation(group, label, value, view));
        layout.addView(label);

        // The non-short-circuit | runs every matcher, so one term can add controls of several
        // kinds, in this order, after the label. For example "3" adds price, mana value, power,
        // toughness and loyalty spinners, and may also match mana symbols, names or rules.
        boolean found = addReservedListTerms(value, layout, group, activity, params)
                | addLegalTerms(value, layout, group, activity, params)
                | addArtistTerms(value, layout, group, activity, params)
                | addPriceTerms(value, layout, group, activity, params)
                | addManaValueTerms(value, layout, group, activity, params)
                | addPowerTerms(value, layout, group, activity, params)
                | addToughnessTerms(value, layout, group, activity, params)
                | addLoyaltyTerms(value, layout, group, activity, params)
                | addManaSymbolTerms(value, layout, group, activity, params)
                | addListTerms(value, layout, group, activity, params)
                | addTagTerms(value, layout, group, activity, params)
                | addLanguageTerms(value, layout, group, activity, params)
                | addConditionTerms(value, layout, group, activity, params)
                | addTypeTerms(value, layout, group, activity, params)
                | addColorTerms(value, layout, group, activity, params)
                | addRarityTerms(value, layout, group, activity, params)
                | addNameTerms(value, layout, group, activity, params)
                | addEditionTerms(value, layout, group, activity, params);
        // Rules text is always checked as well and its toggle is added last, after any edition
        // toggles.
        found = addRulesTerms(value, layout, group, activity, params) | found;

        termsLayout.addView(layout);
        group.layout = layout;
        // Registered under the escaped text, the key runSearch compares against, even when nothing
        // matched.
        matchedTerms.add(new Pair<>(value, group));
        // A group with no matches stays out of activeGroups but is kept for reuse; reused later it
        // adds nothing, since it has no filters.
        if (found) {
            activeGroups.add(group);
        } else {
            label.setText(value + " not found.");
        }
    }

    /**
     * LIKE without wildcards is an exact, ASCII case-insensitive match, so each distinct stored
     * condition equal to the term gets one toggle. The filter matches any printing that has a
     * collection entry with that condition.
     */
    public boolean addConditionTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a condition exists in any card.
        String query = "SELECT DISTINCT condition FROM cards WHERE condition LIKE '"+valueUpper+"'";
        // The query string is built from the escaped term, so an apostrophe in the term does not
        // end the SQL string.
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                ToggleButton toggle = createToggle(activity, params, "Condition (" + result.getString(0) + ")");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for condition.
                TermFilter filter = new TermFilter();
                // The stored value is escaped again before being put into the filter's SQL.
                filter.condition = "data_cards._id IN (SELECT card FROM cards WHERE condition LIKE '"+result.getString(0).replace("'", "''")+"')";
                filter.control = toggle;
                group.filters.add(filter);

                result.moveToNext();
            }
            result.close();
            return true;
        }
        result.close();
        return false;
    }

    // Adds a search term for Edition / ToLA.
    public boolean addEditionTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if edi name term or ToLA term were supplied.
        String query = "SELECT name, tl_abb FROM data_editions WHERE name LIKE '%"+valueUpper+"%' OR tl_abb LIKE '"+valueUpper+"' ORDER BY release_date DESC";
        // Matches the term anywhere in an edition name or exactly as an abbreviation, newest
        // editions first, so their toggles appear left to right in that order.
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                // Shows the name and upper-cased abbreviation, for example "Some Edition [ABC]".
                ToggleButton toggle = createToggle(activity, params, result.getString(0) + " [" + result.getString(1).toUpperCase() + "]");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for edition.
                TermFilter filter = new TermFilter();
                // Filters by exact edition name, so editions sharing an abbreviation but not a
                // name stay apart.
                filter.condition = "data_editions.name = '"+result.getString(0).replace("'", "''")+"'";
                filter.control = toggle;
                // Marks this filter for buildWhereClause's editionSelected flag.
                filter.kind = "Edition";
                group.filters.add(filter);

                result.moveToNext();
            }

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Same shape as addConditionTerms: one toggle per distinct stored language equal to the term,
     * matching printings with such a collection entry.
     */
    public boolean addLanguageTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a language exists in any card.
        String query = "SELECT DISTINCT language FROM cards WHERE language LIKE '"+valueUpper+"'";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                ToggleButton toggle = createToggle(activity, params, "Language ("+result.getString(0)+")");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for language.
                TermFilter filter = new TermFilter();
                // Matches printings that have at least one collection entry in that language, in
                // any list.
                filter.condition = "data_cards._id IN (SELECT card FROM cards WHERE language LIKE '"+result.getString(0).replace("'", "''")+"')";
                filter.control = toggle;
                group.filters.add(filter);

                result.moveToNext();
            }
            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Wrapping the comma-separated list in commas makes the pattern match whole entries only:
     * "standard,modern" becomes ",standard,modern," which contains ",modern," but not ",mod,". The
     * legal and restricted columns are both searched.
     */
    public boolean addLegalTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a format exists.
        String query = "SELECT _id FROM data_names WHERE (',' || legal || ',') LIKE '%,"+valueUpper+",%' OR (',' || restricted || ',') LIKE '%,"+valueUpper+",%' LIMIT 1";
        // LIMIT 1 is enough since only existence matters; one toggle covers the whole format.
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            ToggleButton toggle = createToggle(activity, params, "Legal in "+valueUpper);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for format.
            TermFilter filter = new TermFilter();
            // The same test as the probe query, applied to each result row.
            filter.condition = "(',' || data_names.legal || ',') LIKE '%,"+valueUpper+",%' OR (',' || data_names.restricted || ',') LIKE '%,"+valueUpper+",%'";
            filter.control = toggle;
            group.filters.add(filter);

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Padding the name with spaces matches whole words: "Red Deck" matches "red" but not "re".
     * Lists of category 3 are left out. One toggle per matching list.
     */
    public boolean addListTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a list exists.
        String query = "SELECT name, _id FROM lists WHERE (' ' || name || ' ') LIKE '% "+valueUpper+" %' AND category <> 3";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                ToggleButton toggle = createToggle(activity, params, "List ("+result.getString(0)+")");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for list.
                TermFilter filter = new TermFilter();
                // Filters by list id taken from the probe, so two lists with the same name stay
                // apart.
                filter.condition = "data_cards._id IN (SELECT card FROM cards WHERE cards.list = "+result.getString(1).replace("'", "''")+")";
                filter.control = toggle;
                group.filters.add(filter);

                result.moveToNext();
            }

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Any integer term, such as "4" or "-1", adds a loyalty spinner; "4.5" or letters throw
     * NumberFormatException and add nothing.
     */
    public boolean addLoyaltyTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Only numeric terms can be a loyalty value.
        try {
            int value = Integer.valueOf(valueUpper);
            Spinner spinner = createSpinner(activity, params, new String[] {"Loyalty?", "Loyalty =", "Loyalty >=", "Loyalty <="});
            spinner.setSelection(0);

            // Filter for loyalty.
            TermFilter filter = new TermFilter();
            // Default condition is equality, used when nothing in the group is selected;
            // buildWhereClause ignores this spinner while it sits at position 0.
            filter.condition = "data_names.type_code = 2 AND data_names.loyalty = " + value;
            filter.control = spinner;
            group.filters.add(filter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The item id equals the position: 0 and 1 give equality, 2 at least the
                    // value, 3 at most. The rewritten condition is read at the next
                    // buildWhereClause.
                    switch ((int)l) {
                        case 0: case 1: /* EQUAL */ {
                            filter.condition = "data_names.type_code = 2 AND data_names.loyalty = " + value;
                        } break;

                        case 2: /* EQUAL OR ABOVE */ {
                            filter.condition = "data_names.type_code = 2 AND data_names.loyalty >= " + value;
                        } break;

                        case 3: /* EQUAL OR BELOW */ {
                            filter.condition = "data_names.type_code = 2 AND data_names.loyalty <= " + value;
                        } break;

                        default: break;
                    }
                    startSearch(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            layout.addView(spinner);
            return true;
        } catch (NumberFormatException ex) {}
        return false;
    }

    // Matches the mana cost.
    public boolean addManaSymbolTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a mana cost exists.
        valueUpper = stripManaBraces(valueUpper).toUpperCase();
        // Compares costs with braces removed on both sides, so "{2}{R}" typed as "2R" or "2{R}"
        // matches a stored "{2}{R}". Multi-character symbols like "{W/P}" keep their slash and
        // must match exactly.
        String query = "SELECT _id FROM data_names WHERE REPLACE(REPLACE(mana,'{',''), '}', '') = REPLACE(REPLACE('"+valueUpper+"','{',''), '}', '') LIMIT 1";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            ToggleButton toggle = createToggle(activity, params, "Mana Value");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for mana cost.
            TermFilter filter = new TermFilter();
            // The same comparison as the probe, applied to each card.
            filter.condition = "REPLACE(REPLACE(data_names.mana,'{',''), '}', '') = REPLACE(REPLACE('"+valueUpper+"','{',''), '}', '')";
            filter.control = toggle;
            group.filters.add(filter);

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    // Turns single-character symbols like {W} into W.
    public String stripManaBraces(String valueUpper) {
        String noBraces = "";
        for (int ix = 0; ix < valueUpper.length(); ++ix) {
            // Only a brace with a closing brace two characters later is removed. "2{R}" becomes
            // "2R", while "{10}" and "{W/P}" stay as they are because the third character is not a
            // closing brace.
            if (valueUpper.charAt(ix) == '{' && ix < valueUpper.length()-2 && valueUpper.charAt(ix+2) == '}') {
                noBraces += valueUpper.charAt(ix+1);
                ix += 2;
            } else {
                noBraces += valueUpper.charAt(ix);
            }
        }
        return noBraces;
    }

    /**
     * Substring match anywhere in the name; one toggle, added only if at least one card name
     * contains the term.
     */
    public boolean addNameTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a name term exists.
        String query = "SELECT _id FROM data_names WHERE name LIKE '%"+valueUpper+"%' LIMIT 1";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            ToggleButton toggle = createToggle(activity, params, "Name");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for name.
            TermFilter filter = new TermFilter();
            // Same substring test as the probe, applied to each card.
            filter.condition = "data_names.name LIKE '%"+valueUpper+"%'";
            filter.control = toggle;
            group.filters.add(filter);

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Same shape as addLoyaltyTerms but tests power on rows with type_code 1.
     */
    public boolean addPowerTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Only numeric terms can be a power value.
        try {
            int value = Integer.valueOf(valueUpper);
            Spinner spinner = createSpinner(activity, params, new String[] {"Power?", "Power =", "Power >=", "Power <="});
            spinner.setSelection(0);

            // Filter for power.
            TermFilter filter = new TermFilter();
            filter.condition = "data_names.type_code = 1 AND data_names.power = " + value;
            filter.control = spinner;
            group.filters.add(filter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch ((int)l) {
                        case 0: case 1: /* EQUAL */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.power = " + value;
                        } break;

                        case 2: /* EQUAL OR ABOVE */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.power >= " + value;
                        } break;

                        case 3: /* EQUAL OR BELOW */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.power <= " + value;
                        } break;

                        default: break;
                    }
                    startSearch(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            layout.addView(spinner);
            return true;
        } catch (NumberFormatException ex) {}
        return false;
    }

    /**
     * Any integer term adds a price spinner with only two comparisons, "at least" and "at most";
     * whole numbers only.
     */
    public boolean addPriceTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Only numeric terms can be a price.
        try {
            int value = Integer.valueOf(valueUpper);
            Spinner spinner = createSpinner(activity, params, new String[] {"Price?", "Price >=", "Price <="});
            spinner.setSelection(0);

            // Filter for price.
            TermFilter filter = new TermFilter();
            filter.condition = "1=0"; // Replaced once a comparison is picked.
            filter.control = spinner;
            group.filters.add(filter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch ((int)l) {
                        case 0: /* ?? */ {
                            filter.condition = "1=0";
                        } break;

                        case 1: /* EQUAL OR ABOVE */ {
                            // Uses the foil price for foil printings and the regular price
                            // otherwise, multiplied by PriceManager.exchangeRate before comparing.
                            // The leading "(" added below closes against the ")" after END.
                            String price = "CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" +PriceManager.exchangeRate;
                            // With exchange rate 1.0 and term "5", a printing priced 6 passes and
                            // one priced 4 fails.
                            filter.condition = "("+price+" >= " + value;
                        } break;

                        case 2: /* EQUAL OR BELOW */ {
                            String price = "CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" +PriceManager.exchangeRate;
                            filter.condition = "("+price+" <= " + value;
                        } break;

                        default: break;
                    }
                    startSearch(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            layout.addView(spinner);
            return true;
        } catch (NumberFormatException ex) {}
        return false;
    }

    /**
     * Only the six listed words map to a rarity code; anything else adds no toggle, with no
     * database query.
     */
    public boolean addRarityTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a rarity term exists.
        String rarityCode = "";
        // Matching is case-insensitive, so "Rare" and "RARE" both give code R.
        switch (valueUpper.toLowerCase()) {
            case "special":
                rarityCode = "S";
                break;

            case "common":
                rarityCode = "C";
                break;

            case "uncommon":
                rarityCode = "U";
                break;

            case "rare":
                rarityCode = "R";
                break;

            case "mythic":
                rarityCode = "M";
                break;

            // "basic" maps to code L, which the rarity sort ranks last as an unlisted code.
            case "basic":
                rarityCode = "L";
                break;

            default:
                break;
        }

        if (!rarityCode.isEmpty()) {
            ToggleButton toggle = createToggle(activity, params, "Rarity");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for rarity.
            TermFilter filter = new TermFilter();
            filter.condition = "data_cards.rarity = '"+rarityCode+"'";
            filter.control = toggle;
            group.filters.add(filter);

            return true;
        }
        return false;
    }

    /**
     * Three spellings, in any case, add the same single toggle; the quoted form "reserved list"
     * reaches here only because runSearch keeps quoted phrases together.
     */
    public boolean addReservedListTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a reserved term exists.
        switch (valueUpper.toLowerCase()) {
            case "reserved":
            case "rl":
            case "reserved list": {
                ToggleButton toggle = createToggle(activity, params, "Reserved List");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for reserved list.
                TermFilter filter = new TermFilter();
                filter.condition = "data_names.reserved = 1";
                filter.control = toggle;
                group.filters.add(filter);

                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Substring match in rules text; addCustomTerm runs this after all the other matchers, so its
     * toggle is last in the row.
     */
    public boolean addRulesTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a text exists.
        String query = "SELECT _id FROM data_names WHERE rules LIKE '%"+valueUpper+"%' LIMIT 1";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            ToggleButton toggle = createToggle(activity, params, "Text");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for rules text.
            TermFilter filter = new TermFilter();
            filter.condition = "data_names.rules LIKE '%"+valueUpper+"%'";
            filter.control = toggle;
            group.filters.add(filter);

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Tags are stored in the cards table's note column; one toggle per distinct note equal to the
     * term, ignoring ASCII case.
     */
    public boolean addTagTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a list (well, tag) exists.
        String query = "SELECT DISTINCT note FROM cards WHERE note LIKE '"+valueUpper+"'";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                ToggleButton toggle = createToggle(activity, params, "Tag ("+result.getString(0)+")");
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        startSearch(true);
                    }
                });
                layout.addView(toggle);

                // Filter for tag.
                TermFilter filter = new TermFilter();
                // Matches printings with at least one collection entry carrying that note.
                filter.condition = "data_cards._id IN (SELECT card FROM cards WHERE note LIKE '"+result.getString(0).replace("'", "''")+"')";
                filter.control = toggle;
                group.filters.add(filter);

                result.moveToNext();
            }
            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Same shape as addPowerTerms but compares toughness.
     */
    public boolean addToughnessTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Only numeric terms can be a toughness value.
        try {
            int value = Integer.valueOf(valueUpper);
            Spinner spinner = createSpinner(activity, params, new String[] {"Toughness?", "Toughness =", "Toughness >=", "Toughness <="});
            spinner.setSelection(0);

            // Filter for toughness.
            TermFilter filter = new TermFilter();
            filter.condition = "data_names.type_code = 1 AND data_names.toughness = " + value;
            filter.control = spinner;
            group.filters.add(filter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch ((int)l) {
                        case 0: case 1: /* EQUAL */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.toughness = " + value;
                        } break;

                        case 2: /* EQUAL OR ABOVE */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.toughness >= " + value;
                        } break;

                        case 3: /* EQUAL OR BELOW */ {
                            filter.condition = "data_names.type_code = 1 AND data_names.toughness <= " + value;
                        } break;

                        default: break;
                    }
                    startSearch(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            layout.addView(spinner);
            return true;
        } catch (NumberFormatException ex) {}
        return false;
    }

    /**
     * Whole-word match on the type line, so "goblin" matches a type line ending in "Goblin" but
     * "gob" does not.
     */
    public boolean addTypeTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a type exists.
        String query = "SELECT _id FROM data_names WHERE (' ' || type || ' ') LIKE '% "+valueUpper+" %' LIMIT 1";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            ToggleButton toggle = createToggle(activity, params, "Type");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for type.
            TermFilter filter = new TermFilter();
            // The same padded match as the probe, applied to each card.
            filter.condition = "(' ' || data_names.type || ' ') LIKE '% "+valueUpper+" %'";
            filter.control = toggle;
            group.filters.add(filter);

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Whole-word match on artist names, with a toggle per distinct artist in descending name
     * order.
     */
    public boolean addArtistTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such an artist exists.
        String cleanQuotes = valueUpper;
        // The term arrives already escaped by addCustomTerm and is used as is.
        String query = "SELECT DISTINCT artist FROM data_cards WHERE (' ' || artist || ' ') LIKE '% "+cleanQuotes+" %' ORDER BY artist DESC";
        Cursor result = database.rawQuery(query, null);
        if (result.getCount() > 0) {
            result.moveToFirst();
            while (!result.isAfterLast()) {
                ToggleButton toggle = createToggle(activity, params, result.getString(0));
                toggle.setOnCheckedChangeListener((compoundButton, b) -> onTermToggled(compoundButton, b));
                layout.addView(toggle);

                // Filter for artist.
                TermFilter filter = new TermFilter();
                // The toggle filters by the exact artist name from the probe, so all that artist's
                // printings match.
                filter.condition = "data_cards.artist = '"+result.getString(0).replace("'", "''")+"'";
                filter.control = toggle;
                group.filters.add(filter);

                result.moveToNext();
            }

            result.close();
            return true;
        }
        result.close();
        return false;
    }

    /**
     * Same shape as the power spinner but compares the mana value column and applies to all card
     * types.
     */
    public boolean addManaValueTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        try {
            // Only a whole integer such as "3" succeeds; "X" or "3.5" throws and adds nothing.
            int mana = Integer.valueOf(valueUpper);
            Spinner spinner = createSpinner(activity, params, new String[] {"Mana Value?", "Mana Value =", "Mana Value >=", "Mana Value <="});
            spinner.setSelection(0);

            // Filter for mana value.
            TermFilter filter = new TermFilter();
            filter.condition = "data_names.cmana = " + mana;
            filter.control = spinner;
            group.filters.add(filter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    switch ((int)l) {
                        case 0: case 1: /* EQUAL */ {
                            filter.condition = "data_names.cmana = " + mana;
                        } break;

                        case 2: /* EQUAL OR ABOVE */ {
                            filter.condition = "data_names.cmana >= " + mana;
                        } break;

                        case 3: /* EQUAL OR BELOW */ {
                            filter.condition = "data_names.cmana <= " + mana;
                        } break;

                        default: break;
                    }
                    startSearch(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            layout.addView(spinner);
            return true;
        } catch (NumberFormatException ex) {}
        return false;
    }

    public boolean addColorTerms(String valueUpper, LinearLayout layout, TermGroup group, Activity activity, LinearLayout.LayoutParams params) {
        // Check if such a color term exists.
        int colorCode = -1;
        // The letters, braced symbols and color words map to single bits, and the braced form
        // matches here as well as in addManaSymbolTerms.
        switch (valueUpper.toLowerCase()) {
            case "{w}":
            case "w":
            case "white":
                colorCode = 1;
                break;

            case "{u}":
            case "u":
            case "blue":
                colorCode = 2;
                break;

            case "{r}":
            case "r":
            case "red":
                colorCode = 8;
                break;

            case "{b}":
            case "b":
            case "black":
                colorCode = 4;
                break;

            case "{g}":
            case "g":
            case "green":
                colorCode = 16;
                break;

            case "{c}":
            case "c":
            case "colorless":
                colorCode = 32;
                break;

            default:
                break;
        }

        // -1 means the term named no color, so nothing is added.
        if (colorCode != -1) {
            ToggleButton toggle = createToggle(activity, params, "Color");
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    startSearch(true);
                }
            });
            layout.addView(toggle);

            // Filter for color.
            TermFilter filter = new TermFilter();
            filter.colorBit = colorCode; // Collected into the color masks when checked.
            // Used only when nothing in the group is selected; then the group matches cards that
            // have this color bit, for example ((data_names.color & 2) = 2) for blue.
            filter.condition = "((data_names.color & " + colorCode + ") = " + colorCode + ")";
            filter.control = toggle;
            group.filters.add(filter);

            return true;
        }
        return false;
    }
}
