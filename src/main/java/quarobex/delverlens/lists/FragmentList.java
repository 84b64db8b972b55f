/*
 * Shows the cards of one list, or with list id -1 of every list, in a paged grid of RecyclerViews,
 * and runs bulk edits, sharing, merging and deletion on them through direct SQLite statements.
 * refreshList is the hub: it builds one query from listId, the current tab, joinSql and filterSql,
 * the search text and the chosen group and sort fragments, refills the current page's rows with a
 * group label each, then refreshes the header, title bar and stats line. Pages are found again
 * through the ViewPager's fragment tags, so most operations act only on the visible tab, while
 * selectedIds holds cards._id values for the whole fragment. Most bulk actions read
 * getSelectedIdsSql, which falls back to every row of the page when nothing is selected, write to
 * the database, then clear the selection and reload. Group, sort and direction choices are stored
 * per list category in preferences and read back in onCreate and setList.
 */
package quarobex.delverlens.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.advsearch.AdvancedSearchDialog;
import app.billing.BillingHelper;
import app.buylist.BuylistDialogFragment;
import app.database.DatabaseHelper;
import app.prices.PriceManager;
import app.share.ShareDialog;

import quarobex.delverlens.R;
import quarobex.delverlens.main.CategoryListFragment;
import quarobex.delverlens.main.ListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;
import quarobex.delverlens.util.NoSwipeViewPager;
import quarobex.delverlens.util.SuggestionTask;
import quarobex.delverlens.util.SwipeViewHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fields are filled in three stages: onCreate restores the saved list id, category and selection
 * and reads the stored orders, onCreateView binds the views, opens the database and wires the
 * listeners, and setList fixes the list, its tabs and its name. refreshList and the selection
 * helpers reach pagerAdapter and searchEdit, so they must not run before onCreateView.
 */
public class FragmentList extends Fragment {
    /**
     * SQL rank for data_names.color in ORDER BY: 1 gives 0, 2 gives 1, 4 gives 2, 8 gives 3, 16
     * gives 4, 0 gives 5, 32 gives 6, 64 gives 8, and any other value gives 7. A color of 3
     * therefore ranks 7 and sorts between 32 (rank 6) and 64 (rank 8).
     */
    private final String colorOrderSql = "(CASE WHEN data_names.color = 1 THEN 0 ELSE " +
            "(CASE WHEN data_names.color = 2 THEN 1 ELSE " +
            "(CASE WHEN data_names.color = 4 THEN 2 ELSE " +
            "(CASE WHEN data_names.color = 8 THEN 3 ELSE " +
            "(CASE WHEN data_names.color = 16 THEN 4 ELSE" +
            "(CASE WHEN data_names.color = 0 THEN 5 ELSE" +
            "(CASE WHEN data_names.color = 32 THEN 6 ELSE" +
            "(CASE WHEN data_names.color = 64 THEN 8 ELSE" +
            " 7 END) END) END) END) END) END) END) END)";
    /**
     * Numeric rank for collector numbers, so that 9 sorts before 10. SQLite's CAST reads the
     * leading digits, so '12a' ranks as 12; when the first cast yields NULL, IFNULL casts again on
     * the text without its last character, since SUBSTR from position 0 with LENGTH(number)
     * returns one character fewer than the length.
     */
    private final String numberOrderSql = "IFNULL(CAST(number AS INTEGER), " +
            "CAST(SUBSTR(number, 0, LENGTH(number)) AS INTEGER))";
    /**
     * Group choices as {label, ORDER BY fragment}. Each fragment holds one %s that refreshList
     * fills with sortGroupDesc, so 'data_names.cmana %s' becomes 'data_names.cmana DESC'.
     * setGroupOrder stores the fragment text, not the index, and refreshList switches on the
     * matching label to build each row's group text, so an edited label must also be edited in
     * that switch. A stored fragment that matches no entry still orders the query, but the spinner
     * shows row 0 and the rows get the Creation Date group text.
     */
    private final Object[][] groupOptions = new Object[][] {
        {"* Do not group", "'' %s"},
        {"Creation Date", "cards.creation %s"},
        {"Name", "data_names.name COLLATE NOCASE %s"},
        {"List/Deck/Want", "lists.name COLLATE NOCASE %s"},
        {"Edition", "data_editions.name COLLATE NOCASE %s"},
        {"Type", "data_names.type_code %s"},
        {"Color", colorOrderSql + " %s"},
        {"Mana Value", "data_names.cmana %s"},
        {"Quantity", "cards.quantity %s"},
        {"Rarity", "(CASE WHEN data_cards.rarity = 'S' THEN 0 ELSE " +
                "(CASE WHEN data_cards.rarity = 'M' THEN 1 ELSE " +
                "(CASE WHEN data_cards.rarity = 'R' THEN 2 ELSE " +
                "(CASE WHEN data_cards.rarity = 'U' THEN 3 ELSE " +
                "(CASE WHEN data_cards.rarity = 'C' THEN 4 ELSE " +
                "5 END) END) END) END) END) %s"},
        {"Price", "(CASE WHEN cards.price <> 0 THEN cards.price ELSE "
                + "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil "
                + "ELSE prices.price.price END)END) %s"},
        {"Price variation", "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN "
                + "IFNULL(prices.price.price_foil_7d, 0) ELSE IFNULL(prices.price.price_7d, 0) END) %s"},
        {"Collector's number", "data_editions.name COLLATE NOCASE, " + numberOrderSql + " %s"},
        {"Foil", "(cards.foil OR data_cards.foil) %s"},
        {"Legality", "data_names.legal %s"},
        {"Condition", "cards.condition %s"},
        {"Language", "cards.language %s"},
        {"Tag", "cards.note %s"},
        {"Reserved List", "data_names.reserved %s"},
        {"Release Date", "data_editions.release_date %s"},
        {"In \"lists\" (owned)", "data_cards.name IN (SELECT data_cards.name "
            + "FROM data_cards "
            + "JOIN cards ON data_cards._id = cards.card "
            + "JOIN lists ON lists._id = cards.list "
            + "WHERE lists.category = "+ 1 + ") %s"},
        {"In \"decks\" (being used)", "data_cards.name IN (SELECT data_cards.name "
            + "FROM data_cards "
            + "JOIN cards ON data_cards._id = cards.card "
            + "JOIN lists ON lists._id = cards.list "
            + "WHERE lists.category = "+ 2 + ") %s"},
        {"Power", "(CASE WHEN data_names.type_code = 1 THEN 0 ELSE 1 END), data_names.power %s"},
        {"Toughness", "(CASE WHEN data_names.type_code = 1 THEN 0 ELSE 1 END), data_names.toughness %s"},
    };
    /**
     * Sort choices in the same {label, fragment} form, filled with sortDesc. Most fragments put
     * name and edition tiebreakers after the %s, so the direction applies to the first key only;
     * for Collector's number the edition name comes before the %s and stays ascending. The query
     * orders by cards.general, then the group fragment, then this one, so these keys only order
     * rows within one group.
     */
    private final Object[][] sortOptions = new Object[][] {
            {"Creation Date", "cards.creation %s"},
            {"Name", "data_names.name COLLATE NOCASE %s, data_editions.name COLLATE NOCASE"},
            {"List/Deck/Want", "lists.name, data_names.name COLLATE NOCASE %s, data_editions.name COLLATE NOCASE"},
            {"Edition", "data_editions.name COLLATE NOCASE %s, data_names.name"},
            {"Type",
                "data_names.type_code %s, " + colorOrderSql
                        + ", data_names.cmana, data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Color", colorOrderSql + " %s, data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Mana Value",
                "data_names.cmana %s, " + colorOrderSql + ", data_names.type_code, "
                        + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Quantity", "cards.quantity %s, data_names.name COLLATE NOCASE"},
            {"Rarity", "(CASE WHEN data_cards.rarity = 'S' THEN 0 ELSE " +
                    "(CASE WHEN data_cards.rarity = 'M' THEN 1 ELSE " +
                    "(CASE WHEN data_cards.rarity = 'R' THEN 2 ELSE " +
                    "(CASE WHEN data_cards.rarity = 'U' THEN 3 ELSE " +
                    "(CASE WHEN data_cards.rarity = 'C' THEN 4 ELSE " +
                    "5 END) END) END) END) END) %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Price", "(CASE WHEN cards.price <> 0 THEN cards.price ELSE "
                    + "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil "
                    + "ELSE prices.price.price END)END) %s, data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Price variation", "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN "
                    + "IFNULL(prices.price.price_foil_7d, 0) ELSE IFNULL(prices.price.price_7d, 0) END) %s, "
                    + "data_cards.name, data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Collector's number",
                "data_editions.name COLLATE NOCASE, " + numberOrderSql + " %s, cards.quantity"},
            {"Foil", "(cards.foil OR data_cards.foil) %s, data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Legality", "data_names.legal %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Condition", "cards.condition %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Language", "cards.language %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Tag", "cards.note %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Reserved List", "data_names.reserved %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Release Date", "data_editions.release_date %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"In \"lists\" (owned)", "data_cards.name IN (SELECT data_cards.name "
                    + "FROM data_cards "
                    + "JOIN cards ON data_cards._id = cards.card "
                    + "JOIN lists ON lists._id = cards.list "
                    + "WHERE lists.category = "+ 1 + ") %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"In \"decks\" (being used)", "data_cards.name IN (SELECT data_cards.name "
                    + "FROM data_cards "
                    + "JOIN cards ON data_cards._id = cards.card "
                    + "JOIN lists ON lists._id = cards.list "
                    + "WHERE lists.category = "+ 2 + ") %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Power", "(CASE WHEN data_names.type_code = 1 THEN 0 ELSE 1 END), data_names.power %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
            {"Toughness", "(CASE WHEN data_names.type_code = 1 THEN 0 ELSE 1 END), data_names.toughness %s, "
                    + "data_names.name COLLATE NOCASE, data_editions.name COLLATE NOCASE"},
    };
    /**
     * Static, so it outlives any one fragment: maps drawable names such as edition, language and
     * condition names to ids found by getIdentifier. Ids of 0, for names with no drawable, are
     * cached too, so a missing drawable is not looked up again.
     */
    private static HashMap<String, Integer> drawableIdCache = new HashMap<>();
    private AppBarLayout appBarLayout;
    private TextView statText;
    private Toolbar toolbar;
    private AutoCompleteTextView searchEdit;
    private ImageButton quickAddButton;
    private ImageButton sortOrderButton;
    private ImageButton scrollUpButton;
    private ImageButton scrollDownButton;
    private ImageButton noteButton;
    private TextView mergeCardsText;
    private ImageButton searchClearButton;
    public NoSwipeViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Created in onCreateView; every route to the current page's rows, adapter and RecyclerView
     * goes through it.
     */
    FragmentList.ListPagerAdapter pagerAdapter;
    private RelativeLayout listLayout;
    private ImageButton advancedSearchButton;
    private LinearLayout headerLayout;
    private TextView headerText;
    protected Menu optionsMenu;
    private MenuItem selectionMenuItem;
    private MenuItem deleteMenuItem;
    private MenuItem copyMenuItem;
    private MenuItem moveMenuItem;
    /**
     * The share dialog built by showShareOptions; dismissShareDialog and onBackPressed close it.
     */
    private AlertDialog dialog;
    public String listName;
    public int listCategory;
    /**
     * cards._id values of selected rows, created in onCreate and passed to each page's
     * CardListAdapter. Empty means no selection, which most bulk actions read as every row of the
     * current page. Ids stay in the set when the user changes tabs.
     */
    public Set<Integer> selectedIds;
    /**
     * cards._id of a row removed from the page but not yet from the database while the undo
     * snackbar shows; -1 once it is committed or undone, and deleteCardById skips -1.
     */
    private int pendingDeleteId;
    private Snackbar undoSnackbar;
    /**
     * 'ASC' or 'DESC', pasted into the %s of sortOrder; sortGroupDesc plays the same part for
     * groupOrder.
     */
    private String sortDesc;
    private String sortGroupDesc;
    /**
     * The chosen sortOptions and groupOptions fragments, each with one %s, stored per category
     * under prefSortOrder and prefGroupOrder.
     */
    private String sortOrder;
    private String groupOrder;
    /**
     * Extra SQL from setFilters: joinSql goes after the fixed JOINs and filterSql after the WHERE
     * conditions, both in refreshList and in mergeCards.
     */
    private String filterSql;
    private String joinSql;
    /**
     * Post API switch and target, read from preferences in onCreateView; quickAddCard and the HTTP
     * share option use them.
     */
    private boolean apiEnabled;
    private String postApiUrl;
    /**
     * -1 means no single list: refreshList and mergeCards then match every list, and the cart
     * shares match every list of listCategory.
     */
    protected int listId;
    /**
     * Grid span count, shared by every page and used by the swipe threshold; stored under
     * prefColumns.
     */
    private int columns;
    /**
     * Set by setList from the method of the same name: true when the lists row has category -1,
     * which gives the list two tabs.
     */
    public boolean isTradeList;
    boolean autoWant;
    /**
     * Group label the header currently shows; null forces updateGroupHeader to recount. The scroll
     * buttons and the header tap compare rows against it.
     */
    private String lastGroupLabel;
    /**
     * data_cards._id of the printing the last quick add inserted. The next quick add bumps a row
     * only when that printing's row still exists with the same name; deleteCardById resets it to
     * -1.
     */
    private int lastCardId;
    /**
     * Set once the subscription gate's callback runs; from then on quickAddCard queues the new
     * card's id for the post API.
     */
    private boolean refreshPending;
    private AdvancedSearchDialog advancedSearchDialog;
    /**
     * Autocomplete task for the search box; replaced by a copy on each text change.
     */
    private SuggestionTask searchTask;
    /**
     * Price source label appended to the stats line after the total.
     */
    private String priceSource;
    protected PriceManager.PriceFormatter priceFormatter;
    protected SQLiteDatabase database;

    /**
     * Values in force until setList runs: listId -1 and empty SQL parts make refreshList's query
     * span every list with no extra filter.
     */
    public FragmentList() {
        listId = -1;
        filterSql = "";
        joinSql = "";
        lastGroupLabel = null;
        lastCardId = -1;
        refreshPending = false;
    }

    /**
     * Page count and titles for the pager; setList replaces them for lists with category -1 and
     * for category 2. With one title the queries leave out the cards.tab condition, so rows of
     * every tab show together.
     */
    String[] tabTitles = new String[] {"Main"};

    /**
     * One pager page with its RecyclerView, adapter and the items list that refreshList fills. It
     * reaches FragmentList through getParentFragment, which works because pages are added with the
     * child fragment manager.
     */
    public static class ListPageFragment extends Fragment {
        /**
         * The arguments bundle stays empty; parent is a plain field, so a page the fragment
         * manager recreates has it null until refreshGroupHeader assigns it.
         */
        public static FragmentList.ListPageFragment newInstance(FragmentList parent) {
            FragmentList.ListPageFragment f = new FragmentList.ListPageFragment();
            Bundle b = new Bundle();
            f.setArguments(b);
            f.parent = parent;
            return f;
        }

        RecyclerView recyclerView;
        CardListAdapter adapter;
        List<CardListActions> items;
        FragmentList parent;
        GridLayoutManager layoutManager;
        /**
         * Created in onCreateView only when the activity is alive; updateGroupHeader uses it once
         * a group has a positive worth.
         */
        PriceManager.PriceFormatter priceFormatter;

        /**
         * Needs recyclerView bound first. When detached or without a parent fragment it sets up
         * nothing, and the adapter stays null for callers of getAdapterForPage.
         */
        void setupRecycler() {
            Context activity = getActivity();
            if(activity == null) {
                return;
            }
            FragmentList parentList = (FragmentList) this.getParentFragment();
            if(parentList == null) {
                return;
            }
            // Each call starts from a new empty list; refreshList later fills this instance
            // through getCurrentCards.
            items = new ArrayList<>();
            this.adapter = new CardListAdapter(parentList, items, parentList.selectedIds);
            recyclerView.setAdapter(this.adapter);
            // Tells RecyclerView that item changes do not change its own size, so it need not
            // measure itself again on each change.
            recyclerView.setHasFixedSize(true);

            SharedPreferences pref = PreferenceHelper.getPreferences(activity);
            // The stored count sets the parent's columns field as well as the span count, so
            // getSwipeThreshold and applyColumns use the same value; default 1.
            parentList.columns = pref.getInt(activity.getString(R.string.prefColumns), 1);
            layoutManager = new GridLayoutManager(activity, parentList.columns);
            recyclerView.setLayoutManager(layoutManager);

            // The header follows the first visible row on every scroll step; updateGroupHeader
            // recounts only when the group changes.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    updateGroupHeader();
                }
            });

            // Swipe left only, no drag directions. Each override below hands the holder's swipe
            // view, not the whole item, to the default UI helpers, so only that child slides.
            ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                @Override
                public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                    // No settle animation, so the row returns or leaves at once and onSwiped can
                    // update or remove it without waiting.
                    return 0;
                }

