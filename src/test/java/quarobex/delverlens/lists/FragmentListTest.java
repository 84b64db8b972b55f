/*
 * Robolectric tests of the card list screen, each opened through an ActivityList intent built the
 * way the app builds it. setUp resets the database, keeps one writable handle in db and turns on
 * the prefDontRefreshPrices flag. The list() and card() helpers then insert rows with a creation
 * stamp that rises on every insert. Tests drive menus, dialogs, swipes and buttons, then check
 * results in two places: the rows held by the fragment's pager adapter, and the table contents
 * read through text(). Card data ids such as 8 refer to card data the tests expect to exist, named
 * in the inline comments.
 */
package quarobex.delverlens.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sample.ActivitySample;
import quarobex.delverlens.stats.ActivityStats;

/** The card list screen's jobs, on lists made here, through ActivityList as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    /**
     * Increments on every list() or card() call, so later inserts always get larger creation
     * values; creation-order tests depend on this.
     */
    private long creation = 1000;

    @Before
    public void setUp() {
        FreshDatabase.reset();
        // Opened after the reset so the schema exists; tests insert through this handle.
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
    }

    @After
    public void tearDown() {
        FreshDatabase.reset();
    }

    private int list(String name, int category) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("creation", creation++);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; the cast assumes ids fit
        // in an int.
        return (int) db.insert("lists", null, values);
    }

    /**
     * tab chooses the page a row lands on; in deckShowsRowsTabsGroupsAndStats tab 1 is titled
     * "Side".
     */
    private int card(int list, int dataId, int quantity, int tab) {
        ContentValues values = new ContentValues();
        values.put("card", dataId);
        values.put("list", list);
        values.put("quantity", quantity);
        values.put("tab", tab);
        values.put("creation", creation++);
        return (int) db.insert("cards", null, values);
    }

    private String text(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns only the first column of the first row, or null when there are no rows; SQL
            // booleans and counts come back as "1" or "0".
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Runs every task queued on the main looper; needed after clicks whose effects are posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityList open(int listId, int category) {
        Intent intent = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", listId)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", category);
        ActivityList activity = Robolectric.buildActivity(ActivityList.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<CardListActions> rows(ActivityList activity) {
        // Rows of the page currently shown, taken from the pager adapter rather than from the
        // views.
        return activity.fragmentList.pagerAdapter.getCurrentCards();
    }

    private static RecyclerView recycler(ActivityList activity) {
        return activity.fragmentList.pagerAdapter.getCurrentRecyclerView();
    }

    private static View row(ActivityList activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so this throws
        // for an off-screen row.
        return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the list item whose toString equals item in the latest dialog, which may be a
     * framework or an AppCompat AlertDialog. Throws AssertionError when no item matches.
     */
    private static void pick(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                // getChildAt(i) stands for position i only while the list has not scrolled.
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void deckShowsRowsTabsGroupsAndStats() {
        // The key is prefGroupOrder plus the category number, 2 here, so this grouping applies
        // only to deck lists.
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefGroupOrder) + 2, "data_names.type_code %s").commit();
        int deck = list("Burn", 2);
        card(deck, 8, 3, 0);   // Searing Bolt, instant
        card(deck, 7, 2, 0);   // Emberlash Goblin, creature
        card(deck, 17, 1, 1);  // Mountain on the side tab

        ActivityList activity = open(deck, 2);

        // Three pages are expected, though the cards sit only on tabs 0 and 1.
        assertEquals(3, activity.fragmentList.pagerAdapter.getCount());
        assertEquals("Side", activity.fragmentList.pagerAdapter.getPageTitle(1));
        List<CardListActions> rows = rows(activity);
        // The tab-1 Mountain is on another page, leaving two rows.
        assertEquals(2, rows.size());
        // Grouped by type code, the creature group comes before the instant even though the
        // instant was inserted first.
        assertEquals("Emberlash Goblin", rows.get(0).name);
        assertEquals("Creatures", rows.get(0).group);
        assertEquals("Emberlash Goblin",
                ((TextView) row(activity, 0).findViewById(R.id.cardListNameText)).getText().toString());
        // 5 is 3 + 2 from the shown page; the side card's copy is not part of it.
        assertTrue(((TextView) activity.findViewById(R.id.listStatText)).getText().toString()
                .startsWith("Cards:  5"));
        assertEquals("Burn", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void listWithNoSavedSortOpensByCreationDate() {
        int binder = list("Binder", 1);
        card(binder, 15, 1, 0);  // Plains, collector number 15, added first
        card(binder, 8, 1, 0);   // Searing Bolt, number 8

        ActivityList activity = open(binder, 1);

        // Plains comes first despite collector number 15 > 8, so the order follows the creation
        // stamps 1000 and 1001.
        assertEquals("Plains", rows(activity).get(0).name);
        assertEquals("Searing Bolt", rows(activity).get(1).name);
    }

    @Test
    public void textFilterByRarityAndQuickAdd() {
        int binder = list("Binder", 1);
        card(binder, 12, 1, 0);  // Skyforge Compass, rare
        card(binder, 1, 1, 0);   // Dawnguard Sentry, common
        ActivityList activity = open(binder, 1);
        AutoCompleteTextView search = activity.findViewById(R.id.listSearchEdit);

        // "rare" matches the rarity, not a name. refreshList is called directly so the filter
        // applies before rows are read.
        search.setText("rare");
        activity.fragmentList.refreshList();
        assertEquals(1, rows(activity).size());
        assertEquals("Skyforge Compass", rows(activity).get(0).name);

        search.setText("mind spiral");
        activity.findViewById(R.id.listQuickAddButton).performClick();
        idle();
        // The quick add is expected to insert the card with data id 4 into the binder.
        assertEquals("1", text("SELECT count(*) FROM cards WHERE card = 4 AND list = " + binder));
    }

    @Test
    public void swipeTakesOneCopyOrDeletesWithUndo() throws Exception {
        int binder = list("Binder", 1);
        int two = card(binder, 8, 2, 0);
        int one = card(binder, 1, 1, 0);
        ActivityList activity = open(binder, 1);
        RecyclerView recycler = recycler(activity);
        // ItemTouchHelper has no public getter for its callback, so it is read from the private
        // mCallback field; a library rename of that field breaks this lookup.
        ItemTouchHelper.Callback swipe = null;
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                swipe = (ItemTouchHelper.Callback) field.get(recycler.getItemDecorationAt(i));
            }
        }
        assertNotNull(swipe);

        // A holder no longer bound to a row is ignored.
        swipe.onSwiped(recycler.getAdapter().createViewHolder(recycler, 0), ItemTouchHelper.LEFT);

        // A left swipe on a row of 2 copies takes one: quantity 2 becomes 1.
        swipe.onSwiped(recycler.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals("1", text("SELECT quantity FROM cards WHERE _id = " + two));

        // The single-copy row leaves the page at once, but its table row stays until the screen is
        // left.
        swipe.onSwiped(recycler.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, rows(activity).size());
        assertEquals("1", text("SELECT count(*) FROM cards WHERE _id = " + one));
        // Leaving the screen makes the pending delete final.
        activity.onBackPressed();
        assertEquals("0", text("SELECT count(*) FROM cards WHERE _id = " + one));
    }

    @Test
    public void selectionAndBulkEdits() {
        int binder = list("Binder", 1);
        int bolt = card(binder, 8, 1, 0);
        int sentry = card(binder, 1, 1, 0);
        int target = list("Trades", 1);
        ActivityList activity = open(binder, 1);

        // A long click starts selection; the action bar title then shows the count, "1".
        row(activity, 0).performLongClick();
        assertEquals("1", activity.getSupportActionBar().getTitle());
        shadowOf(activity).clickMenuItem(R.id.listActionsCondition);
        pick("Near Mint");
        assertEquals("Near Mint", text("SELECT condition FROM cards WHERE _id = " + bolt));
        // The unselected row keeps its empty-string condition, so the edit touched only the
        // selection.
        assertEquals("", text("SELECT condition FROM cards WHERE _id = " + sentry));

        // With nothing selected the edits cover the page.
        shadowOf(activity).clickMenuItem(R.id.listActionsCopy);
        pick("Trades");
        // Both rows of the page are copied into Trades.
        assertEquals("2", text("SELECT count(*) FROM cards WHERE list = " + target));
    }

    @Test
    public void cardMenuDuplicatesAndCopiesTheRow() {
        int binder = list("Binder", 1);
        card(binder, 19, 1, 0);  // Tidecaller Adept of Tidal Reaches, collector number 21
        int trades = list("Trades", 1);
        ActivityList activity = open(binder, 1);

        // The row's action button opens the card menu dialog.
        row(activity, 0).findViewById(R.id.cardSearchActionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cardMenuDuplicate).performClick();
        idle();
        // Duplicate adds a second row with the same card data, giving 2.
        assertEquals("2", text("SELECT count(*) FROM cards WHERE card = 19 AND list = " + binder));

        row(activity, 0).findViewById(R.id.cardSearchActionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cardMenuCopyLists).performClick();
        pick("Trades");
        assertEquals("19", text("SELECT card FROM cards WHERE list = " + trades));
    }

    @Test
    public void rowOpensTheCardView() {
        int binder = list("Binder", 1);
        int bolt = card(binder, 8, 1, 0);
        ActivityList activity = open(binder, 1);

        row(activity, 0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCardView.class.getName(), started.getComponent().getClassName());
        // The card view receives the row id, not the card data id, as the first entry of its id
        // list.
        assertEquals(bolt, (int) started.getIntegerArrayListExtra(
                "quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS").get(0));
    }

    @Test
    public void shareDialogOpens() {
        int binder = list("Binder", 1);
        card(binder, 8, 1, 0);
        ActivityList activity = open(binder, 1);

        shadowOf(activity).clickMenuItem(R.id.listActionsShare);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.activityCaptureShareCSV));
    }

    @Test
    public void statisticsAndSampleHandOfTheList() {
        int deck = list("Burn", 2);
        int bolt = card(deck, 8, 4, 0);
        int goblin = card(deck, 7, 4, 0);
        ActivityList activity = open(deck, 2);

        shadowOf(activity).clickMenuItem(R.id.listActionsStats);
        Intent stats = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStats.class.getName(), stats.getComponent().getClassName());
        assertEquals("Burn", stats.getStringExtra("quarobex.delverlens.ACTIVITYSTATS_NAME"));
        // A substring check on the joined id string.
        assertTrue(stats.getStringExtra("quarobex.delverlens.ACTIVITYSTATS_CARDIDS").contains("" + bolt));

        shadowOf(activity).clickMenuItem(R.id.listActionsSample);
        Intent sample = shadowOf(activity).getNextStartedActivity();
        ArrayList<Integer> ids = sample.getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS");
        // One id per copy: 4 + 4 = 8.
        assertEquals(8, ids.size());
        assertTrue(ids.contains(goblin));

        ActivitySample hand = Robolectric.buildActivity(ActivitySample.class, sample).setup().get();
        // The hand opens with 7 cards; add draws one more (8), and a mulligan brings it back to 7.
        assertEquals(7, ((RecyclerView) hand.findViewById(R.id.sampleListView)).getAdapter().getItemCount());
        hand.findViewById(R.id.sampleAddButton).performClick();
        assertEquals(8, ((RecyclerView) hand.findViewById(R.id.sampleListView)).getAdapter().getItemCount());
        hand.findViewById(R.id.sampleMulliganButton).performClick();
        assertEquals(7, ((RecyclerView) hand.findViewById(R.id.sampleListView)).getAdapter().getItemCount());
        hand.findViewById(R.id.sampleLikeButton).performClick();
        hand.findViewById(R.id.sampleDislikeButton).performClick();
        // One like and one dislike give 50%, with 2 shown as the count.
        assertEquals("50%", ((TextView) hand.findViewById(R.id.sampleLikeText)).getText().toString());
        assertEquals("2", ((TextView) hand.findViewById(R.id.sampleCountText)).getText().toString());
    }

    @Test
    public void sampleHandHoldingTheWholeDeckSurvivesRotation() {
        int deck = list("Burn", 2);
        Intent sample = new Intent(context, ActivitySample.class).putExtra("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS",
                new ArrayList<>(List.of(card(deck, 8, 1, 0), card(deck, 7, 1, 0))));
        org.robolectric.android.controller.ActivityController<ActivitySample> hand =
                Robolectric.buildActivity(ActivitySample.class, sample).setup().recreate();

        assertTrue(!hand.get().isFinishing());
        assertEquals(2, ((RecyclerView) hand.get().findViewById(R.id.sampleListView)).getAdapter().getItemCount());
    }

    @Test
    public void recentlyScannedCardInTheWantsIsNotified() throws Exception {
        // Gives every data source empty media info so ShadowMediaPlayer can handle a sound without
        // a real file.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefNotifyWant), true).commit();
        // A category-3 list holding card data 8.
        card(list("Wants", 3), 8, 1, 0);
        int binder = list("Binder", 1);
        ActivityList activity = open(binder, 1);

        // Data 29 is passed as just scanned; the toast expected below depends on it sharing a name
        // with data 8.
        activity.fragmentList.loadRecentlyScanned(Collections.singletonList(card(binder, 29, 1, 0)));
        // The check runs in the background, so this polls for up to about 5 s until a toast
        // appears.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }

        assertEquals("Recently scanned", rows(activity).get(0).group);
        assertEquals("Card with same name in WANTs.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupAndSortDialogAndColumnCount() {
        int binder = list("Binder", 1);
        card(binder, 1, 1, 0);   // Dawnguard Sentry, common
        card(binder, 2, 1, 0);   // Radiant Archon, mythic
        card(binder, 12, 1, 0);  // Skyforge Compass, rare
        ActivityList activity = open(binder, 1);

        activity.findViewById(R.id.listSortOrderButton).performClick();
        LinearLayout options = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // In the sort dialog's layout, child 1 is the grouping Spinner and child 2 the CheckBox
        // used below.
        Spinner groups = (Spinner) options.getChildAt(1);
        for (int i = 0; i < groups.getCount(); i++) {
            if ("Rarity".equals(groups.getItemAtPosition(i))) {
                groups.setSelection(i);
            }
        }
        idle();
        // Grouped by rarity, mythic comes before rare.
        assertEquals("Mythic", rows(activity).get(0).group);
        assertEquals("Rare", rows(activity).get(1).group);
        ((CheckBox) options.getChildAt(2)).setChecked(true);
        // Checking child 2 puts the common Dawnguard Sentry first.
        assertEquals("Dawnguard Sentry", rows(activity).get(0).name);

        shadowOf(activity).clickMenuItem(R.id.listActionsColumns);
        AlertDialog columns = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(columns).getView()).setValue(3);
        columns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, ((GridLayoutManager) recycler(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    public void ungroupedHeaderShowsCountAndWorthAfterAColumnChange() {
        int binder = list("Binder", 1);
        // Both rows get price 1.5; they hold 2 and 1 copies.
        db.execSQL("UPDATE cards SET price = 1.5 WHERE _id IN (?, ?)",
                new Object[] {card(binder, 1, 2, 0), card(binder, 12, 1, 0)});
        ActivityList activity = open(binder, 1);

        shadowOf(activity).clickMenuItem(R.id.listActionsColumns);
        AlertDialog columns = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(columns).getView()).setValue(2);
        columns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The header is checked after a one-pixel scroll.
        recycler(activity).scrollBy(0, 1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listViewHeaderLayout).getVisibility());
        // 1.5 × (2 + 1) = 4.50 over 3 copies.
        assertEquals("$4.50 \u2014 3x",
                ((TextView) activity.findViewById(R.id.listViewHeaderText)).getText().toString().trim());
    }

    @Test
    public void allCardsShowsEveryListOfTheCategory() {
        card(list("Binder", 1), 8, 1, 0);
        card(list("Box", 1), 1, 2, 0);
        card(list("Burn", 2), 7, 4, 0);
        // With no list id, the FILTER extra's SQL fragment selects rows by category instead.
        Intent intent = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_FILTER", "AND lists.category = 1");

        ActivityList activity = Robolectric.buildActivity(ActivityList.class, intent).setup().get();
        idle();

        assertEquals("All Cards", activity.getSupportActionBar().getTitle());
        // Binder and Box are category 1; Burn is category 2 and stays out, leaving 2 rows and 1 +
        // 2 = 3 cards.
        assertEquals(2, rows(activity).size());
        assertTrue(((TextView) activity.findViewById(R.id.listStatText)).getText().toString()
                .startsWith("Cards:  3"));
    }

    @Test
    public void mergeAfterSwitchingTabsKeepsTheCopyCount() {
        int deck = list("Burn", 2);
        card(deck, 8, 2, 0);
        card(deck, 8, 1, 0);
        ActivityList activity = open(deck, 2);
        // Both rows of the same card data are selected on page 0 before the switch to page 1.
        activity.fragmentList.toggleSelection(0);
        activity.fragmentList.toggleSelection(1);

        activity.fragmentList.viewPager.setCurrentItem(1);
        idle();
        activity.fragmentList.mergeCards(false, false, false, false, true);

        // The merge must still use the selection from page 0: 2 + 1 stays 3 copies.
        assertEquals("3", text("SELECT sum(quantity) FROM cards WHERE list = " + deck));
    }

    @Test
    public void secondDeleteCanBeUndoneWhileTheFirstSnackbarCloses() {
        int binder = list("Binder", 1);
        int first = card(binder, 8, 1, 0);
        int second = card(binder, 1, 1, 0);
        ActivityList activity = open(binder, 1);

        // Each call deletes position 0, so the first call removes the first row and the second
        // call removes the second.
        activity.fragmentList.onItemDeleteRequested(0);
        idle();
        activity.fragmentList.onItemDeleteRequested(0);
        // One second lets the first snackbar start closing; the action clicked is the newest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();

        // Only the second delete is undone; the first row is gone for good.
        assertEquals("0", text("SELECT count(*) FROM cards WHERE _id = " + first));
        assertEquals("1", text("SELECT count(*) FROM cards WHERE _id = " + second));
    }
}