                @Override
                public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                    // The needed swipe distance shrinks as columns grow: 1 column needs half the
                    // row width, 4 columns 0.5 / 4 = 0.125.
                    return 0.5f / ((FragmentList)getParentFragment()).columns;
                }

                @Override
                public float getSwipeEscapeVelocity(float defaultValue) {
                    // No fling speed counts as a swipe; only dragging past the threshold does.
                    return Float.MAX_VALUE;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Rows cannot be reordered by dragging.
                    return false;
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // viewHolder is null when the swipe ends, so onSelected runs only when one
                    // starts.
                    if(viewHolder != null) {
                        View swipeView = ((SwipeViewHolder)viewHolder).getSwipeView();
                        ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(swipeView);
                    }
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    FragmentActivity activity = getActivity();
                    if(activity == null || !isAdded()) {
                        return;
                    }
                    FragmentList parentList = (FragmentList)getParentFragment();
                    if(parentList == null) {
                        return;
                    }
                    // The position may be -1 or past the end when the list changed during the
                    // gesture; such swipes are dropped.
                    final int adapterPos = viewHolder.getAdapterPosition();
                    if (adapterPos < 0 || adapterPos >= adapter.getItemCount()) {
                        return;
                    }
                    CardListActions item = items.get(adapterPos);

                    // A row with several copies loses one instead of going away: quantity 3
                    // becomes 2 in the item and in cards.quantity, and the row stays.
                    if(item.quantity > 1) {
                        --item.quantity;
                        ContentValues values = new ContentValues();
                        values.put("quantity", item.quantity);
                        parentList.database.update("cards", values,"_id = " + item.cardId, null);
                        adapter.notifyItemChanged(adapterPos);

                        // The stats and the header both sum quantity, so both are redone;
                        // refreshGroupHeader clears the cached label to force the header to
                        // recount.
                        parentList.updateStats();
                        if(parent != null) {
                            parent.refreshGroupHeader();
                        }

                        Toast.makeText(activity, "Removing one from quantity.", Toast.LENGTH_SHORT).show();
                        // Walks back to the first row of the swiped row's group and rebinds it.
                        // With groups A,B,B and a swipe at 2, the walk stops at 1 because row 0 is
                        // in A. A walk that reaches 0 without a change of group ends at the check
                        // below, which rebinds row 0.
                        String lastGroupLabel = items.get(adapterPos).group;
                        int lastAdapterPos = adapterPos;
                        for(; lastAdapterPos > 0; --lastAdapterPos) {
                            String curGroup = items.get(lastAdapterPos -1).group;
                            if(!TextUtils.equals(curGroup, lastGroupLabel)) {
                                parentList.pagerAdapter.getCurrentAdapter().notifyItemChanged(lastAdapterPos);
                                break;
                            }
                        }
                        if(lastAdapterPos == 0) {
                            parentList.pagerAdapter.getCurrentAdapter().notifyItemChanged(0);
                        }
                        return;
                    }

                    // A single copy goes through onItemDeleteRequested, which picks the confirm
                    // dialog or the undo snackbar from a preference.
                    parentList.onItemDeleteRequested(adapterPos);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Every holder the adapter creates must implement SwipeViewHolder, or these
                    // casts throw.
                    View swipeView = ((SwipeViewHolder)viewHolder).getSwipeView();
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, swipeView, dX, dY, actionState, isCurrentlyActive);
                }

                @Override
                public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    View swipeView = ((SwipeViewHolder)viewHolder).getSwipeView();
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, swipeView, dX, dY, actionState, isCurrentlyActive);
                }

                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    View swipeView = ((SwipeViewHolder)viewHolder).getSwipeView();
                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView(swipeView);
                }
            };

            (new ItemTouchHelper(swipeCallback)).attachToRecyclerView(recyclerView);
        }

        /**
         * Shows in headerText the group of the row at position findFirstVisibleItemPosition(), with totals over every row of
         * that group on the page. count adds quantities and worth adds price times quantity. Rows
         * of group Rare with quantity 2 at 1.50 and quantity 1 at 3.00 give count 3 and worth
         * 6.00. A position outside the list, as with an empty list, hides the header.
         */
        void updateGroupHeader() {
            if(parent == null) {
                return;
            }
            // headerText stays null until FragmentList.onCreateView binds it.
            if(parent.headerText == null) {
                return;
            }
            // The first visible row decides the group shown; -1 comes back when nothing is laid
            // out, which hides the header.
            int pos = layoutManager.findFirstVisibleItemPosition();
            if(pos < 0 || pos >= items.size()) {
                parent.headerLayout.setVisibility(View.GONE);
                return;
            }
            // A null group, as from a type or rarity code refreshList does not list, counts as the
            // empty group.
            String group = items.get(pos).group;
            if(group == null) {
                group = "";
            }
            // Recounting walks the whole page, so it runs only when the label changes; callers
            // that change quantities reset lastGroupLabel to null to force it.
            if(!group.equals(parent.lastGroupLabel)) {
                float worth = 0.0f;
                int count = 0;
                for(int i = 0; i < items.size(); ++i) {
                    if(group.equals(items.get(i).group)) {
                        count += items.get(i).quantity;
                        worth += items.get(i).price * items.get(i).quantity;
                    }
                }
                // The Commander group shows its name with no count or worth.
                if(group.equals("Commander")) {
                    parent.headerText.setText("Commander");
                } else {
                    String label;
                    if(worth > 0.0f) {
                        // An empty label, as with '* Do not group', shows the totals with nothing
                        // after the count.
                        if(group.isEmpty()) {
                            label = "<small>" + priceFormatter.format(worth)
                                    + "</small> \u2014 " + count + "x ";
                        } else {
                            label = "<small>" + priceFormatter.format(worth) +
                                    "</small> \u2014 " + count + "x " + group;
                        }
                    } else {
                        // Without any positive price the header shows only the count and group,
                        // e.g. '4x Rare'.
                        label = count + "x " + group;
                    }
                    parent.headerText.setText(Html.fromHtml(label));
                }
                // An ungrouped row is stored as '' rather than null, which matches how the scroll
                // buttons read null groups.
                parent.lastGroupLabel = group;
            }
            parent.headerLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View v = inflater.inflate(R.layout.fragment_listview, container, false);
            recyclerView = (RecyclerView) v.findViewById(R.id.listListView);
            Activity activity = getActivity();
            // Only a live activity gets a formatter.
            if(activity != null && !activity.isFinishing()) {
                priceFormatter = new PriceManager.PriceFormatter(activity);
            }
            // The recycler and items must exist before refreshList fills them.
            setupRecycler();

            FragmentList parentList = (FragmentList)this.getParentFragment();
            if(parentList != null) {
                // refreshList fills whichever page is current, which is not this one when the
                // pager creates a neighbouring page ahead of time.
                parentList.refreshList();
            }

            return v;
        }
    }

    /**
     * Inner class, so it reads tabTitles and viewPager of the enclosing fragment. Pages are found
     * with the tag FragmentPagerAdapter gives them, 'android:switcher:' + pager id + ':' + item
     * id, and getItemId defaults to the position, so each lookup below builds that same tag.
     */
    public class ListPagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;

        ListPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public int getCount() {
            // setList replaces tabTitles and then calls notifyDataSetChanged, which makes the
            // pager read this count again.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for a page the fragment manager does not already hold; the new page gets
            // this fragment as parent.
            return FragmentList.ListPageFragment.newInstance(FragmentList.this);
        }

        /**
         * Gives every existing page's GridLayoutManager the current column count. Pages
         * created later read the count from preferences in setupRecycler.
         */
        private void applyColumns() {
            FragmentActivity activity = getActivity();
            if(activity == null || !isAdded()) {
                return;
            }
            for(int i = 0; i < tabTitles.length; ++i) {
                RecyclerView rv = getRecyclerViewForPage(i);
                if(rv != null) {
                    ((GridLayoutManager) rv.getLayoutManager()).setSpanCount(columns);
                }
            }
        }

        public CardListAdapter getCurrentAdapter() {
            // Null when the current page's fragment has not been added yet.
            return getAdapterForPage(viewPager.getCurrentItem());
        }

        RecyclerView getCurrentRecyclerView() {
            return getRecyclerViewForPage(viewPager.getCurrentItem());
        }

        RecyclerView getRecyclerViewForPage(int page) {
            FragmentList.ListPageFragment frag = (FragmentList.ListPageFragment) fragmentManager.findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":"
                            + getItemId(page));
            if(frag == null) {
                return null;
            }
            return frag.recyclerView;
        }

        CardListAdapter getAdapterForPage(int page) {
            FragmentList.ListPageFragment frag = (FragmentList.ListPageFragment) fragmentManager.findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":"
                            + getItemId(page));
            if(frag == null) {
                return null;
            }
            return frag.adapter;
        }

        /**
         * The live row list of the current page; callers that add or remove rows notify the
         * adapter themselves.
         */
        public List<CardListActions> getCurrentCards() {
            return getCardsForPage(viewPager.getCurrentItem());
        }

        List<CardListActions> getCardsForPage(int page) {
            FragmentList.ListPageFragment frag = (FragmentList.ListPageFragment) fragmentManager.findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":"
                            + getItemId(page));
            if(frag == null) {
                return null;
            }
            return frag.items;
        }

        /**
         * Same tag lookup as the helpers above, returning the page fragment itself.
         */
        public FragmentList.ListPageFragment getCurrentFragment() {
            int page = viewPager.getCurrentItem();
            return (FragmentList.ListPageFragment) fragmentManager.findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":"
                            + getItemId(page));
        }
    }

    private void sendOverHttpGet() {
        final Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        // getSelectedCardIds gives every row of the page when nothing is selected, so each of
        // those is queued to postApiUrl.
        final ArrayList<Integer> cardIds = getSelectedCardIds();
        for (int thisCardId : cardIds) {
            LensUtils.queueCardFetch(database, postApiUrl, thisCardId);
        }
        // runOnUiThread keeps the toast on the UI thread whichever thread runs the gate's
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Sending cards over HTTP GET", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void shareViaHttpGet(View view) {
        final FragmentActivity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }

        // BillingHelper.runWithSubscriptionGate decides whether and when sendOverHttpGet runs.
        BillingHelper.runWithSubscriptionGate(new Runnable() {
            @Override
            public void run() {
                sendOverHttpGet();
            }
        }, true, null, database, activity);
    }

    private void shareToTcgPlayer(View view) {
        final Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        // Parallel name and quantity lists, at most 150 pairs, for
        // CardListActions.openTcgPlayerCart.
        List<String> cardVariantList = new ArrayList<>();
        List<Integer> quantityList = new ArrayList<>();
        // With autoWant, entries come from collectWantedCards for listId, but only while the
        // auto-want preference is on and listCategory is 3; each entry's listName goes to the
        // names and its category field to the quantities.
        if(autoWant) {
            List<ListActions> myWantDecks = new LinkedList<>();
            SharedPreferences pref = PreferenceHelper.getPreferences(activity);
            CategoryListFragment.collectWantedCards(database, myWantDecks, listId,
                    pref.getBoolean(activity.getString(R.string.prefAutoWantCountDecks), false));
            if(pref.getBoolean(activity.getString(R.string.prefAutoWant), false)
                    && listCategory == 3) {
                for (ListActions m : myWantDecks) {
                    if(m.selected) {
                        for (ListActions.ListEntry card : m.items) {
                            // A non-empty selection keeps only entries whose listId is in
                            // selectedIds; an empty one keeps all.
                            if (!selectedIds.isEmpty() && !selectedIds.contains(card.listId)) {
                                continue;
                            }
                            cardVariantList.add(card.listName);
                            quantityList.add(card.category);
                            // Stops at 151 entries, one past the cap, so the size check below can
                            // tell the list ran over; the outer check stops the loop over decks
                            // too.
                            if(cardVariantList.size() > 150) {
                                break;
                            }
                        }
                    }
                    if(cardVariantList.size() > 150) {
                        break;
                    }
                }
            }
        }
        // The database query runs without autoWant and also with autoWant when listId is -1, so
        // both sources can add entries. listId -1 matches every list of listCategory, otherwise
        // only listId, and rows with quantity 0 never count.
        if(!autoWant || listId == -1) {
            Cursor c = database.rawQuery("SELECT data_names.name,cards.quantity,cards._id FROM cards "
                            + "JOIN data_cards ON cards.card = data_cards._id "
                            + "JOIN data_editions ON data_cards.edition = data_editions._id "
                            + "JOIN data_names ON data_cards.name = data_names._id "
                            + "JOIN lists ON cards.list = lists._id "
                            + "WHERE cards.quantity > 0 AND " +
                            ""
                            + (listId == -1 ? "lists.category = " + listCategory
                            : "lists._id = " + listId)
                    , null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // Column 2 is cards._id, filtered against the selection like the entries above.
                if (!selectedIds.isEmpty() && !selectedIds.contains(c.getInt(2))) {
                    continue;
                }
                cardVariantList.add(c.getString(0));
                quantityList.add(c.getInt(1));
                if(cardVariantList.size() > 150){
                    break;
                }
            }
            c.close();
        }

        // 151 entries means a loop stopped early: a toast says so and the names are cut to the
        // first 150.
        if(cardVariantList.size() > 150) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Too many cards. Limiting to 150 entries.", Toast.LENGTH_SHORT).show();
                }
            });
            cardVariantList = cardVariantList.subList(0, 150);
        }

        CardListActions.openTcgPlayerCart(cardVariantList, quantityList, activity, new Runnable() {
            @Override
            public void run() {
            }
        });

        // The share dialog closes once the cart is handed off.
        dismissShareDialog();
    }

    /**
     * Turns the index clicked in showHowToDialog into a video address: 0 and 1 have one each, any
     * other index leaves it empty.
     */
    private void openHowToVideo(
            final Activity activity, DialogInterface dialogInterface, int i) {
        String url = "";
        switch(i) {
            case 0: {
                url = "https://www.youtube.com/watch?v=u66F3oAzHTE";
                break;
            }
            case 1: {
                url = "https://www.youtube.com/watch?v=oMdZiCpxugA";
                break;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // resolveActivity checks that some app handles ACTION_VIEW for the address; without one
        // startActivity would throw ActivityNotFoundException, so a toast shows instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }
    }

    private void showHowToDialog(
            final Activity activity, DialogInterface dialogInterface, int i) {
        // Order must match the switch in openHowToVideo.
        final String[] vals = new String[] {
            "Send cards to a website",
            "Buy and sell cards"
        };
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogTheme);
        dialogBuilder.setTitle("How to...");
        dialogBuilder.setNegativeButton(activity.getString(R.string.cancel), null);
        dialogBuilder.setItems(vals, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openHowToVideo(activity, dialogInterface, i);
            }
        });
        dialogBuilder.show();
    }

    private void showListInfo(View view) {
        final FragmentActivity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        // Opens the notes dialog for listId through ListActions.showListNotesDialog.
        ListActions.showListNotesDialog(activity, listId, database, null);
    }

    private void onAdvancedSearchClicked(View view) {
        showAdvancedSearch();
    }

    private void quickAddCard(final Activity activity, View v) {
        String name = searchEdit.getText().toString();
        // An empty box only shows a hint.
        if(name.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.listCardInputName), Toast.LENGTH_SHORT).show();
            return;
        }

        // An exact name in any case is used as typed; otherwise the first suggestion in
        // searchTask.results replaces it, if there is one.
        Cursor nameCur = database.rawQuery("SELECT _id "
                        + "FROM data_names "
                        + "WHERE data_names.name = ? COLLATE NOCASE"
                , new String[]{name});
        if(nameCur.getCount() == 0 && searchTask.results.size() > 0) {
            name = searchTask.results.get(0);
        }
        nameCur.close();

        // Picks one printing of that name: not digital, not promo, lowest positive price first,
        // with unpriced printings ranked at 99999 so they come last. Column 0 is the printing id
        // and column 1 data_cards.name, the data_names id.
        Cursor c = database.rawQuery("SELECT DISTINCT data_cards._id, "
                        + "data_cards.name, data_cards.promo, data_cards.digital, data_editions._id "
                        + "FROM data_cards "
                        + "JOIN data_names ON data_cards.name = data_names._id "
                        + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                        + "JOIN data_editions ON data_cards.edition = data_editions._id "
                        + "WHERE data_cards.digital = 0 AND data_cards.promo = 0 "
                        + "AND data_names.name = ? COLLATE NOCASE "
                        + "ORDER BY (CASE WHEN prices.price.price > 0 "
                        + "THEN prices.price.price ELSE 99999 END) "
                        + "LIMIT 1"
                , new String[]{name});
        // No matching printing: the toast names what was searched, which may be the suggestion
        // rather than the typed text.
        if(c.getCount() == 0) {
            c.close();
            Toast.makeText(getActivity(), String.format(getString(R.string.listCardNotFound),
                    name), Toast.LENGTH_SHORT).show();
            return;
        }
        c.moveToFirst();
        int variant = c.getInt(0);
        int card = c.getInt(1);
        c.close();

        int newCardId;
        // Matches only the row the previous quick add inserted (lastCardId), still in this list
        // and tab, non-foil, with empty language and condition. Adding X, X gives one row with
        // quantity raised by one; adding X, Y, X gives three rows, because lastCardId then points
        // at Y's printing.
        String cardQuery = "SELECT cards._id, cards.quantity "
                + "FROM cards JOIN data_cards ON cards.card = data_cards._id "
                + "WHERE cards.list="+ listId + " "
                + "AND data_cards._id="+ lastCardId + " AND data_cards.name="+ card + " "
                + "AND cards.foil=0 "
                + "AND cards.language='' AND cards.condition='' "
                + "AND cards.tab=" + viewPager.getCurrentItem() + " "
                + "ORDER BY creation DESC LIMIT 1";
        c = database.rawQuery(cardQuery, null);
        if(c.getCount() > 0) {
            c.moveToFirst();
            newCardId = c.getInt(0);
            int qty = c.getInt(1);
            c.close();
            // Quantity is read, then written back plus one.
            String update = "UPDATE cards SET quantity = " + (qty + 1) + " WHERE _id="+newCardId;
            database.execSQL(update);
        } else {
            // Remembers this printing so the next quick add of the same name raises its quantity
            // instead of inserting.
            lastCardId = variant;
            ContentValues values = new ContentValues();
            values.put("card", variant);
            values.put("creation", Calendar.getInstance().getTimeInMillis());
            values.put("list", listId);
            values.put("tab", viewPager.getCurrentItem());
            // insert returns the new rowid, or -1 when the insert fails.
            newCardId = (int) database.insert("cards", null, values);

            // The image fetch and the data link run in the background and each reloads the list on
            // success, so one add can refresh up to three times.
            CardListActions.fetchCardImage(newCardId, activity,
                    database, new CardListActions.ResultCallback() {
                @Override
                public void onFinished(boolean success) {
                    if(success) {
                        refreshList();
                    }
                }
            });
            CardListActions.linkCardToDataId(newCardId, activity,
                    database, new CardListActions.ResultCallback() {
                @Override
                public void onFinished(boolean success) {
                    if(success) {
                        refreshList();
                    }
                }
            });
        }
        // With the post API on, each quick add is queued. Until refreshPending is true the queue
        // gets -1 instead of the new id and the subscription gate is asked, and its callback sets
        // refreshPending for later adds.
        if(apiEnabled) {
            if(refreshPending) {
                LensUtils.queueCardFetch(database, postApiUrl, newCardId);
            } else {
                LensUtils.queueCardFetch(database, postApiUrl, -1);
                final FragmentActivity finalO = getActivity();
                if(finalO != null && isAdded()) {
                    BillingHelper.runWithSubscriptionGate(new Runnable() {
                        @Override
                        public void run() {
                            refreshPending = true;
                        }
                    }, false, null, database, finalO);
                }
            }
        }
        // Reloads at once so the new or raised row shows before the background callbacks finish.
        refreshList();
    }

    /**
     * Searches forward from the row at findFirstVisibleItemPosition() for the first row whose group differs from
     * lastGroupLabel, and passes that index plus visibleAmount. With groups A,A,B, label A, start
     * 0 and visibleAmount 1 it passes 3. When no later group exists, the last index is passed.
     */
    private void scrollToNextGroup(View view) {
        FragmentList.ListPageFragment frag = pagerAdapter.getCurrentFragment();
        if(frag == null) {
            return;
        }
        int i = frag.layoutManager.findFirstVisibleItemPosition();
        // Rows on screen minus one: rows 3 to 9 give 6.
        int visibleAmount = frag.layoutManager.findLastVisibleItemPosition() - i;
        if(i < 0 || i >= frag.items.size()) {
            return;
        }
        for(; i < frag.items.size(); i++) {
            String group = frag.items.get(i).group;
            if(group == null) {
                group = "";
            }
            if(!group.equals(lastGroupLabel)) {
                // A row below the screen is scrolled in at the bottom edge, so aiming
                // visibleAmount rows further lands row i near the top.
                frag.layoutManager.scrollToPosition(i+visibleAmount);
                break;
            }
        }
        if(i == frag.items.size()) {
            frag.layoutManager.scrollToPosition(i - 1);
        }
    }

    /**
     * Searches back from the row at findFirstVisibleItemPosition() for the nearest row whose group differs from
     * lastGroupLabel, which is the last row of the preceding group. With groups A,A,B,B, label B
     * and start 3 it passes 1. It falls back to 0.
     */
    private void scrollToPreviousGroup(View view) {
        FragmentList.ListPageFragment frag = pagerAdapter.getCurrentFragment();
        if(frag == null) {
            return;
        }
        final int firstVisiblePos = frag.layoutManager.findFirstVisibleItemPosition();
        int i = firstVisiblePos;
        if(i < 0 || i >= frag.items.size()) {
            return;
        }
        for(;i >= 0; --i) {
            String group = frag.items.get(i).group;
            if(group == null) {
                group = "";
            }
            if(!group.equals(lastGroupLabel)) {
                // A row above the screen is scrolled in at the top edge, so the last row of the
                // previous group appears at the top and the header switches to it.
                frag.layoutManager.scrollToPosition(i);
                break;
            }
        }
        if(i == -1) {
            frag.layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Deletes one cards row by _id; -1 stands for nothing pending and is skipped.
     */
    private void deleteCardById(int pendingDeleteId) {
        // Cleared so the next quick add inserts a new row instead of looking for one that may be
        // gone.
        lastCardId = -1;
        if(pendingDeleteId != -1) {
            ArrayList<Integer> cards = new ArrayList<>();
            cards.add(pendingDeleteId);
            String[] delIds = {String.valueOf(pendingDeleteId)};
            database.delete("cards", "_id = ?", delIds);
        }
    }

    /**
     * Confirm-before-delete path for a swiped row; nothing is removed unless the positive button
     * is pressed.
     */
    private void confirmDeleteCard(final int position) {
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        // position must still be a row of the current page.
        if(position < 0 || position >= pagerAdapter.getCurrentCards().size()) {
            return;
        }
        LinearLayout dialogContainer = new LinearLayout(activity);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialogContainer.setLayoutParams(containerParams);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        dialogContainer.setPadding(padding, padding, padding, padding);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(getString(R.string.neverShowAgain));
        // Each toggle is stored at once and inverted: ticking it stores false under
        // prefDeleteConfirmation, so later swipes use the undo snackbar even if this dialog is
        // then cancelled.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Context activity = getActivity();
                if(activity == null) {
                    return;
                }
                SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(activity.getString(R.string.prefDeleteConfirmation), !isChecked);
                editor.apply();
            }
        });
        dialogContainer.addView(checkBox);
        // Read before the dialog opens, so the id is kept when the row is removed below.
        final int cardId = pagerAdapter.getCurrentCards().get(position).cardId;
        final AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(getString(R.string.areYouSure));
        b.setMessage(getString(R.string.deletedPermanently));
        b.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // Deselects by position first, since the row is gone afterwards.
                removeFromSelection(position);

                List<CardListActions> cardList = pagerAdapter.getCurrentCards();
                String g = cardList.get(position).group;
                // Removes the row, rebinds the row that takes its place, then walks back to the
                // first row of the removed row's group and rebinds it; null groups earlier on do
                // not stop the walk. If g is null the walk is skipped, so row 0 is rebound only
                // when the deleted row was at 0.
                cardList.remove(position);
                pagerAdapter.getCurrentAdapter().notifyItemRemoved(position);
                pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
                int i = position;
                if(g != null) {
                    for (; i > 0; --i) {
                        String curGroup = cardList.get(i - 1).group;
                        if (curGroup != null && !curGroup.equals(g)) {
                            pagerAdapter.getCurrentAdapter().notifyItemChanged(i);
                            break;
                        }
                    }
                }
                if(i == 0) {
                    pagerAdapter.getCurrentAdapter().notifyItemChanged(0);
                }
                updateStats();
                refreshGroupHeader();

                // The database row goes after the page has been updated; this path has no undo.
                deleteCardById(cardId);
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling or declining rebinds the swiped row so it is drawn in place again.
                pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
            }
        });
        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
            }
        });
        b.setView(dialogContainer);
        b.show();
    }

    /**
     * Removes the row from the page at once and deletes it from the database only when the
     * snackbar goes away without undo.
     */
    private void deleteCardWithUndo(int position) {
        // Only one delete can wait: an earlier pending one is committed now, and its callback is
        // removed before dismiss so its onDismissed does not run.
        if(undoSnackbar != null) {
            deleteCardById(pendingDeleteId);
            pendingDeleteId = -1;
            undoSnackbar.setCallback(null);
            undoSnackbar.dismiss();
        }

        List<CardListActions> cardList = pagerAdapter.getCurrentCards();
        if(position >= cardList.size() || position < 0) {
            return;
        }
        // The id kept for the later delete or undo.
        pendingDeleteId = cardList.get(position).cardId;
        undoSnackbar = Snackbar.make(listLayout, getString(R.string.deleting)
                + " \"" + cardList.get(position).name + "\"", Snackbar.LENGTH_LONG);
        undoSnackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        undoSnackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // Timeout, swipe-away or any dismiss with this callback still set commits the pending
        // delete.
        undoSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                deleteCardById(pendingDeleteId);
                pendingDeleteId = -1;
            }
        });
        // Undo drops the callback and the pending id, then reloads; the row was only removed from
        // memory, so the reload brings it back. A later dismissal finds -1 and deletes nothing.
        undoSnackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoSnackbar.setCallback(null);
                pendingDeleteId = -1;
                refreshList();
            }
        });
        undoSnackbar.show();

        // Same removal and rebinding steps as the positive button of confirmDeleteCard.
        removeFromSelection(position);
        String g = cardList.get(position).group;
        cardList.remove(position);
        pagerAdapter.getCurrentAdapter().notifyItemRemoved(position);
        pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
        int i = position;
        if(g != null) {
            for (; i > 0; --i) {
                String curGroup = cardList.get(i - 1).group;
                if (curGroup != null && !curGroup.equals(g)) {
                    pagerAdapter.getCurrentAdapter().notifyItemChanged(i);
                    break;
                }
            }
        }
        if(i == 0) {
            pagerAdapter.getCurrentAdapter().notifyItemChanged(0);
        }
        updateStats();
        refreshGroupHeader();
    }

    /**
     * Positive-button handler that reads the edition chosen in spinner and inserts cards for it
     * into frag's list and current tab. idList must be filled in the same order as the spinner's
     * labels, since a spinner position indexes it.
     */
    private class AddAllDialogListener implements DialogInterface.OnClickListener {

        private Spinner spinner;
        private List<Integer> idList;
        private Runnable onDone;
        FragmentList frag;

        AddAllDialogListener(FragmentList frag, List<String> list,
                             Spinner spinner, List<Integer> idList, Runnable r) {
            this.frag = frag;
            this.spinner = spinner;
            this.idList = idList;
            onDone = r;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int editionId = idList.get(spinner.getSelectedItemPosition());
            // Adds every card of the chosen edition to the current list and tab
            String insertQuery = "INSERT INTO cards(card,creation,list,tab) "
                    + "SELECT data_cards._id, " + Calendar.getInstance().getTimeInMillis() + ", "
                    + frag.listId + ", " + frag.viewPager.getCurrentItem() + " "
                    + "FROM data_cards WHERE data_cards.edition = " + editionId;
            // Every new row gets the same creation time; columns not listed take the cards table's
            // defaults.
            frag.database.execSQL(insertQuery);
            // onDone runs before the reload.
            onDone.run();
            frag.refreshList();
        }
    }

    /**
     * Applies first, then stores the fragment under prefGroupOrder plus the category number, so
     * each category keeps its own grouping; with no activity the choice applies but is not stored.
     */
    private void setGroupOrder(String order) {
        groupOrder = order;
        refreshList();
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor e = pref.edit();
        e.putString(activity.getString(R.string.prefGroupOrder) + listCategory, groupOrder);
        e.apply();
    }

    private void dismissShareDialog() {
        AlertDialog d = dialog;
        if(d != null) {
            d.dismiss();
        }
    }

    /**
     * Reads lists.category for listId: no row gives false, category -1 gives true.
     */
    private boolean isTradeList() {
        String query = "SELECT category FROM lists WHERE _id = " + listId;
        Cursor c = database.rawQuery(query, null);
        int count = c.getCount();
        if(count == 0) {
            c.close();
            return false;
        }
        c.moveToFirst();
        boolean isTrade = c.getInt(0) == -1;
        c.close();
        return isTrade;
    }

    /**
     * Same pattern as setGroupOrder, under prefSortOrder plus the category number.
     */
    private void setSortOrder(String order) {
        sortOrder = order;
        refreshList();
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor e = pref.edit();
        e.putString(activity.getString(R.string.prefSortOrder) + listCategory, sortOrder);
        e.apply();
    }

    /**
     * ids is a parenthesized list such as (3,7,9) pasted into IN; the selection is cleared before
     * the reload.
     */
    private void deleteCardsByIds(String ids, DialogInterface dialogInterface, int whichButton) {
        String query = "DELETE FROM cards WHERE _id IN " + ids;
        database.execSQL(query);
        clearSelection();
        refreshList();
    }

    /**
     * Builds the share dialog into the dialog field without showing it; showShareDialog calls this
     * and then show(). Options that start other work mostly call dismissShareDialog right after
     * starting it.
     */
    private void showShareOptions() {
        final Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        LayoutInflater li = activity.getLayoutInflater();
        View v = li.inflate(R.layout.dialog_share_options, null);

        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        // The HTTP option is hidden unless the post API preference is on; its click handler is
        // attached either way.
        if(!pref.getBoolean(getString(R.string.prefPostAPIEnable), false)) {
            v.findViewById(R.id.activityCaptureShareHTTPGET).setVisibility(View.GONE);
        }

        v.findViewById(R.id.activityCaptureShareHTTPGET).setOnClickListener((view) -> {
            shareViaHttpGet(view);
        });

        // File export: asks whether to include images, then builds the export file in the
        // background and offers it through a share chooser.
        v.findViewById(R.id.activityCaptureShareDLens).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout dialogContainer = new LinearLayout(activity);
                ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dialogContainer.setLayoutParams(containerParams);
                int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        10, getResources().getDisplayMetrics());
                dialogContainer.setPadding(padding, padding, padding, padding);
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(getString(R.string.prefDLensSaveImageSum));
                // The choice is stored on every toggle, before OK is pressed.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        Context activity = getActivity();
                        if(activity == null || !isAdded()) {
                            return;
                        }
                        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(getString(R.string.prefDLensSaveImage), checked);
                        editor.apply();
                    }
                });
                SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                // Same default, true, as doInBackground reads.
                checkBox.setChecked(pref.getBoolean(getString(R.string.prefDLensSaveImage), true));
                dialogContainer.addView(checkBox);
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(getString(R.string.prefDLensSaveImageTitle));
                b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Context activity = getActivity();
                        if(activity == null) {
                            return;
                        }
                        new AsyncTask<Void, Void, Intent>() {
                            private ProgressDialog progressDialog;

                            @Override
                            protected Intent doInBackground(Void... voids) {
                                // Runs on LensUtils.executor; the exported rows come from
                                // getSelectedIdsSql, which is every row of the current page when
                                // nothing is selected.
                                boolean saveImages = PreferenceHelper.getPreferences(activity)
                                        .getBoolean(getString(R.string.prefDLensSaveImage), true);
                                File tmpFile = DatabaseHelper.exportCollection(activity,
                                        getSelectedIdsSql(), saveImages, "");
                                // The authority must match a FileProvider declared in the
                                // manifest, or getUriForFile throws IllegalArgumentException.
                                Uri tmpUri = FileProvider.getUriForFile(activity,
                                        "quarobex.delverlens.fileprovider", tmpFile);

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("*/*");
                                intent.putExtra(Intent.EXTRA_STREAM, tmpUri);
                                return Intent.createChooser(intent, "Share Delver Lens file");
                            }

                            @Override
                            protected void onPostExecute(Intent intent) {
                                super.onPostExecute(intent);
                                if(isCancelled()) {
                                    return;
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(activity, getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                                }
                                progressDialog.dismiss();
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setMessage(getString(R.string.preparingFile));
                                // cancel(false) lets the export finish, but a cancelled AsyncTask
                                // does not reach onPostExecute, so no chooser starts.
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        cancel(false);
                                    }
                                });
                                progressDialog.show();
                            }
                        }.executeOnExecutor(LensUtils.executor);
                    }
                });
                b.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                b.setView(dialogContainer);
                b.show();
                // The share dialog closes while the image choice dialog stays.
                dismissShareDialog();
            }
        });

        v.findViewById(R.id.activityCaptureShareImages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }

                // The image, CSV and clipboard options differ only in the mode number given to
                // ShareDialog: 2 here, 1 for CSV, 0 for clipboard. The gate also receives the
                // selection SQL.
                BillingHelper.runWithSubscriptionGate(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // The gate's callback may run after the activity is gone, so it checks
                        // again.
                        if(activity != null && isAdded() && !activity.isFinishing()) {
                            new ShareDialog(activity, getSelectedIdsSql(), listName, 2, listCategory)
                                    .show();
                        }
                    }
                }, true, getSelectedIdsSql(), database, activity);
                dismissShareDialog();
            }
        });

        v.findViewById(R.id.activityCaptureShareCSV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }

                BillingHelper.runWithSubscriptionGate(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if(activity != null && isAdded() && !activity.isFinishing()) {
                            new ShareDialog(activity, getSelectedIdsSql(), listName, 1, listCategory)
                                    .show();
                        }
                    }
                }, true, getSelectedIdsSql(), database, activity);
                dismissShareDialog();
            }
        });

        v.findViewById(R.id.activityCaptureShareClipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }

                BillingHelper.runWithSubscriptionGate(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if(activity != null && isAdded() && !activity.isFinishing()) {
                            new ShareDialog(activity, getSelectedIdsSql(), listName, 0, listCategory)
                                    .show();
                        }
                    }
                }, true, getSelectedIdsSql(), database, activity);
                dismissShareDialog();
            }
        });

        // A dialog left with the same tag is removed first so taps do not stack them;
        // addToBackStack lets back remove it.
        v.findViewById(R.id.activityCaptureBuylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null || !isAdded()) {
                    return;
                }
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("BuyListDialog");
                if(prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                BuylistDialogFragment frag = BuylistDialogFragment.newInstance(getSelectedCardIds());
                frag.show(ft, "BuyListDialog");
                dismissShareDialog();
            }
        });

        v.findViewById(R.id.activityCaptureEBay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentActivity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }
                // Unlike the buylist option, this one runs through the subscription gate.
                BillingHelper.runWithSubscriptionGate(() -> {
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("eBayDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    ebay.sell.BuylistDialogFragment frag = ebay.sell.BuylistDialogFragment.newInstance(getSelectedCardIds());
                    frag.show(ft, "eBayDialog");
                }, true, null, database, activity);
                dismissShareDialog();
            }
        });

        v.findViewById(R.id.activityCaptureTCGplayer).setOnClickListener((view) ->
                shareToTcgPlayer(view));

        // Same collection rules, selection filter and 150-entry cap as shareToTcgPlayer, handed to
        // CardListActions.openCardKingdomCart.
        v.findViewById(R.id.activityCaptureCK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }
                List<String> cardVariantList = new ArrayList<>();
                List<Integer> quantityList = new ArrayList<>();
                if(autoWant) {
                    List<ListActions> myWantDecks = new LinkedList<>();
                    SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                    CategoryListFragment.collectWantedCards(database, myWantDecks, listId,
                            pref.getBoolean(activity.getString(R.string.prefAutoWantCountDecks), false));
                    if (pref.getBoolean(activity.getString(R.string.prefAutoWant), false)
                            && listCategory == 3) {
                        for (ListActions m : myWantDecks) {
                            if (m.selected) {
                                for (ListActions.ListEntry card : m.items) {
                                    if (!selectedIds.isEmpty() && !selectedIds.contains(card.listId)) {
                                        continue;
                                    }
                                    cardVariantList.add(card.listName);
                                    quantityList.add(card.category);
                                    if (cardVariantList.size() > 150) {
                                        break;
                                    }
                                }
                            }
                            if (cardVariantList.size() > 150) {
                                break;
                            }
                        }
                    }
                }
                if(!autoWant || listId == -1) {
                    Cursor c = database.rawQuery(
                            "SELECT data_names.name,cards.quantity,cards._id FROM cards "
                                    + "JOIN data_cards ON cards.card = data_cards._id "
                                    + "JOIN data_editions ON data_cards.edition = data_editions._id "
                                    + "JOIN data_names ON data_cards.name = data_names._id "
                                    + "JOIN lists ON cards.list = lists._id "
                                    + "WHERE cards.quantity > 0 AND " +
                                    ""
                                    + (listId == -1 ? "lists.category = " + listCategory
                                    : "lists._id = " + listId)
                            , null);
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        if (!selectedIds.isEmpty() && !selectedIds.contains(c.getInt(2))) {
                            continue;
                        }
                        cardVariantList.add(c.getString(0));
                        quantityList.add(c.getInt(1));
                        if (cardVariantList.size() > 150) {
                            break;
                        }
                    }
                    c.close();
                }

                if(cardVariantList.size() > 150) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Too many cards. Limiting to 150 entries.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    cardVariantList = cardVariantList.subList(0, 150);
                }

                CardListActions.openCardKingdomCart(cardVariantList, quantityList, activity, new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                dismissShareDialog();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(v);
        // The neutral button opens the how-to chooser.
        dialogBuilder.setNeutralButton("How to", (dialogInterface, i) -> {
            showHowToDialog(activity, dialogInterface, i);
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        // Created but not shown; showShareDialog shows it.
        dialog = dialogBuilder.create();
    }

    /**
     * Wires the search box, clear button, page changes, editor action and note button; needs
     * searchTask, which onCreateView creates first.
     */
    private void setupListeners() {
        if(getActivity() == null) {
            return;
        }
        // The clear button starts hidden; afterTextChanged shows it once there is text.
        if(searchClearButton.getVisibility() == View.VISIBLE) {
            searchClearButton.setVisibility(View.GONE);
        }
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change cancels a running suggestion task and starts a copy with the new
                // text, since an AsyncTask instance can execute only once.
                if(searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                    searchTask.cancel(false);
                }
                searchTask = searchTask.copy();
                searchTask.executeOnExecutor(LensUtils.executor, s.toString());
                if(s.toString().isEmpty()) {
                    searchClearButton.setVisibility(View.GONE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // A new page has its own rows, so the header label is cleared and the list reloaded
            // for it.
            @Override
            public void onPageSelected(int i) {
                lastGroupLabel = null;
                refreshList();
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a single list accepts quick adds. event is null for an IME action from the
                // soft keyboard; for a hardware Enter only key-up counts, so one press adds once.
                // Returning true consumes the action in every case.
                if(listId != -1) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        quickAddButton.performClick();
                    }
                }
                return true;
            }
        });

        noteButton.setOnClickListener((view) -> showListInfo(view));
    }

    /**
     * Stores the merge-by-edition box state. mergeCards reads the checkboxes themselves, so the
     * stored value only sets their starting state next time; the three handlers like it below do
     * the same for number, language and condition.
     */
    private void onMergeEditionChecked(CompoundButton compoundButton, boolean checked) {
        Context activity = getContext();
        if(activity == null || !isAdded()) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.prefMergeSameEdition), checked);
        editor.apply();
    }

    /**
     * Sets the handler for the group and sort dialog plus the quick add, advanced search and group
     * scroll buttons.
     */
    private void setupSortButton() {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        sortOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context activity = getActivity();
                if(activity == null) {
                    return;
                }
                // The dialog is rebuilt on each tap from the current orders.
                final AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.DialogTheme);
                b.setTitle("Group and sort by");

                LinearLayout dialogContainer = new LinearLayout(activity);
                dialogContainer.setOrientation(LinearLayout.VERTICAL);
                ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dialogContainer.setLayoutParams(containerParams);

                Resources resources = getResources();
                int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        10, resources.getDisplayMetrics());
                dialogContainer.setPadding(padding, padding, padding, padding);

                TextView groupByText = new TextView(activity);
                groupByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.body));
                groupByText.setText("Group by");
                groupByText.setTypeface(groupByText.getTypeface(), 1);
                groupByText.setTextColor(resources.getColor(R.color.textColor));
                groupByText.setPadding(padding, padding, padding, 0);
                groupByText.setGravity(Gravity.CENTER_VERTICAL);
                dialogContainer.addView(groupByText);

                // Finds the spinner row whose fragment equals the stored one; no match leaves row
                // 0.
                int position = 0;
                final List<String> list = new ArrayList<>();
                for(int i = 0; i < groupOptions.length; ++i) {
                    list.add((String)groupOptions[i][0]);
                    if(groupOrder.equals(groupOptions[i][1])) {
                        position = i;
                    }
                }

                Spinner groupOrderSpinner = new Spinner(activity);
                ArrayAdapter<String> aa = new ArrayAdapter<>(activity, R.layout.dropdown_custom, list);
                groupOrderSpinner.setAdapter(aa);
                // Spinner also reports its first selection to the listener once laid out, which
                // reapplies the order shown and reloads once; that order is row 0's when the
                // stored one matched none.
                groupOrderSpinner.setSelection(position);
                groupOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // ArrayAdapter's item id equals the position, so id indexes groupOptions
                        // in the order the labels were added.
                        setGroupOrder((String)groupOptions[(int)id][1]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                dialogContainer.addView(groupOrderSpinner);

                CheckBox groupDescBox = new CheckBox(activity);
                groupDescBox.setText(getString(R.string.prefSortDecTitle));
                // The box state reflects the stored direction.
                groupDescBox.setChecked(sortGroupDesc.equals("DESC"));
                groupDescBox.setPadding(padding, padding, padding, padding);
                float textSize = getResources().getDimension(R.dimen.h3);
                groupDescBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                groupDescBox.setOnCheckedChangeListener((compoundButton, checked) -> {
                    onSortGroupDescChanged(compoundButton, checked);
                });
                dialogContainer.addView(groupDescBox);

                TextView sortByText = new TextView(activity);
                sortByText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.body));
                sortByText.setText("Sort by");
                sortByText.setTypeface(sortByText.getTypeface(), 1);
                sortByText.setTextColor(resources.getColor(R.color.textColor));
                sortByText.setPadding(padding, padding, padding, 0);
                sortByText.setGravity(Gravity.CENTER_VERTICAL);
                dialogContainer.addView(sortByText);

                position = 0;
                final List<String> slist = new ArrayList<>();
                for(int i = 0; i < sortOptions.length; ++i) {
                    slist.add((String)sortOptions[i][0]);
                    if(sortOrder.equals(sortOptions[i][1])) {
                        position = i;
                    }
                }

                Spinner sortOrderSpinner = new Spinner(activity);
                ArrayAdapter<String> saa = new ArrayAdapter<>(activity, R.layout.dropdown_custom, slist);
                sortOrderSpinner.setAdapter(saa);
                sortOrderSpinner.setSelection(position);
                sortOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        setSortOrder((String)sortOptions[(int)id][1]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                dialogContainer.addView(sortOrderSpinner);

                CheckBox sortOrderDesc = new CheckBox(activity);
                sortOrderDesc.setText(getString(R.string.prefSortDecTitle));
                sortOrderDesc.setChecked(sortDesc.equals("DESC"));
                sortOrderDesc.setPadding(padding, padding, padding, padding);
                sortOrderDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                sortOrderDesc.setOnCheckedChangeListener((compoundButton, checked) -> {
                    onSortDescChanged(compoundButton, checked);
                });
                dialogContainer.addView(sortOrderDesc);

                // Every change is applied as it is made, so OK only closes.
                b.setNeutralButton(activity.getResources().getString(R.string.ok), null);
                b.setView(dialogContainer);
                b.show();
            }

            // Stores 'ASC' or 'DESC' under prefSortDesc plus the category number and reloads;
            // onSortGroupDescChanged below does the same for the group direction.
            private void onSortDescChanged(CompoundButton compoundButton, boolean checked) {
                Context activity = getActivity();
                if(activity == null) {
                    return;
                }
                sortDesc = (checked ? "DESC" : "ASC");
                SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                SharedPreferences.Editor e = pref.edit();
                e.putString(activity.getString(R.string.prefSortDesc) + listCategory, sortDesc);
                e.apply();
                refreshList();
            }

            private void onSortGroupDescChanged(CompoundButton compoundButton, boolean checked) {
                Context activity = getActivity();
                if(activity == null) {
                    return;
                }
                sortGroupDesc = (checked ? "DESC" : "ASC");
                SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                SharedPreferences.Editor e = pref.edit();
                e.putString(activity.getString(R.string.prefSortGroupDesc) + listCategory, sortGroupDesc);
                e.apply();
                refreshList();
            }
        });

        advancedSearchButton.setOnClickListener((view) -> onAdvancedSearchClicked(view));
        // The quick add handler keeps the activity read when the buttons were wired.
        quickAddButton.setOnClickListener((view) -> quickAddCard(activity, view));
        scrollDownButton.setOnClickListener((view) -> scrollToNextGroup(view));
        scrollUpButton.setOnClickListener((view) -> scrollToPreviousGroup(view));
    }

    private void onMergeNumberChecked(CompoundButton compoundButton, boolean checked) {
        Context activity = getContext();
        if(activity == null || !isAdded()) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.prefMergeSameNumber), checked);
        editor.apply();
    }

    /**
     * Deselects the row at position on the current page, then redoes its look, the title and the
     * stats, which count only selected rows while any are selected.
     */
    private void removeFromSelection(int position) {
        int id = pagerAdapter.getCurrentCards().get(position).cardId;
        selectedIds.remove(id);
        pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
        updateActionBar();
        updateStats();
    }

    private void onMergeLanguageChecked(CompoundButton compoundButton, boolean checked) {
        Context activity = getContext();
        if(activity == null || !isAdded()) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.prefMergeSameLanguage), checked);
        editor.apply();
    }

    private void onMergeConditionChecked(CompoundButton compoundButton, boolean checked) {
        Context activity = getContext();
        if(activity == null || !isAdded()) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getString(R.string.prefMergeSameCondition), checked);
        editor.apply();
    }

    /**
     * The title bar follows the selection: with none, the list name on colorPrimary and every
     * selection item hidden; with some, the selected count on colorStatus and one action made
     * visible, copy for autoWant lists, move for category 3, delete otherwise.
     */
    private void updateActionBar() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        androidx.appcompat.app.ActionBar ab =
                ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
        if(ab == null) {
            return;
        }
        if(selectedIds.isEmpty()) {
            int color = getResources().getColor(R.color.colorPrimary);
            appBarLayout.setBackgroundColor(color);
            ab.setBackgroundDrawable(new ColorDrawable(color));
            ab.setTitle(listName);
            // Menu items exist only after setupMenu.
            if(selectionMenuItem != null) {
                selectionMenuItem.setVisible(false);
                deleteMenuItem.setVisible(false);
                moveMenuItem.setVisible(false);
                copyMenuItem.setVisible(false);
            }
        } else {
            int color = getResources().getColor(R.color.colorStatus);
            appBarLayout.setBackgroundColor(color);
            ab.setBackgroundDrawable(new ColorDrawable(color));
            ab.setTitle(String.valueOf(selectedIds.size()));
            if(selectionMenuItem != null) {
                selectionMenuItem.setVisible(true);
                if(autoWant) {
                    copyMenuItem.setVisible(true);
                } else if(listCategory == 3) {
                    moveMenuItem.setVisible(true);
                } else {
                    deleteMenuItem.setVisible(true);
                }
            }
        }
    }

    private void mergeCardsConfirmed(CheckBox sameEdition, CheckBox sameNumber, CheckBox sameLanguage, CheckBox sameCondition, DialogInterface dialog, int which) {
        // Passes the four box states plus sameList true, so this dialog merges only rows in the
        // same list and tab.
        mergeCards(sameEdition.isChecked(), sameNumber.isChecked(), sameLanguage.isChecked(), sameCondition.isChecked(), true);
    }

    private void markRefreshPending() {
        refreshPending = true;
    }

    /**
     * With fill, copies each card's current price into price_acquired: cards.price when not 0,
     * else the foil or normal market price, with the whole value times PriceManager.exchangeRate
     * and 0 when nothing is found. A foil card with no own price, price_foil 2.00 and rate 0.9
     * gets 1.80. Without fill, value goes to every row.
     */
    public void setPriceAcquired(float value, boolean fill) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        String query;
        if (fill) {
            query = "UPDATE cards SET price_acquired = "
                    + "IFNULL((SELECT (CASE WHEN cards.price <> 0 THEN cards.price ELSE "
                    + "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil "
                    + "ELSE prices.price.price END)END) FROM data_cards "
                    + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                    + "WHERE cards.card = data_cards._id), 0) * " + PriceManager.exchangeRate
                    + " WHERE _id IN " + ids;
        } else {
            query = "UPDATE cards SET price_acquired = " + value + " WHERE _id IN " + ids;
        }
        database.execSQL(query);

        // Clears the selection and reloads, like the other bulk setters below.
        clearSelection();
        refreshList();
    }

    /**
     * Offers every edition for the add-all dialog; list and idList fill in the same cursor order,
     * so spinner positions line up with ids.
     */
    public void addEdition(final Runnable onDone) {
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.DialogTheme);
        b.setTitle(getString(R.string.activityCaptureActionAddEdition));

        Cursor c = database.rawQuery("SELECT DISTINCT data_editions._id,data_editions.name "
                + "FROM data_editions "
                + "ORDER BY data_editions.name", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing.
        c.moveToFirst();

        final List<String> list = new ArrayList<>();
        final List<Integer> idList = new ArrayList<>();
        while(!c.isAfterLast()) {
            idList.add(c.getInt(0));
            list.add(c.getString(1));
            c.moveToNext();
        }
        c.close();

        final Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_custom, list);
        spinner.setAdapter(dataAdapter);
        // The package's AddAllDialogListener asks first and adds the cards in a cancellable task.
        b.setPositiveButton(getString(R.string.add),
                new quarobex.delverlens.lists.AddAllDialogListener(this, list, spinner, idList, onDone));
        b.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
        b.setView(spinner);
        b.show();
    }

    /**
     * Replaces any advanced search dialog still present, passing the list, category, current tab
     * and search text; the dialog's callback reloads the list.
     */
    public void showAdvancedSearch() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("advancedSearchDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        advancedSearchDialog = AdvancedSearchDialog
                .newListDialog(listId, listCategory, viewPager.getCurrentItem(),
                        searchEdit.getText().toString(), () -> refreshList());
        advancedSearchDialog.show(ft, "advancedSearchDialog");
    }

    /**
     * Writes condition to every row in the selection SQL, which is the whole current page when
     * nothing is selected.
     */
    public void setCondition(String condition) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("condition", condition);
        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Inserts copies of the rows into targetListId and tab with new ids, keeping card, foil,
     * price, quantity, image, creation, note, condition, language and general; the other columns
     * take the table defaults. The originals stay where they were.
     */
    public void copyToList(int targetListId, int tab) {
        String ids = getSelectedIdsSql();
        if (ids.isEmpty()) {
            return;
        }
        String query = "INSERT INTO cards(card,foil,price,quantity,image,creation,note," +
                "condition,language,general,tab,list) " +
                " SELECT card,foil,price,quantity,image,creation,note,condition,language,general," +
                tab + "," + targetListId + " FROM cards WHERE _id IN " + ids;
        database.execSQL(query);

        clearSelection();
        refreshList();
    }

    public void confirmDeleteSelected() {
        // This local String hides the selectedIds field for the rest of the method.
        final String selectedIds = getSelectedIdsSql();
        if (selectedIds.isEmpty()) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        // The count comes from getSelectedCardIds while the statement uses the id SQL; both mean
        // the whole page when nothing is selected.
        int selected = getSelectedCardIds().size();
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(String.format(Locale.US, "Delete %d cards?", selected));
        b.setMessage(String.format(Locale.US,
                "Are you sure you want to delete %d cards? Cards will be deleted permanently!", selected));
        b.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            deleteCardsByIds(selectedIds, dialog, which);
        });
        b.setNegativeButton(getString(R.string.cancel), null);
        b.show();
    }

    /**
     * Nulls the image and sets downloaded_img to 0, which makes these rows eligible again for
     * fetchImages.
     */
    public void clearImages() {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("image", (byte[]) null);
        values.put("downloaded_img", 0);
        String plist = "_id IN " + ids;
        database.update("cards", values, plist,null);

        clearSelection();
        refreshList();
    }

    /**
     * Downloads images for the selected rows, or the whole page, one at a time in the background
     * behind a horizontal progress dialog.
     */
    public void fetchImages() {
        final Context activity = getActivity();
        if(activity == null) {
            return;
        }
        new AsyncTask<Void, Integer, Void>() {
            private ProgressDialog progressDialog;
            // Filled in onPreExecute on the UI thread before doInBackground reads it.
            private ArrayList<Integer> cardIds;

            @Override
            protected Void doInBackground(Void... params) {
                for(int i = 0; i < cardIds.size(); ++i) {
                    publishProgress(i);
                    // Rows that already have a downloaded image are skipped.
                    String query = "SELECT multiverseid,data_cards._id,data_cards.edition "
                            + "FROM data_cards "
                            + "JOIN cards ON data_cards._id = cards.card "
                            + "WHERE cards._id = "
                            + String.valueOf(cardIds.get(i)) + " AND (cards.downloaded_img = 0 OR cards.image IS NULL)";
                    Cursor c = database.rawQuery(query, null);
                    if (c.getCount() < 1) {
                        c.close();
                        continue;
                    }
                    c.moveToFirst();
                    int dataCardId = c.getInt(1);
                    int edition = c.getInt(2);
                    c.close();

                    // Up to three tries per card; any exception, such as a failed download or a
                    // null bitmap, moves to the next try, and after three the card is left as it
                    // was.
                    for(int j = 0; j < 3; ++j) {
                        try {
                            // The template is filled with the edition, then the data_cards id,
                            // zero-padded: edition 12 and id 345 become 0012 and 000345.
                            String url = String.format(Locale.US, LensUtils.getImageUrl(activity, "http://images.cards.example/img/%04d/%06d.jpg"),
                                    edition, dataCardId);
                            InputStream is = (InputStream)new URL(url).getContent();
                            Bitmap b = BitmapFactory.decodeStream(is);
                            is.close();
                            // Cancellation is checked before the image is written, so a cancelled
                            // run stops without storing it.
                            if(isCancelled()) {
                                return null;
                            }
                            // Crops 10 px off every edge: a 200x280 image becomes 180x260 taken
                            // from (10,10).
                            b = Bitmap.createBitmap(b, 10, 10, b.getWidth() - 20, b.getHeight() - 20);
                            b = LensUtils.resizeBitmap(b, activity);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Stored as JPEG at quality 95, together with downloaded_img 1.
                            b.compress(Bitmap.CompressFormat.JPEG, 95, baos);

                            ContentValues values = new ContentValues();
                            values.put("image", baos.toByteArray());
                            values.put("downloaded_img", 1);

                            if(isCancelled()) {
                                return null;
                            }
                            String plist = "_id = " + String.valueOf(cardIds.get(i));
                            database.update("cards", values, plist, null);
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The dialog may already be gone, e.g. when the activity was closed; errors here
                // are ignored.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch(Exception e) {
                }

                // Rebinds the page so new images show; the adapter is null when the page is gone.
                RecyclerView.Adapter r = pagerAdapter.getCurrentAdapter();
                if(r != null) {
                    r.notifyDataSetChanged();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);

                progressDialog.setProgress(progress[0]);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                cardIds = getSelectedCardIds();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(false);
                // The bar counts cards, one step per id.
                progressDialog.setMax(cardIds.size());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.fetchingImages));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(false) lets the current download end, the isCancelled checks keep
                        // it from being stored, and the reload shows what was saved so far.
                        cancel(false);
                        refreshList();
                    }
                });
                progressDialog.show();
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Moves the selected rows to another printing of the same name in an edition all of them
     * share.
     */
    public void setEdition(final Runnable onDone) {
        final String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        final Context activity = getActivity();
        if(activity == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.DialogTheme);
        b.setTitle(getString(R.string.activityCaptureActionEdition));

        // For each distinct name among the selected rows, lists every edition that name appears
        // in. Column 0 is the data_names id, 1 the edition id, 2 the edition name.
        Cursor c = database.rawQuery(
                "SELECT DISTINCT data_cards.name,data_cards.edition,data_editions.name "
                        + "FROM (SELECT data_cards.name, data_cards.edition "
                        + "FROM cards "
                        + "JOIN data_cards ON cards.card = data_cards._id "
                        + "WHERE cards._id IN "
                        + ids + ") A "
                        + "JOIN data_cards ON A.name = data_cards.name "
                        + "JOIN data_editions ON data_cards.edition = data_editions._id", null);
        c.moveToFirst();

        // editionIds maps a label to its id for the chosen spinner row, editionNames an id to its
        // label, cardEditions each name to its editions.
        final Map<String, Integer> editionIds = new HashMap<>();
        Map<Integer, String> editionNames = new HashMap<>();
        Map<Integer, List<Integer>> cardEditions = new HashMap<>();
        while(!c.isAfterLast()) {
            if(cardEditions.containsKey(c.getInt(0))) {
                cardEditions.get(c.getInt(0)).add(c.getInt(1));
            } else {
                List<Integer> eds = new ArrayList<>();
                eds.add(c.getInt(1));
                cardEditions.put(c.getInt(0), eds);
            }
            editionIds.put(c.getString(2), c.getInt(1));
            editionNames.put(c.getInt(1), c.getString(2));
            c.moveToNext();
        }
        c.close();

        // Intersects the edition lists so only editions holding every selected name remain:
        // {1,2,3} and {2,3,5} leave {2,3}. The first list serves as the running result, and the
        // loop stops once it is empty.
        List<Integer> commonEditions = null;
        for(Map.Entry<Integer, List<Integer>> e : cardEditions.entrySet()) {
            if(commonEditions == null) {
                commonEditions = e.getValue();
            } else {
                commonEditions.retainAll(e.getValue());
            }
            if(commonEditions.isEmpty()) {
                break;
            }
        }
        // null means the query returned no rows; an empty list means no shared edition.
        if(commonEditions == null) {
            Toast.makeText(activity, getString(R.string.noCommonEdition), Toast.LENGTH_SHORT).show();
            return;
        }
        if(commonEditions.isEmpty()) {
            Toast.makeText(activity, getString(R.string.noCommonEdition), Toast.LENGTH_SHORT).show();
            return;
        }
        final List<String> list = new ArrayList<>();
        for(Integer e : commonEditions) {
            list.add(editionNames.get(e));
        }
        // Labels are sorted by name; editionIds maps the chosen label back to its id.
        Collections.sort(list);

        final Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_custom, list);
        spinner.setAdapter(dataAdapter);

        b.setPositiveButton(getString(R.string.set),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selStr = list.get(spinner.getSelectedItemPosition());
                        // Sets each row to the lowest data_cards._id with the same name in the
                        // chosen edition; rows already in that edition are left out, so they keep
                        // their own printing.
                        String query =
                                "UPDATE cards SET card = "
                                        + "(SELECT min(_id) FROM data_cards "
                                        + "WHERE data_cards.edition = " + String.valueOf(editionIds.get(selStr))
                                        + " AND data_cards.name = "
                                        + " (SELECT c.name FROM data_cards c WHERE c._id = cards.card))"
                                        + " WHERE _id IN " + ids + " AND _id NOT IN ("
                                        + "SELECT cards._id FROM cards "
                                        + "JOIN data_cards ON cards.card = data_cards._id "
                                        + "WHERE data_cards.edition = "
                                        + String.valueOf(editionIds.get(selStr))
                                        + ")";
                        database.execSQL(query);
                        // Unlike the other bulk setters, the selection is not cleared here.
                        onDone.run();
                        refreshList();
                    }
                });
        b.setNegativeButton(activity.getResources().getString(R.string.cancel), null);
        b.setView(spinner);
        b.show();
    }

    public void setFoil(boolean foil) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        // ContentValues stores the boolean as 1 or 0.
        values.put("foil", foil);

        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    public void setLanguage(String language) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("language", language);
        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Merge options dialog; each box starts from its preference, and setChecked fires the
     * listener, which only stores the value just read.
     */
    public void showMergeDialog() {
        Context activity = getContext();
        if(activity == null || !isAdded()) {
            return;
        }
        LinearLayout dialogContainer = new LinearLayout(activity);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialogContainer.setLayoutParams(containerParams);
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        dialogContainer.setPadding(padding, padding, padding, padding);

        CheckBox box;
        box = new CheckBox(activity);
        box.setText(getString(R.string.listMergeCardsEdition));
        box.setOnCheckedChangeListener((compoundButton, checked) -> {
            onMergeEditionChecked(compoundButton, checked);
        });
        box.setChecked(PreferenceHelper.getPreferences(activity)
                .getBoolean(getString(R.string.prefMergeSameEdition), false));
        dialogContainer.addView(box);

        CheckBox box2;
        box2 = new CheckBox(activity);
        box2.setText(getString(R.string.listMergeCardsNumbers));
        box2.setOnCheckedChangeListener((compoundButton, checked) -> {
            onMergeNumberChecked(compoundButton, checked);
        });
        box2.setChecked(PreferenceHelper.getPreferences(activity)
                .getBoolean(getString(R.string.prefMergeSameNumber), false));
        dialogContainer.addView(box2);

        CheckBox box3;
        box3 = new CheckBox(activity);
        box3.setText(getString(R.string.listMergeCardsLanguages));
        box3.setOnCheckedChangeListener((compoundButton, checked) -> {
            onMergeLanguageChecked(compoundButton, checked);
        });
        box3.setChecked(PreferenceHelper.getPreferences(activity)
                .getBoolean(getString(R.string.prefMergeSameLanguage), false));
        dialogContainer.addView(box3);

        CheckBox box4;
        box4 = new CheckBox(activity);
        box4.setText(getString(R.string.listMergeCardsConditions));
        box4.setOnCheckedChangeListener((compoundButton, checked) -> {
            onMergeConditionChecked(compoundButton, checked);
        });
        box4.setChecked(PreferenceHelper.getPreferences(activity)
                .getBoolean(getString(R.string.prefMergeSameCondition), false));
        dialogContainer.addView(box4);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.activityCaptureActionMerge));
        builder.setMessage(getString(R.string.listMergeCardsWarning));
        // Box states are read when OK is pressed.
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            mergeCardsConfirmed(box, box2, box3, box4, dialog, which);
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setView(dialogContainer);
        builder.show();
    }

    /**
     * Folds selected rows that match on name and combined foil flag, plus the chosen keys, into
     * one row per group holding the summed quantity.
     */
    public void mergeCards(boolean sameEdition, boolean sameNumber, boolean sameLanguage, boolean sameCondition, boolean sameList) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }

        // The page's own conditions as in refreshList, without the search text: the list (or every
        // list for -1), the tab when there are several, joinSql and filterSql.
        String pageIdsSql = "SELECT cards._id FROM cards "
                + "JOIN data_cards ON cards.card = data_cards._id "
                + "JOIN data_names ON data_cards.name = data_names._id "
                + "JOIN data_editions ON data_cards.edition = data_editions._id "
                + "JOIN lists ON cards.list = lists._id "
                + joinSql
                + (listId != -1 ? " WHERE cards.list = " + listId : " WHERE 1=1")
                + (tabTitles.length == 1 ? "" : " AND cards.tab = " + viewPager.getCurrentItem())
                + " " + filterSql;
        // One row per group of two or more: column 0 the highest _id, which survives, 2 the summed
        // quantity, 9 the comma list of every id. Rows 5 with quantity 2 and 8 with quantity 1 of
        // one card give survivor 8 with quantity 3. sameList adds list and tab to the keys.
        String query = "SELECT * FROM (SELECT max(cards._id),count(cards._id) AS count,"
                + "sum(cards.quantity),data_cards.name,(cards.foil OR data_cards.foil),"
                + "data_cards.edition,data_cards.number,cards.language,"
                + "cards.condition,group_concat(cards._id),cards.list FROM cards "
                + "JOIN data_cards ON data_cards._id = cards.card "
                + "WHERE cards._id IN " + ids + " AND cards._id IN (" + pageIdsSql + ")"
                + " GROUP BY data_cards.name, (cards.foil OR data_cards.foil)"
                + (sameList ? ",cards.list, cards.tab" : "")
                + (sameEdition ? ",data_cards.edition" : "")
                + (sameNumber ? ",data_cards.number" : "")
                + (sameLanguage ? ",cards.language" : "")
                + (sameCondition ? ",cards.condition" : "")
                + ") WHERE count > 1";
        Cursor c = database.rawQuery(query, null);
        c.moveToFirst();
        // Every update and delete commits together at setTransactionSuccessful.
        database.beginTransaction();
        while(!c.isAfterLast()) {
            // The survivor takes the group's total quantity.
            query = "UPDATE cards SET quantity = " + c.getString(2)
                    + " WHERE _id = " + c.getString(0);
            database.execSQL(query);
            // The other rows of the group are deleted only when they also pass the page's list,
            // tab, joinSql and filterSql conditions. A row outside them stays, and its copies
            // are not counted in the sum.
            query =
                    "DELETE FROM cards WHERE "
                            + " _id <> " + c.getString(0)
                            + " AND _id IN (" + c.getString(9) + ") AND _id IN ("
                            + pageIdsSql
                            + ")";
            database.execSQL(query);
            c.moveToNext();
        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        clearSelection();
        refreshList();
    }

    /**
     * Reassigns the rows' list and tab in place, so their ids and all other columns stay.
     */
    public void moveToList(int targetListId, int tab) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("list", targetListId);
        values.put("tab", tab);
        String plist = "_id in " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Sets cards.price to the row's current price times multiplier: its own price when above 0,
     * else a price read through the inner SELECT on data_cards, whose unqualified names resolve to
     * data_cards columns before the outer cards row; nothing found counts as 0. A price of 2.50
     * with multiplier 2 gives 5.00.
     */
    public void setPriceMultiplier(float multiplier) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        String query =
                "UPDATE cards SET price = IFNULL((SELECT CASE WHEN price > 0 THEN "
                        + "price ELSE (SELECT (CASE WHEN foil = 1 THEN price_foil ELSE price_mid END) FROM data_cards WHERE data_cards._id = card) "
                        + "END), 0) * " + multiplier + " WHERE cards._id IN " + ids;
        database.execSQL(query);

        clearSelection();
        refreshList();
    }

    /**
     * Writes the same note, the text the Tag grouping and the search read, to every row.
     */
    public void setNote(String note) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("note", note);

        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Writes one custom price to every row; the queries prefer a cards.price above 0 over market
     * prices.
     */
    public void setPrice(float value) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("price", value);

        String plist = "_id in " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Writes the publish flag, stored as 1 or 0, to every row.
     */
    public void setPublish(boolean publish) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("publish", publish);
        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Writes the same quantity to every row; 0 keeps the rows, and the cart shares skip them since
     * they require quantity above 0.
     */
    public void setQuantity(int value) {
        String ids = getSelectedIdsSql();
        if(ids.isEmpty()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("quantity", value);

        String plist = "_id IN " + ids;
        database.update("cards", values, plist, null);

        clearSelection();
        refreshList();
    }

    /**
     * Lets the user pick 1 to 10 columns, stores the value, applies it to the pages that exist and
     * reloads; pages made later read the stored value in setupRecycler.
     */
    public void showColumnPicker() {
        final Context activity = getActivity();
        if(activity == null) {
            return;
        }
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(1);
        picker.setMaxValue(10);
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        int defaultValue = pref.getInt(activity.getString(R.string.prefColumns), 1);
        picker.setValue(defaultValue);
        final AlertDialog.Builder b = new AlertDialog.Builder(activity,
                R.style.DialogTheme);
        b.setTitle(activity.getString(R.string.prefColumnsTitle));
        b.setPositiveButton(activity.getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                columns = picker.getValue();

                SharedPreferences pref = PreferenceHelper.getPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(activity.getString(R.string.prefColumns), columns);
                editor.apply();

                pagerAdapter.applyColumns();
                refreshList();
            }
        });
        b.setNegativeButton(activity.getString(R.string.cancel), null);
        b.setView(picker);
        b.show();
    }

    /**
     * Puts freshly scanned cards at the top of the current page without a reload, grouped as
     * 'Recently scanned'.
     */
    public void loadRecentlyScanned(List<Integer> cards) {
        Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        // An empty list returns before the id list is built, which needs at least one id.
        if(cards.isEmpty()) {
            return;
        }
        // Builds '(a,b,c)' for the IN clause.
        String ids = "(" + String.valueOf(cards.get(0));
        for(int i = 1; i < cards.size(); ++i) {
            ids += ",";
            ids += String.valueOf(cards.get(i));
        }
        ids += ")";
        // Same leading columns as refreshList, but 16 is reserved, 17 the printing id and 18 the
        // edition id. The price is cards.price when above 0, else the foil or normal market price
        // times exchangeRate.
        Cursor c =
                database.rawQuery(
                        "SELECT cards._id,data_names.name,(cards.foil OR data_cards.foil),"
                                + "(CASE WHEN cards.price > 0 THEN cards.price ELSE "
                                + "CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) "
                                + "THEN prices.price.price_foil ELSE prices.price.price END *"
                                + PriceManager.exchangeRate + " END),data_editions.name,"
                                + "data_cards.rarity,data_editions.tl_abb,cards.quantity,"
                                + "cards.note,data_names.type_code,"
                                + "data_names.cmana,data_cards.number,cards.language,"
                                + "cards.condition,cards.publish,cards.downloaded_img,"
                                + "data_names.reserved,cards.card,data_editions._id "
                                + "FROM cards "
                                + "JOIN data_cards ON cards.card = data_cards._id "
                                + "JOIN data_names ON data_cards.name = data_names._id "
                                + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                                + "JOIN data_editions ON data_cards.edition = data_editions._id "
                                + "WHERE cards._id IN " + ids, null);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            CardListActions i = new CardListActions();
            i.cardId = c.getInt(0);
            i.variantId = c.getInt(17);
            i.editionId = c.getInt(18);
            i.name = c.getString(1);
            i.foil = c.getInt(2) == 1;
            i.reserved = c.getInt(16) == 1;
            i.price = c.getFloat(3);
            i.quantity = c.getInt(7);
            i.typeCode = c.getInt(9);
            i.manaValue = c.getInt(10);
            i.imageDownloaded = c.getInt(15) == 1;
            i.rarity = c.getString(5);
            // Refresh flags make the adapter redraw image, icons and text for these new rows.
            i.refreshImage = true;
            i.refreshIcons = true;
            i.refreshText = true;
            // Freshly scanned rows get the price alert and the copies and wants notices.
            i.checkPriceAlert = true;
            i.checkCopies = true;
            i.checkWants = true;
            String groupName = "Recently scanned";
            i.group = groupName;

            // Edition icon: tries edition_ plus the lowercased abbreviation, then the abbreviation
            // without its first character, then set_fallback; 'ABC' tries edition_abc, then
            // edition_bc. These lookups are not cached here.
            String editionDrawableName = "edition_" + c.getString(6);
            i.editionIcon = activity.getResources().getIdentifier(
                    editionDrawableName.toLowerCase(),
                    "drawable",
                    activity.getPackageName());
            if(i.editionIcon == 0) {
                editionDrawableName = "edition_" + c.getString(6).substring(1);
                i.editionIcon = activity.getResources().getIdentifier(
                        editionDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
            }

            if(i.editionIcon == 0) {
                i.editionIcon = R.drawable.set_fallback;
            }

            // The label is the first three characters in upper case: 'English' gives 'ENG', 'EN'
            // stays 'EN'.
            String languageText = c.getString(12).toUpperCase().substring(0,
                    Math.min(c.getString(12).length(), 3));
            i.languageLabel = languageText;
            // The drawable name is the lower-case text with spaces as underscores, e.g. 'Near
            // Mint' gives near_mint.
            String languageDrawableName = c.getString(12).toLowerCase().replace(" ", "_");
            if (drawableIdCache.containsKey(languageDrawableName)) {
                i.languageIcon = drawableIdCache.get(languageDrawableName);
            } else {
                i.languageIcon = activity.getResources().getIdentifier(
                        languageDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                drawableIdCache.put(languageDrawableName, i.languageIcon);
            }

            String conditionText = c.getString(13).toUpperCase().substring(0,
                    Math.min(c.getString(13).length(), 3));
            i.conditionLabel = conditionText;
            String conditionDrawableName = c.getString(13).toLowerCase().replace(" ",
                    "_");
            if (drawableIdCache.containsKey(conditionDrawableName)) {
                i.conditionIcon = drawableIdCache.get(conditionDrawableName);
            } else {
                i.conditionIcon = activity.getResources().getIdentifier(
                        conditionDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                drawableIdCache.put(conditionDrawableName, i.conditionIcon);
            }

            // The description reads '#' + collector number + ' ' + the reserved marker when
            // reserved + edition name.
            String bottomText = "#"
                    + c.getString(11)
                    + " "
                    + (i.reserved ? "RL\u066d" : "")
                    + c.getString(4);
            String subText = c.getString(8);
            i.hasNote = !subText.isEmpty();
            i.note = subText;
            i.published = c.getInt(14) == 1;

            i.description = bottomText;

            // Each row goes to index 0, so the cursor's last row ends up first.
            pagerAdapter.getCurrentCards().add(0, i);
            c.moveToNext();
        }
        c.close();
        if(cards.size() > 0) {
            pagerAdapter.getCurrentAdapter().notifyItemRangeInserted(0, cards.size());
        } else {
            pagerAdapter.getCurrentAdapter().notifyItemInserted(0);
        }
        if(pagerAdapter.getCurrentCards().size() > 1) {
            pagerAdapter.getCurrentAdapter().notifyItemChanged(1);
        }
        // Shows the merge link so the new rows can be folded into existing ones; the next
        // refreshList hides it.
        mergeCardsText.setVisibility(View.VISIBLE);
        pagerAdapter.getCurrentRecyclerView().scrollToPosition(0);
    }

    void onItemDeleteRequested(int adapterPos) {
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        // The preference defaults to false, so without it swipes use the undo snackbar.
        boolean ask = pref.getBoolean(activity.getString(R.string.prefDeleteConfirmation), false);

        if(ask) {
            confirmDeleteCard(adapterPos);
        } else {
            deleteCardWithUndo(adapterPos);
        }
    }

    /**
     * Adds the row's cards._id and redoes its look, the title and the stats.
     */
    public void selectItem(int position) {
        int id = pagerAdapter.getCurrentCards().get(position).cardId;
        selectedIds.add(id);
        pagerAdapter.getCurrentAdapter().notifyItemChanged(position);
        updateActionBar();
        updateStats();
    }

    /**
     * Adds every row of the current page; ids selected on other pages stay.
     */
    public void selectAll() {
        Collection<CardListActions> cards = pagerAdapter.getCurrentCards();
        for (CardListActions c : cards) {
            if(selectedIds.contains(c.cardId)) {
                continue;
            }
            selectedIds.add(c.cardId);
        }
        pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
        updateActionBar();
        updateStats();
    }

    /**
     * Empties the whole set, ids from other pages too, then rebinds the current page.
     */
    public void clearSelection() {
        selectedIds.clear();
        pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
        updateActionBar();
        updateStats();
    }

    /**
     * Rebuilds the dialog on every call, so the options see the current selection and preferences.
     */
    public void showShareDialog() {
        showShareOptions();
        dialog.show();
    }

    /**
     * Flips each row of the current page; ids of rows not on this page keep their state.
     */
    public void invertSelection() {
        Collection<CardListActions> cards = pagerAdapter.getCurrentCards();
        for (CardListActions c : cards) {
            if(selectedIds.contains(c.cardId)) {
                selectedIds.remove(c.cardId);
            } else {
                selectedIds.add(c.cardId);
            }
        }
        pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
        updateActionBar();
        updateStats();
    }

    /**
     * Returns false when it used the back press: it closes the share dialog, or clears the search,
     * or clears the selection, checked in that order. Otherwise it commits any pending delete and
     * returns true.
     */
    public boolean onBackPressed() {
        if(dialog != null && dialog.isShowing()) {
            dismissShareDialog();
            return false;
        }
        if(!searchEdit.getText().toString().isEmpty()) {
            searchEdit.setText("");
            return false;
        }
        if(selectedIds.isEmpty()) {
            if(undoSnackbar != null) {
                deleteCardById(pendingDeleteId);
                pendingDeleteId = -1;
                undoSnackbar.dismiss();
            }
            return true;
        }
        clearSelection();
        return false;
    }

    /**
     * Selects every row from the top of the page down to the last selected row: with row 4 the
     * last selected, rows 0 to 4 end up selected. With none selected, only row 0 is selected.
     */
    public void selectRangeToEnd() {
        List<CardListActions> cards = pagerAdapter.getCurrentCards();
        int i = cards.size() - 1;
        for(; i >= 0; --i) {
            if(selectedIds.contains(cards.get(i).cardId)) {
                break;
            }
        }
        if(i < 0) {
            i = 0;
        }
        for(; i >= 0; --i) {
            selectedIds.add(cards.get(i).cardId);
        }
        pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
        updateActionBar();
        updateStats();
    }

    /**
     * Returns the ids as '(a,b,c)' for IN clauses: the selected ids when any, else every row of
     * the current page. An empty page gives '()', which SQLite takes as an empty list matching
     * nothing.
     */
    public String getSelectedIdsSql() {
        String ids = "(";
        if(selectedIds.isEmpty()) {
            for (CardListActions i : pagerAdapter.getCurrentCards()) {
                // The comma goes before every id except the first.
                ids += (ids.equals("(") ? "" : ",");
                ids += String.valueOf(i.cardId);
            }
        } else {
            for (int i : selectedIds) {
                ids += (ids.equals("(") ? "" : ",");
                ids += String.valueOf(i);
            }
        }
        ids += ")";
        return ids;
    }

    /**
     * null leaves a part as it was and an empty string clears it; nothing reloads here. filterSql
     * is appended after the WHERE conditions, so it must be empty or start with a connective such
     * as AND.
     */
    public void setFilters(String filterSqlParam, String joinSqlParam) {
        if(filterSqlParam != null) {
            this.filterSql = filterSqlParam;
        }
        if(joinSqlParam != null) {
            this.joinSql = joinSqlParam;
        }
    }

    /**
     * Lists page rows in page order, keeping a row unless a selection exists and excludes it.
     * Selected ids not on the current page are left out, unlike getSelectedIdsSql.
     */
    public ArrayList<Integer> getSelectedCardIds() {
        List<CardListActions> cards = pagerAdapter.getCurrentCards();
        ArrayList<Integer> list = new ArrayList<>(cards.size());
        for(int i = 0; i < cards.size(); ++i) {
            int id = cards.get(i).cardId;
            if (!(!selectedIds.contains(id) & !selectedIds.isEmpty())) {
                list.add(cards.get(i).cardId);
            }
        }
        return list;
    }

    /**
     * One id per copy, so quantity 3 adds the id three times; commander rows are skipped. A row
     * with 200 or more copies, or a running total above 200, empties the result and shows a toast:
     * rows of 150 and 60 copies reach 210 and give an empty list.
     */
    public ArrayList<Integer> getExpandedCardIds() {
        List<CardListActions> cards = pagerAdapter.getCurrentCards();
        ArrayList<Integer> list = new ArrayList<Integer>(cards.size());
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return list;
        }
        for(int i = 0; i < cards.size(); ++i) {
            int id = cards.get(i).cardId;
            if(cards.get(i).commander) {
                continue;
            }
            if (!(!selectedIds.contains(id) & !selectedIds.isEmpty())) {
                if(cards.get(i).quantity >= 200) {
                    list.clear();
                    Toast.makeText(activity, "200 cards maximum.", Toast.LENGTH_LONG).show();
                    break;
                }
                for(int j = 0; j < cards.get(i).quantity; ++j) {
                    list.add(cards.get(i).cardId);
                }
                if(list.size() > 200) {
                    list.clear();
                    Toast.makeText(activity, "200 cards maximum.", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
        return list;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Chooses the list to show, lid -1 for all lists. Needs the views and the database from
     * onCreateView, since it changes tabs, margins and buttons and queries lists.
     */
    public void setList(int lid, int listCategory, boolean autoWant) {
        Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        this.listId = lid;
        this.listCategory = listCategory;
        // Uses listId set just above.
        this.isTradeList = isTradeList();
        this.autoWant = autoWant;

        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        // Reads the orders stored for this category, replacing those onCreate read for the saved
        // category.
        sortOrder = pref.getString(getString(R.string.prefSortOrder) + listCategory,
                (String) sortOptions[0][1]);
        groupOrder = pref.getString(getString(R.string.prefGroupOrder) + listCategory,
                (String) groupOptions[0][1]);
        sortDesc = pref.getString(getString(R.string.prefSortDesc) + listCategory, "ASC");
        sortGroupDesc = pref.getString(getString(R.string.prefSortGroupDesc) + listCategory, "ASC");

        // Lists whose row has category -1 get two tabs and listCategory 2 gets three; any other
        // list hides the tab bar.
        if(isTradeList) {
            tabLayout.setVisibility(View.VISIBLE);
            tabTitles = new String[] {"Receiving", "Trading away"};
            pagerAdapter.notifyDataSetChanged();
        } else if(listCategory == 2) {
            tabLayout.setVisibility(View.VISIBLE);
            tabTitles = new String[] {"Main", "Side", "Maybe"};
            pagerAdapter.notifyDataSetChanged();
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        // Bottom margin of 25 dp, plus 40 dp while tabs show: at density 2 that is 50 px or 130
        // px.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int heightPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                25, dm);
        if(tabLayout.getVisibility() == View.VISIBLE) {
            heightPadding += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40, dm);
        }
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) listLayout.getLayoutParams();
        p.setMargins(0, 0, 0, heightPadding);
        listLayout.setLayoutParams(p);

        // The name comes from lists; a missing row gives an empty name.
        if(lid != -1) {
            String args[] = {String.valueOf(lid)};
            String query = "SELECT name, category FROM lists WHERE _id = ?";
            Cursor c = database.rawQuery(query, args);
            c.moveToFirst();
            if(c.getCount() > 0) {
                this.listName = c.getString(0);
            } else {
                this.listName = "";
            }
            c.close();
        } else {
            // The all-lists view cannot quick add, so the search box becomes a filter.
            this.listName = "All Cards";
            quickAddButton.setVisibility(View.GONE);
            this.searchEdit.setHint("Filter");
        }

        // The note button shows only for category 2 lists whose row is not category -1.
        noteButton.setVisibility(isTradeList() || listCategory != 2
                ? View.GONE : View.VISIBLE);
    }

    public void setListName(String name) {
        this.listName = name;
        updateActionBar();
    }

    /**
     * Must run before updateActionBar can toggle selection items; until then they are null and
     * skipped.
     */
    public void setupMenu(Menu menu) {
        this.optionsMenu = menu;
        selectionMenuItem = menu.findItem(R.id.listActionsSelection);
        deleteMenuItem = menu.findItem(R.id.listActionsDelete);
        copyMenuItem = menu.findItem(R.id.listActionsCopy);
        moveMenuItem = menu.findItem(R.id.listActionsMove);
    }

    /**
     * Toggles by the row's cards._id.
     */
    void toggleSelection(int position) {
        int id = pagerAdapter.getCurrentCards().get(position).cardId;
        if(selectedIds.contains(id)) {
            removeFromSelection(position);
        } else {
            selectItem(position);
        }
    }

    /**
     * Re-reads one row by cards._id, updates its fields in place and rebinds it; an id not on the
     * page changes nothing.
     */
    public void refreshItem(int id) {
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        List<CardListActions> cards = pagerAdapter.getCurrentCards();
        if(cards == null) {
            return;
        }
        int position = 0;
        for(CardListActions i : cards) {
            if(i.cardId != id) {
                ++position;
                continue;
            }
            // Same first fifteen columns as refreshList, but 15 is reserved here.
            String query =
                    "SELECT cards._id,data_names.name,(cards.foil OR data_cards.foil),"
                            + "(CASE WHEN cards.price > 0 THEN cards.price ELSE "
                            + "CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN "
                            + "prices.price.price_foil ELSE prices.price.price END *"
                            + PriceManager.exchangeRate + " END),data_editions.name,"
                            + "data_cards.rarity,data_editions.tl_abb,cards.quantity,"
                            + "cards.note,data_names.type_code,data_names.cmana,data_cards.number,"
                            + "cards.language,cards.condition,cards.publish,data_names.reserved "
                            + "FROM cards "
                            + "JOIN data_cards ON cards.card = data_cards._id "
                            + "JOIN data_names ON data_cards.name = data_names._id "
                            + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                            + "JOIN data_editions ON data_cards.edition = data_editions._id "
                            + "WHERE cards._id = " + id;
            Cursor c = database.rawQuery(query, null);
            c.moveToFirst();
            if(!c.isAfterLast()) {
                i.name = c.getString(1);
                i.foil = c.getInt(2) == 1;
                i.reserved = c.getInt(15) == 1;
                i.price = c.getFloat(3);
                i.quantity = c.getInt(7);
                i.typeCode = c.getInt(9);
                i.manaValue = c.getInt(10);
                i.rarity = c.getString(5);
                i.refreshImage = true;
                i.refreshIcons = true;
                i.refreshText = true;
                // The group becomes the empty string whatever the grouping.
                String groupName = "";
                i.group = groupName;

                String editionDrawableName = "edition_" + c.getString(6);
                i.editionIcon = activity.getResources().getIdentifier(
                        editionDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                if(i.editionIcon == 0) {
                    editionDrawableName = "edition_" + c.getString(6).substring(1);
                    i.editionIcon = activity.getResources().getIdentifier(
                            editionDrawableName.toLowerCase(),
                            "drawable",
                            activity.getPackageName());
                }

                if(i.editionIcon == 0) {
                    i.editionIcon = R.drawable.set_fallback;
                }

                String languageText = c.getString(12).toUpperCase().substring(0,
                        Math.min(c.getString(12).length(), 3));
                i.languageLabel = languageText;
                String languageDrawableName = c.getString(12).toLowerCase().replace(" ", "_");
                if (drawableIdCache.containsKey(languageDrawableName)) {
                    i.languageIcon = drawableIdCache.get(languageDrawableName);
                } else {
                    i.languageIcon = activity.getResources().getIdentifier(
                            languageDrawableName.toLowerCase(),
                            "drawable",
                            activity.getPackageName());
                    drawableIdCache.put(languageDrawableName, i.languageIcon);
                }

                String conditionText = c.getString(13).toUpperCase().substring(0,
                        Math.min(c.getString(13).length(), 3));
                i.conditionLabel = conditionText;
                String conditionDrawableName = c.getString(13).toLowerCase().replace(" ",
                        "_");
                if (drawableIdCache.containsKey(conditionDrawableName)) {
                    i.conditionIcon = drawableIdCache.get(conditionDrawableName);
                } else {
                    i.conditionIcon = activity.getResources().getIdentifier(
                            conditionDrawableName.toLowerCase(),
                            "drawable",
                            activity.getPackageName());
                    drawableIdCache.put(conditionDrawableName, i.conditionIcon);
                }

                String bottomText = "#"
                        + c.getString(11)
                        + " "
                        + (i.reserved ? "RL\u066d" : groupName)
                        + c.getString(4);
                String subText = c.getString(8);
                i.hasNote = !subText.isEmpty();
                i.note = subText;
                i.published = c.getInt(14) == 1;
                i.description = bottomText;
            }
            c.close();
            // The rebind uses the position counted in the loop.
            RecyclerView.Adapter r = pagerAdapter.getCurrentAdapter();
            if(r != null) {
                r.notifyItemChanged(position);
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the saved selection is added again, which changes nothing since
        // selectedIds is a set already filled in onCreate; setList then runs now that the views
        // exist.
        if(savedInstanceState != null) {
            ArrayList<Integer> tmpList = savedInstanceState.getIntegerArrayList("quarobex.delverlens.FRAGMENTLIST_SELECTION");
            if(tmpList != null) {
                this.selectedIds.addAll(tmpList);
            }
            this.listId = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTLIST_LISTID");
            this.listCategory = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTLIST_LISTCATEGORY");
            this.autoWant = savedInstanceState.getBoolean("quarobex.delverlens.FRAGMENTLIST_AUTOWANT");
            setList(this.listId, this.listCategory, this.autoWant);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any page or adapter is made.
        this.selectedIds = new HashSet<>();
        if(savedInstanceState != null) {
            ArrayList<Integer> tmpList = savedInstanceState.getIntegerArrayList("quarobex.delverlens.FRAGMENTLIST_SELECTION");
            if(tmpList != null) {
                this.selectedIds.addAll(tmpList);
            }
            this.listId = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTLIST_LISTID");
            this.listCategory = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTLIST_LISTCATEGORY");
            this.autoWant = savedInstanceState.getBoolean("quarobex.delverlens.FRAGMENTLIST_AUTOWANT");
        }

        // The preference reads below need an attached activity.
        final FragmentActivity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        priceSource = pref.getString(getString(R.string.prefPriceSource), "TCG Mid");
        // Orders are keyed by the category restored above, 0 on a fresh fragment.
        sortOrder = pref.getString(getString(R.string.prefSortOrder) + listCategory,
                (String) sortOptions[0][1]);
        groupOrder = pref.getString(getString(R.string.prefGroupOrder) + listCategory,
                (String) groupOptions[0][1]);
        sortDesc = pref.getString(getString(R.string.prefSortDesc) + listCategory, "ASC");
        sortGroupDesc = pref.getString(getString(R.string.prefSortGroupDesc) + listCategory, "ASC");
        if(apiEnabled) {
            BillingHelper.runWithSubscriptionGate(new Runnable() {
                @Override
                public void run() {
                    markRefreshPending();
                }
            }, false, null, database, activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        // Both arrays are sorted in place by label with String.compareTo each time the view is
        // created, and sorting again changes nothing. "* Do not group" stays at index 0 because
        // '*' sorts before any letter, and the sort options are sorted after index 0, so the
        // default "Creation Date" stays first for onCreate and setList alike. The spinners build
        // their lists from the sorted arrays, which keeps spinner positions and array indexes
        // aligned.
        Arrays.sort(sortOptions, 1, sortOptions.length, (Object[] a, Object[] b) -> {
            return a[0].toString().compareTo(b[0].toString());
        });
        Arrays.sort(groupOptions, (Object[] a, Object[] b) -> {
            return a[0].toString().compareTo(b[0].toString());
        });
        statText = (TextView) root.findViewById(R.id.listStatText);
        HorizontalScrollView statLayout = (HorizontalScrollView) root.findViewById(R.id.listStatLayout);
        toolbar = (Toolbar) root.findViewById(R.id.listToolbar);
        searchEdit = (AutoCompleteTextView) root.findViewById(R.id.listSearchEdit);
        appBarLayout = (AppBarLayout) root.findViewById(R.id.listAppBarLayout);
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.listProgressBar);
        quickAddButton = (ImageButton) root.findViewById(R.id.listQuickAddButton);
        sortOrderButton = (ImageButton) root.findViewById(R.id.listSortOrderButton);
        scrollUpButton = (ImageButton) root.findViewById(R.id.listScrollUpButton);
        noteButton = (ImageButton) root.findViewById(R.id.listNoteButton);
        scrollDownButton = (ImageButton) root.findViewById(R.id.listScrollDownButton);
        mergeCardsText = (TextView) root.findViewById(R.id.listMergeCards);
        searchClearButton = (ImageButton) root.findViewById(R.id.listSearchEditClear);
        viewPager = (NoSwipeViewPager) root.findViewById(R.id.listViewPager);
        tabLayout = (TabLayout) root.findViewById(R.id.listTabLayout);
        listLayout = (RelativeLayout) root.findViewById(R.id.listListViewLayout);
        advancedSearchButton = (ImageButton) root.findViewById(R.id.listAdvancedSearchButton);
        headerText = (TextView) root.findViewById(R.id.listViewHeaderText);
        headerLayout = (LinearLayout) root.findViewById(R.id.listViewHeaderLayout);

        final Activity activity = getActivity();
        // Pages are added through the child fragment manager, so their getParentFragment returns
        // this fragment.
        pagerAdapter = new FragmentList.ListPagerAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Suggestions for the search box come from data_names through LIKE; the task also gets
        // refreshList and the progress bar.
        searchTask = new SuggestionTask(activity, searchEdit,
                "SELECT data_names.name FROM data_names "
                        + "WHERE name LIKE ? ORDER BY data_names.name",
                this::refreshList, progressBar);

        // Opened here, before setList or refreshList can run.
        database = DatabaseHelper.getInstance(activity)
                .getWritableDatabase();
        priceFormatter = new PriceManager.PriceFormatter(activity);
        setupSortButton();
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        // Post API settings are read once per view creation.
        apiEnabled = pref.getBoolean(activity.getString(R.string.prefPostAPIEnable), false);
        postApiUrl = pref.getString(activity.getString(R.string.prefPostAPIURL),
                activity.getString(R.string.prefPostAPIURLDefault));

        // Brings these views above their siblings in drawing order.
        appBarLayout.bringToFront();
        statLayout.bringToFront();
        searchClearButton.bringToFront();

        mergeCardsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMergeDialog();
            }
        });
        // Tapping the header toggles each row of the shown group: in a group of three with one
        // selected, the other two become selected and that one is deselected.
        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<CardListActions> cards = pagerAdapter.getCurrentCards();
                int id;
                for(int i = 0; i < cards.size(); ++i) {
                    if(!TextUtils.equals(lastGroupLabel, cards.get(i).group)) {
                        continue;
                    }
                    id = cards.get(i).cardId;
                    if(selectedIds.contains(id)) {
                        selectedIds.remove(id);
                    } else {
                        selectedIds.add(id);
                    }
                }
                pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
                updateActionBar();
            }
        });

        // Runs last, once searchTask and the views exist.
        setupListeners();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the current page's adapter tasks are cancelled.
        if(pagerAdapter != null) {
            CardListAdapter a = pagerAdapter.getCurrentAdapter();
            if(a != null) {
                a.cancelTasks();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate and onActivityCreated.
        outState.putIntegerArrayList("quarobex.delverlens.FRAGMENTLIST_SELECTION", new ArrayList<>(selectedIds));
        outState.putInt("quarobex.delverlens.FRAGMENTLIST_LISTID", this.listId);
        outState.putInt("quarobex.delverlens.FRAGMENTLIST_LISTCATEGORY", this.listCategory);
        outState.putBoolean("quarobex.delverlens.FRAGMENTLIST_AUTOWANT", this.autoWant);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reloads the current page from the database and rebuilds every row, its group label included.
     */
    public void refreshList() {
        Context activity = getActivity();
        if(activity == null) {
            return;
        }
        if(!isAdded()) {
            return;
        }
        // No page laid out yet means nothing to fill; each page calls this again from its
        // onCreateView.
        RecyclerView recyclerView = pagerAdapter.getCurrentRecyclerView();
        if(recyclerView == null) {
            return;
        }
        String txtSearch = searchEdit.getText().toString();
        if(txtSearch.isEmpty()) {
            // Quick add is offered only while there is search text.
            quickAddButton.setVisibility(View.GONE);
        } else {
            quickAddButton.setVisibility(View.VISIBLE);
        }

        // A pending undo delete is committed before reloading, since the reload would bring the
        // hidden row back.
        Snackbar s = undoSnackbar;
        if(s != null && s.isShownOrQueued()) {
            deleteCardById(pendingDeleteId);
            pendingDeleteId = -1;
            undoSnackbar.dismiss();
        }
        // Both branches select the same columns. The price is cards.price when above 0, else the
        // foil or normal market price times PriceManager.exchangeRate.
        Cursor c;
        if(txtSearch.isEmpty())
        {
            // Columns: 0 _id, 1 name, 2 foil, 3 price, 4 edition name, 5 rarity, 6 edition
            // abbreviation, 7 quantity, 8 note, 9 type code, 10 mana value, 11 collector number,
            // 12 language, 13 condition, 14 publish, 15 color, 16 legality, 17 list name, 18
            // downloaded_img, 19 reserved, 20 release date, 21 name in a category 1 list, 22
            // power, 23 toughness, 24 name in a category 2 list, 25 general, 26 printing id, 27
            // edition id. ORDER BY puts rows with general set first, then the group fragment, then
            // the sort fragment.
            String query =
                    "SELECT cards._id,data_names.name,(cards.foil OR data_cards.foil),"
                            + "(CASE WHEN cards.price > 0 THEN cards.price ELSE CASE WHEN "
                            + "(cards.foil = 1 OR data_cards.foil = 1) THEN "
                            + "prices.price.price_foil ELSE prices.price.price END *"
                            + PriceManager.exchangeRate + " END),data_editions.name,"
                            + "data_cards.rarity,data_editions.tl_abb,cards.quantity,cards.note,"
                            + "data_names.type_code,data_names.cmana,data_cards.number,"
                            + "cards.language,cards.condition,cards.publish,data_names.color,"
                            + "data_names.legal,lists.name,cards.downloaded_img,"
                            + "data_names.reserved,data_editions.release_date,"
                            + "data_cards.name IN (SELECT data_cards.name "
                            + "FROM data_cards "
                            + "JOIN cards ON data_cards._id = cards.card "
                            + "JOIN lists ON lists._id = cards.list "
                            + "WHERE lists.category = "
                            + 1 + "),"
                            + "data_names.power,data_names.toughness,"
                            + "data_cards.name IN (SELECT data_cards.name "
                            + "FROM data_cards "
                            + "JOIN cards ON data_cards._id = cards.card "
                            + "JOIN lists ON lists._id = cards.list "
                            + "WHERE lists.category = "
                            + 2
                            + ")," + "cards.general,"
                            + "cards.card,data_editions._id "
                            + "FROM cards "
                            + "JOIN data_cards ON cards.card = data_cards._id "
                            + "JOIN data_names ON data_cards.name = data_names._id "
                            + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                            + "JOIN data_editions ON data_cards.edition = data_editions._id "
                            + "JOIN lists ON cards.list = lists._id " + joinSql + " "
                            + (listId != -1 ? "WHERE cards.list = " + listId : "WHERE 1=1")
                            + (tabTitles.length == 1 ? "" : " AND cards.tab = " + viewPager.getCurrentItem())
                            + " " + filterSql
                            + (sortOrder.isEmpty() ? "" : " ORDER BY cards.general DESC,"
                                    + String.format(groupOrder, sortGroupDesc) + ","
                                    + String.format(sortOrder, sortDesc));
            c = database.rawQuery(query,
                    null);
        } else {
            // Search branch: the same columns with DISTINCT, and an opening parenthesis that the
            // filter below closes.
            String filter;
            boolean byRarity = true;
            String textQuery = "SELECT DISTINCT cards._id,data_names.name,(cards.foil OR data_cards.foil),"
                    + "(CASE WHEN cards.price > 0 THEN cards.price ELSE CASE WHEN "
                    + "(cards.foil = 1 OR data_cards.foil = 1) THEN "
                    + "prices.price.price_foil ELSE prices.price.price END *"
                    + PriceManager.exchangeRate + " END),data_editions.name,"
                    + "data_cards.rarity,data_editions.tl_abb,cards.quantity,cards.note,"
                    + "data_names.type_code,data_names.cmana,data_cards.number,"
                    + "cards.language,cards.condition,cards.publish,data_names.color,"
                    + "data_names.legal,lists.name,cards.downloaded_img,"
                    + "data_names.reserved,data_editions.release_date,"
                    + "data_cards.name IN (SELECT data_cards.name "
                    + "FROM data_cards "
                    + "JOIN cards ON data_cards._id = cards.card "
                    + "JOIN lists ON lists._id = cards.list "
                    + "WHERE lists.category = "
                    + 1 + "),"
                    + "data_names.power,data_names.toughness,"
                    + "data_cards.name IN (SELECT data_cards.name "
                    + "FROM data_cards "
                    + "JOIN cards ON data_cards._id = cards.card "
                    + "JOIN lists ON lists._id = cards.list "
                    + "WHERE lists.category = "
                    + 2
                    + ")," + "cards.general,"
                    + "cards.card,data_editions._id "
                    + "FROM cards "
                    + "JOIN data_cards ON cards.card = data_cards._id "
                    + "JOIN data_names ON data_cards.name = data_names._id "
                    + "LEFT JOIN prices.price ON data_cards._id = prices.price.card "
                    + "JOIN data_editions ON data_cards.edition = data_editions._id "
                    + "JOIN lists ON cards.list = lists._id " + joinSql + " "
                    + (listId != -1 ? "WHERE cards.list = " + listId : "WHERE 1=1")
                    + (tabTitles.length == 1 ? " AND (" : " AND cards.tab = " + viewPager.getCurrentItem() + " AND (");
            // A rarity name as search text filters by the rarity code instead of by text
            switch(txtSearch.toLowerCase()) {
                case "common": {
                    txtSearch = "C";
                    break;
                }
                case "uncommon": {
                    txtSearch = "U";
                    break;
                }
                case "rare": {
                    txtSearch = "R";
                    break;
                }
                case "mythic": {
                    txtSearch = "M";
                    break;
                }
                case "special": {
                    txtSearch = "S";
                    break;
                }
                default: {
                    byRarity = false;
                    break;
                }
            }
            String[] args;
            // A rarity word matches the rarity code exactly and closes the parenthesis.
            if(byRarity) {
                filter = " data_cards.rarity = ?) ";
                args = new String[]{txtSearch};
            } else {
                // Otherwise eight LIKE tests over name, type, edition, rules text, language,
                // condition, legality and note, each bound to %text%.
                filter = " data_names.name LIKE ? OR data_names.type LIKE ?"
                        + " OR data_editions.name LIKE ? OR data_names.rules LIKE ?"
                        + " OR cards.language LIKE ? OR cards.condition LIKE ?"
                        + " OR data_names.legal LIKE ? OR cards.note LIKE ?) ";
                // Built from the box text, not the lower-cased value the switch used.
                String search = "%"+ searchEdit.getText().toString() +"%";
                args = new String[]{search, search, search, search, search, search, search, search};
            }
            // GROUP BY cards._id keeps one row per cards entry even when joinSql multiplies rows.
            String query = textQuery
                    + filter
                    + filterSql
                    + " GROUP BY cards._id"
                    + (sortOrder.isEmpty() ? "" : " ORDER BY cards.general DESC,"
                    + String.format(groupOrder, sortGroupDesc) + ","
                    + String.format(sortOrder, sortDesc));
            c = database.rawQuery(query, args);
        }

        c.moveToFirst();

        // The page's rows are rebuilt from scratch.
        pagerAdapter.getCurrentCards().clear();
        // groupBy is the label whose fragment equals groupOrder; an unmatched fragment keeps
        // 'Creation Date'. The switch below turns it into each row's group text.
        String groupBy = "Creation Date";
        for (Object[] o1:groupOptions)
        {
            if (groupOrder.equals(o1[1].toString())) groupBy = o1[0].toString();
        }
        while(!c.isAfterLast()) {
            CardListActions i = new CardListActions();
            i.cardId = c.getInt(0);
            i.variantId = c.getInt(26);
            i.editionId = c.getInt(27);
            i.name = c.getString(1);
            i.foil = c.getInt(2) == 1;
            i.reserved = c.getInt(19) == 1;
            i.price = c.getFloat(3);
            i.quantity = c.getInt(7);
            i.typeCode = c.getInt(9);
            i.manaValue = c.getInt(10);
            i.imageDownloaded = c.getInt(18) == 1;
            i.rarity = c.getString(5);

            String editionDrawableName = "edition_" + c.getString(6);
            // Edition ids are cached here; after the fallback lookups the id is stored under the
            // last name tried.
            if (drawableIdCache.containsKey(editionDrawableName)) {
                i.editionIcon = drawableIdCache.get(editionDrawableName);
            } else {
                i.editionIcon = activity.getResources().getIdentifier(
                        editionDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                if(i.editionIcon == 0) {
                    editionDrawableName = "edition_" + c.getString(6).substring(1);
                    i.editionIcon = activity.getResources().getIdentifier(
                            editionDrawableName.toLowerCase(),
                            "drawable",
                            activity.getPackageName());
                }

                if(i.editionIcon == 0) {
                    i.editionIcon = R.drawable.set_fallback;
                }
                drawableIdCache.put(editionDrawableName, i.editionIcon);
            }

            String languageText = c.getString(12).toUpperCase().substring(0,
                    Math.min(c.getString(12).length(), 3));
            i.languageLabel = languageText;
            String languageDrawableName = c.getString(12).toLowerCase().replace(" ", "_");
            if (drawableIdCache.containsKey(languageDrawableName)) {
                i.languageIcon = drawableIdCache.get(languageDrawableName);
            } else {
                i.languageIcon = activity.getResources().getIdentifier(
                        languageDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                drawableIdCache.put(languageDrawableName, i.languageIcon);
            }

            String conditionText = c.getString(13).toUpperCase().substring(0,
                    Math.min(c.getString(13).length(), 3));
            i.conditionLabel = conditionText;
            String conditionDrawableName = c.getString(13).toLowerCase().replace(" ",
                    "_");
            if (drawableIdCache.containsKey(conditionDrawableName)) {
                i.conditionIcon = drawableIdCache.get(conditionDrawableName);
            } else {
                i.conditionIcon = activity.getResources().getIdentifier(
                        conditionDrawableName.toLowerCase(),
                        "drawable",
                        activity.getPackageName());
                drawableIdCache.put(conditionDrawableName, i.conditionIcon);
            }

            String bottomText = "#"
                    + c.getString(11)
                    + " "
                    + (i.reserved ? "RL\u066d" : "")
                    + c.getString(4);
            String subText = c.getString(8);
            i.hasNote = !subText.isEmpty();
            i.note = subText;
            i.published = c.getInt(14) == 1;

            i.description = bottomText;
            // Column 25 is cards.general; such rows go into 'Commander', which the header shows
            // without totals and getExpandedCardIds skips.
            i.commander = c.getInt(25) == 1;
            if(i.commander) {
                i.group = "Commander";
            } else {
                switch (groupBy) {
                    case "List/Deck/Want":
                        i.group = c.getString(17);
                        break;
                    case "Edition":
                        i.group = c.getString(4);
                        break;
                    case "Name":
                        // The first letter in quotes: the name Bolt gives "B" with its quotes.
                        i.group = "\"" + i.name.substring(0, 1) + "\"";
                        break;
                    case "Type":
                        // Type codes not listed leave the group null.
                        switch (c.getInt(9)) {
                            case 1:
                                i.group = "Creatures";
                                break;
                            case 6:
                                i.group = "Artifacts";
                                break;
                            case 5:
                                i.group = "Sorceries";
                                break;
                            case 4:
                                i.group = "Instants";
                                break;
                            case 3:
                                i.group = "Enchantments";
                                break;
                            case 2:
                                i.group = "Planeswalkers";
                                break;
                            case 7:
                                i.group = "Lands";
                                break;
                            case 8:
                                i.group = "Conspiracies";
                                break;
                            case 9:
                                i.group = "Emblems";
                                break;
                            case 0:
                                i.group = "Others";
                                break;
                            case 10:
                                i.group = "Tokens";
                                break;
                        }
                        break;
                    case "Color":
                        // Color values not listed, such as 3 or 32, give 'Multicolor'.
                        switch (c.getInt(15)) {
                            case 1:
                                i.group = "White";
                                break;
                            case 2:
                                i.group = "Blue";
                                break;
                            case 4:
                                i.group = "Black";
                                break;
                            case 16:
                                i.group = "Green";
                                break;
                            case 8:
                                i.group = "Red";
                                break;
                            case 0:
                                i.group = "Colorless";
                                break;
                            case 64:
                                i.group = "Lands";
                                break;
                            default:
                                i.group = "Multicolor";
                                break;
                        }
                        break;
                    case "Mana Value":
                        // e.g. 'Mana Value 3'.
                        i.group = "Mana Value " + c.getString(10);
                        break;
                    case "Quantity":
                        // Quantity 1 gives 'with 1 copy each', 2 to 4 give e.g. 'with 3 copies
                        // each', 5 or more 'with 5+ copies each'.
                        if (i.quantity >= 5) i.group = "with 5+ copies each";
                        else if (i.quantity == 1) i.group = "with 1 copy each";
                        else i.group = "with " + c.getString(7) + " copies each";
                        break;
                    case "Rarity":
                        // Rarity codes not listed leave the group null.
                        String rar = c.getString(5).toUpperCase();

                        switch (rar) {
                            case "R":
                                i.group = "Rare";
                                break;
                            case "C":
                                i.group = "Common";
                                break;
                            case "U":
                                i.group = "Uncommon";
                                break;
                            case "M":
                                i.group = "Mythic";
                                break;
                            case "L":
                                i.group = "Basic land";
                                break;
                            case "S":
                                i.group = "Special";
                                break;
                        }
                        break;
                    case "Tag":
                        i.group = c.getString(8);
                        break;
                    case "Language":
                        i.group = c.getString(12);
                        break;
                    case "Condition":
                        i.group = c.getString(13);
                        break;
                    case "Legality":
                        i.group =
                                c.getString(16).replace(",", ", ");
                        break;
                    case "Foil":
                        i.group = i.foil ? "Foil" : "Non-foil";
                        break;
                    case "Reserved List":
                        i.group = i.reserved ? "in reserved list" : "not in reserved list";
                        break;
                    case "Release Date":
                        i.group = c.getString(20);
                        break;
                    case "* Do not group":
                        i.group = "";
                        break;
                    case "Creation Date":
                    case "Collector's number":
                    case "Price":
                    case "Price variation":
                        // These orders do not form groups, so every row shares one label, e.g.
                        // 'group by price'.
                        i.group = "group by " + groupBy.toLowerCase();
                        break;
                    case "In \"lists\" (owned)":
                        // Columns 21 and 24 are 1 when the name appears in a list of category 1 or
                        // 2.
                        i.group = c.getInt(21) == 1
                                ? "in \"lists\" (owned)"
                                : "not in \"lists\" (not owned)";
                        break;
                    case "In \"decks\" (being used)":
                        i.group = c.getInt(24) == 1
                                ? "in \"decks\" (being used)"
                                : "not in \"decks\" (not being used)";
                        break;
                    case "Power":
                        // Type code 1 rows are grouped by power; every other row shares
                        // 'noncreature'.
                        i.group = c.getInt(9) == 1
                                ? "with power " + c.getString(22)
                                : "noncreature";
                        break;
                    case "Toughness":
                        i.group = c.getInt(9) == 1
                                ? "with toughness " + c.getString(23)
                                : "noncreature";
                        break;
                }
            }

            pagerAdapter.getCurrentCards().add(i);
            c.moveToNext();
        }
        c.close();

        // refreshGroupHeader clears the cached label so the header recounts.
        pagerAdapter.getCurrentAdapter().notifyDataSetChanged();
        refreshGroupHeader();
        updateActionBar();
        updateStats();
        // The group scroll buttons hide on an empty page.
        if(pagerAdapter.getCurrentCards().size() == 0) {
            scrollUpButton.setVisibility(View.GONE);
            scrollDownButton.setVisibility(View.GONE);
        } else {
            scrollUpButton.setVisibility(View.VISIBLE);
            scrollDownButton.setVisibility(View.VISIBLE);
        }
        // The merge link shown by loadRecentlyScanned is hidden after any reload.
        mergeCardsText.setVisibility(View.GONE);
    }

    /**
     * Clears lastGroupLabel so updateGroupHeader recounts, and gives parent back to a page
     * recreated without it.
     */
    public void refreshGroupHeader() {
        lastGroupLabel = null;
        FragmentList.ListPageFragment frag = pagerAdapter.getCurrentFragment();
        if(frag != null) {
            if(frag.parent == null) {
                frag.parent = this;
            }
            frag.updateGroupHeader();
        }
    }

    /**
     * Totals the current page, counting only selected rows while a selection exists, and writes
     * the result to statText.
     */
    public void updateStats() {
        if(pagerAdapter == null) {
            return;
        }
        List<CardListActions> cards = pagerAdapter.getCurrentCards();
        if(cards == null) {
            return;
        }
        // Mana value buckets: type code 7, which refreshList groups as Lands, and mana value 0 are
        // not counted; 1 to 5 go to indexes 0 to 4 and 6 or more to 5. Mana value 3 with quantity
        // 2 adds 2 to cmc[2].
        int[] cmc = {0, 0, 0, 0, 0, 0};
        int totalCards = 0;
        float price = 0.0f;
        boolean zeroFound = false;
        for(CardListActions c : cards) {
            if(!selectedIds.isEmpty() & !selectedIds.contains(c.cardId)) {
                continue;
            }
            float p = c.price;
            // One counted row without a price marks the total as incomplete.
            if(p == 0.0f) {
                zeroFound = true;
            }
            price += p * c.quantity;
            int cmcType = c.typeCode;
            if(cmcType != 7) {
                int cmcValue = c.manaValue;
                if(cmcValue > 0) {
                    --cmcValue;
                    cmc[Math.min(cmcValue, 5)] += c.quantity;
                }
            }
            int cardType = c.typeCode;
            totalCards += c.quantity;
        }
        // Reads 'Cards:  12' and, with a positive total, ' | ' + the formatted total + the price
        // source, plus ' (prices missing)' when a counted row has price 0.
        String labelStat = "Cards:  " + totalCards;
        if(price > 0) {
            labelStat += " | " + priceFormatter.format(price);
            labelStat += String.format(" %s", priceSource);
            if(zeroFound) {
                labelStat += " (prices missing)";
            }
        }

        statText.setText(labelStat);
    }
}
