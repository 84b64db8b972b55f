/*
 * Robolectric tests that drive the app's launcher routes and its main screen against a fresh
 * database: the tabs, the navigation drawer, the overflow menu, row menus, deletion with undo,
 * file import and backup sharing. Before each test, data() resets the app through AppStart and
 * picks one catalog card id. Every row that addCards inserts uses that card. Tests write lists and
 * cards straight into SQLite, open the main screen, act through views, dialogs or reflection, and
 * then check the intents started, the preferences written or the row counts from count. Rows,
 * dialogs and snackbars appear only after queued work runs, so helpers such as rowText and
 * latestDialog idle or poll the main looper before reading the UI.
 */
package quarobex.delverlens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import quarobex.delverlens.AppStart;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The main screen's jobs, each reached from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Database handle from AppStart, shared by setup, addCards and count; tests seed and inspect
     * rows through it instead of through the UI.
     */
    private SQLiteDatabase db;
    /**
     * _id of the catalog card found in setup; each cards row that addCards inserts starts out
     * pointing at it, so tests vary lists, quantities and prices rather than cards.
     */
    private int card;

    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    public void settle() throws Exception {
        AppStart.settle();
    }

    @Before
    public void data() {
        // The reset comes first so that the handle and the card query below see the fresh data.
        AppStart.fresh();
        db = AppStart.database();
        Cursor c = db.rawQuery("SELECT _id FROM data_cards LIMIT 1", null);
        c.moveToFirst();
        card = c.getInt(0);
        c.close();
    }

    /**
     * Inserts one cards row for the setup card into the given list and stamps creation with the
     * current time. It returns the new row id, not the list id; db.insert gives -1 if the insert
     * fails. Example: addCards(deck, 3, 1.5f) is the row that the tab test expects to show as 3
     * cards worth 4.50.
     */
    private int addCards(int list, int quantity, float price) {
        ContentValues v = new ContentValues();
        v.put("card", card);
        v.put("list", list);
        v.put("quantity", quantity);
        v.put("price", price);
        v.put("creation", System.currentTimeMillis());
        return (int) db.insert("cards", null, v);
    }

    /**
     * Fetches pager page i as a CategoryListFragment. The assertions below treat page 0 as lists
     * of category 1, page 1 as decks (category 2) and page 2 as wants (category 3).
     */
    private static CategoryListFragment tab(Activity main, int i) {
        return (CategoryListFragment) ((ActivityMain) main).getPageFragment(i);
    }

    /**
     * Polls up to 50 times, 100 ms each, until the layout manager has a view at the position, then
     * idles 300 ms more so the bound text is in place. If the row never appears,
     * findViewByPosition stays null and the read throws.
     */
    private static String rowText(CategoryListFragment tab, int position, int id) throws Exception {
        RecyclerView rows = tab.getView().findViewById(R.id.mainListView);
        for (int i = 0; i < 50 && rows.getLayoutManager().findViewByPosition(position) == null; i++) AppStart.idle(100);
        AppStart.idle(300);
        return ((TextView) rows.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    @Test
    public void searchRouteShowsAdvancedSearchThenMainScreen() throws Exception {
        // The SEARCH route must show the advanced search dialog, tagged mainAdSearch, on the
        // splash activity before anything else starts.
        Activity splash = AppStart.splash(AppStart.launcher("SEARCH"));
        DialogFragment search = (DialogFragment) ((FragmentActivity) splash)
                .getSupportFragmentManager().findFragmentByTag("mainAdSearch");
        assertTrue(search.getDialog().isShowing());
        search.dismiss();
        // Lets the dismissal's callbacks run; only then does the splash start the main screen.
        AppStart.idle(100);
        assertEquals(ActivityMain.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runRouteCapturesIntoNewQuickListThenMainScreen() throws Exception {
        Activity splash = AppStart.splash(AppStart.launcher("RUN"));
        // The RUN route first starts capture with the start-capturing flag and the id of the list
        // it just created.
        Intent capture = shadowOf(splash).getNextStartedActivity();
        assertEquals("quarobex.delverlens.capture.ActivityCapture", capture.getComponent().getClassName());
        assertTrue(capture.getBooleanExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", false));
        Cursor c = db.rawQuery("SELECT category FROM lists WHERE _id = "
                + capture.getIntExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", 0), null);
        assertTrue(c.moveToFirst());
        // Category -1 marks the new list as temporary; the tab test below checks that such lists
        // are removed.
        assertEquals(-1, c.getInt(0));
        c.close();
        // Feeding RESULT_OK back to the splash is what makes it go on to the main screen.
        shadowOf(splash).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(ActivityMain.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsShowListsWithCountAndValueOrTheirEmptyText() throws Exception {
        // Category 2 makes this a deck, so it shows on page 1. The temporary list of category -1
        // must not show on any page.
        int deck = AppStart.newList("Tron", 2);
        addCards(deck, 3, 1.5f);
        int temp = AppStart.newList("Quick info", -1);
        addCards(temp, 1, 0f);
        Activity main = AppStart.mainScreen();
        AppStart.idle(500);
        // 3 copies at 1.50 each give the row text 3 cards and $4.50.
        assertEquals("Deck count and value", "3 cards \u2015 $4.50",
                rowText(tab(main, 1), 0, R.id.listItemCardsText));
        // Page 0 has no category-1 list in this test, so its empty text must be visible instead of
        // rows.
        TextView empty = tab(main, 0).getView().findViewById(R.id.mainEmptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().startsWith("List cards you own."));
        // Opening the main screen must have deleted the temporary list made above.
        Cursor c = db.rawQuery("SELECT count(*) FROM lists WHERE category = -1", null);
        c.moveToFirst();
        assertEquals("temporary lists are cleaned up", 0, c.getInt(0));
        c.close();
    }

    @Test
    public void allCardsRowOpensTheCardListWithoutExcludedLists() throws Exception {
        int binder = AppStart.newList("Binder", 1);
        int box = AppStart.newList("Box", 1);
        // Binder holds one card and Box stays empty; both are category 1 and appear in the exclude
        // dialog.
        addCards(binder, 1, 0f);
        Activity main = AppStart.mainScreen();
        CategoryListFragment lists = tab(main, 0);
        lists.showExcludeListDialog();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the dialog is taken to be Box, so the preference must then hold Box's id as a
        // string.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(String.valueOf(box), PreferenceHelper.getPreferences(main)
                .getString(main.getString(R.string.prefExcludeAllCards), ""));
        // The All cards row passes category 1 and an SQL fragment that leaves out excluded lists.
        // For example, with Box as id 2 the filter reads AND lists.category = 1 AND cards.list NOT
        // IN (2).
        lists.getView().findViewById(R.id.mainListAllCards).performClick();
        Intent cardList = shadowOf(main).getNextStartedActivity();
        assertEquals("quarobex.delverlens.lists.ActivityList", cardList.getComponent().getClassName());
        assertEquals(1, cardList.getIntExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 0));
        assertEquals("AND lists.category = 1 AND cards.list NOT IN (" + box + ")",
                cardList.getStringExtra("quarobex.delverlens.ACTIVITYLIST_FILTER"));
    }

    @Test
    public void wantTabAddsAnAutoWantListForEachDeck() throws Exception {
        int deck = AppStart.newList("Tron", 2);
        // The deck needs 4 copies of the setup card, and the binder below holds 1 copy of the same
        // card.
        addCards(deck, 4, 0f);
        addCards(AppStart.newList("Binder", 1), 1, 0f);
        Activity main = AppStart.mainScreen();
        // The preference is set after the screen exists, so refreshFragments is needed before the
        // wants page shows the automatic list.
        PreferenceHelper.getPreferences(main).edit().putBoolean(main.getString(R.string.prefAutoWant), true).apply();
        ((ActivityMain) main).refreshFragments();
        CategoryListFragment wants = tab(main, 2);
        assertEquals("Deck \u2015 Tron", rowText(wants, 0, R.id.listItemNameText));
        // The expected 3 matches the deck's 4 copies less the 1 copy held in the binder.
        assertEquals("3 cards", rowText(wants, 0, R.id.listItemCardsText));
    }

    @Test
    public void deleteAsksFirstOrOffersUndo() throws Exception {
        AppStart.newList("Binder", 1);
        int box = AppStart.newList("Box", 1);
        Activity main = AppStart.mainScreen();
        CategoryListFragment lists = tab(main, 0);
        RecyclerView rows = lists.getView().findViewById(R.id.mainListView);
        // With the confirmation preference off, the row disappears at once and a snackbar offers
        // undo.
        lists.confirmDeleteList(0);
        AppStart.idle(300);
        assertEquals(1, rows.getAdapter().getItemCount());
        // Undo must bring the row back and leave both lists in the database, so the deletion is
        // not written while the snackbar can still undo it.
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppStart.idle(300);
        assertEquals("undo keeps the list", 2, count("lists"));
        assertEquals(2, rows.getAdapter().getItemCount());
        lists.confirmDeleteList(0);
        // Refreshing with the undo still pending is enough for the row to be gone from the
        // database.
        lists.refreshList();
        assertEquals("without undo it goes", 1, count("lists"));
        // Turning on prefDeleteConfirmation makes confirmDeleteList show an alert; only the
        // positive button deletes. Box is the only list left, so it is row 0.
        PreferenceHelper.getPreferences(main).edit()
                .putBoolean(main.getString(R.string.prefDeleteConfirmation), true).apply();
        lists.refreshList();
        lists.confirmDeleteList(0);
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(100);
        assertEquals(0, count("lists WHERE _id = " + box));
    }

    /** Lets implicit intents resolve, as a device with a browser and a mail app does. */
    private static void browserAndMail() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName app = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
        // The component must exist in the package manager before intent filters can be attached to
        // it.
        pm.addActivityIfNotPresent(app);
        android.content.IntentFilter view = new android.content.IntentFilter(Intent.ACTION_VIEW);
            for (String scheme : new String[]{"http", "https", "market"}) view.addDataScheme(scheme);
            // Implicit startActivity calls resolve only against filters with CATEGORY_DEFAULT, so
            // both filters add it.
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            pm.addIntentFilterForActivity(app, view);
            android.content.IntentFilter mail = new android.content.IntentFilter(Intent.ACTION_SENDTO);
            mail.addDataScheme("mailto");
            mail.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, mail);
    }

    /**
     * Runs a drawer item's action through the navigation menu without opening the drawer, then
     * reports what was started. It returns null if nothing started, the class name for an explicit
     * intent, and otherwise the action, a space and the data URI.
     */
    private static String drawer(Activity main, int item) {
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.mainNavigation);
        nav.getMenu().performIdentifierAction(item, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        return started == null ? null : started.getComponent() != null
                ? started.getComponent().getClassName() : started.getAction() + " " + started.getDataString();
    }

    @Test
    public void drawerOpensSettingsStoreMailAboutAndSocialLinks() throws Exception {
        browserAndMail();
        Activity main = AppStart.mainScreen();
        assertEquals("quarobex.delverlens.preferences.ActivityPreferences", drawer(main, R.id.mainMenuPreferences));
        assertEquals("android.intent.action.VIEW market://details?id=quarobex.delverlens", drawer(main, R.id.mainMenuRate));
        // Only the prefix is checked, so text after the mailto address does not matter.
        assertTrue(drawer(main, R.id.mainMenuBug).startsWith("android.intent.action.SENDTO mailto:support@cardscanner.example"));
        assertEquals("an unpaid subscription opens no store page", null, drawer(main, R.id.mainMenuSubscription));
        // Creates an empty prices.db in the app's database directory; the refresh-prices item must
        // delete it.
        java.io.File prices = main.getDatabasePath("prices.db");
        assertTrue(prices.createNewFile());
        drawer(main, R.id.mainMenuRefreshPrices);
        assertTrue("refresh prices drops the price file", !prices.exists());
        drawer(main, R.id.mainMenuAbout);
        // The About item shows a dialog rather than starting an activity, so its release-notes
        // button is clicked and then the started intent is checked.
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        about.findViewById(R.id.aboutReleaseNotes).performClick();
        assertEquals("https://www.cardscanner.example/#changelog", shadowOf(main).getNextStartedActivity().getDataString());
        // The social links sit in the header view of the bottom navigation, not in its menu.
        com.google.android.material.navigation.NavigationView bottom = main.findViewById(R.id.mainNavigationBottom);
        bottom.getHeaderView(0).findViewById(R.id.footerMainDiscord).performClick();
        assertEquals("https://discord.gg/example", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void overflowImportsChecksPricesAndSearches() throws Exception {
        int deck = AppStart.newList("Tron", 2);
        int noPrice = addCards(deck, 1, 0f);
        // The price entry goes into the table prices.price, which the main connection reaches
        // under the prefix prices. Both this entry and the cards row hold zero.
        db.execSQL("INSERT INTO prices.price (card, price, price_foil) VALUES (" + card + ", 0, 0)");
        Activity main = AppStart.mainScreen();
        ((ActivityMain) main).viewPager.setCurrentItem(1);
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionImport));
        Intent importText = shadowOf(main).getNextStartedActivity();
        assertEquals("quarobex.delverlens.imports.ActivityImport", importText.getComponent().getClassName());
        assertEquals(2, importText.getIntExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", 0));
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionCheckPrices));
        Intent check = shadowOf(main).getNextStartedActivity();
        assertEquals("quarobex.delverlens.cardview.ActivityCardView", check.getComponent().getClassName());
        // The check-prices action must list exactly the one cards row that has no price.
        assertEquals(java.util.Collections.singletonList(noPrice),
                check.getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS"));
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionAdSearch));
        AppStart.idle(200);
        // Opening the advanced search a second time must replace the first dialog in page 1's
        // child fragments, leaving a count of 1.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionAdSearch));
        AppStart.idle(200);
        assertEquals("a second search replaces the first", 1, tab(main, 1).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof app.advsearch.AdvancedSearchDialog).count());
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionImportDLens));
        // The DLens import starts a content picker (GET_CONTENT) rather than a named activity.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateAndSharePromptOnceThereAreMoreThan100Cards() throws Exception {
        // One row with 101 copies is enough to exceed 100 cards, so the prompt shows when the main
        // screen opens.
        addCards(AppStart.newList("Binder", 1), 101, 0f);
        Activity main = AppStart.mainScreen();
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(prompt.findViewById(R.id.rateShareNo));
        prompt.findViewById(R.id.rateShareNo).performClick();
        // The No button records 1 under shareRateApp.
        assertEquals(1, PreferenceHelper.getPreferences(main).getInt("shareRateApp", 0));
    }

    @Test
    public void dlensFileOpenedWithTheAppIsImported() throws Exception {
        addCards(AppStart.newList("Traded", 1), 2, 0f);
        // Exports the current collection to a file, then empties cards and lists so that only the
        // import can bring them back.
        java.io.File file = app.database.DatabaseHelper.exportCollection(RuntimeEnvironment.getApplication(), "", false, "");
        db.execSQL("DELETE FROM cards");
        db.execSQL("DELETE FROM lists");
        // Reading a file URI requires this permission to be granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(file));
        view.setClassName(RuntimeEnvironment.getApplication(), ActivityMain.class.getName());
        AppStart.start(view);
        // Polls up to 40 times, 100 ms each, until the import has written at least one cards row.
        for (int i = 0; i < 40 && count("cards") == 0; i++) AppStart.idle(100);
        assertEquals(1, count("lists WHERE name = 'Traded'"));
        // The imported row keeps the exported quantity of 2.
        assertEquals(1, count("cards WHERE quantity = 2"));
    }

    private static android.app.Dialog latestDialog() throws Exception {
        // Idles first so that a dialog shown from a posted task exists before the latest dialog is
        // fetched.
        AppStart.idle(100);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null if there
     * is none.
     */
    private static android.widget.EditText editText(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void type(android.app.Dialog dialog, String text) {
        // Fills the dialog's first text field. The positive button is then fetched through the
        // framework or the AppCompat AlertDialog class, since each has its own getButton; any
        // other dialog type fails the cast.
        editText(dialog.getWindow().getDecorView()).setText(text);
        (dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        // Runs the work posted by the click so that the database and UI reflect it before the
        // caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void choose(android.app.Dialog dialog, int item) {
        android.widget.ListView items = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getListView() : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // getChildAt(item) relies on that row already being laid out in the ListView.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a row's menu, as the row's popup does. */
    private static void rowMenu(CategoryListFragment tab, int position, int item) throws Exception {
        RecyclerView rows = tab.getView().findViewById(R.id.mainListView);
        // Null, with a failing call below, unless the row at that position is bound.
        Object holder = rows.findViewHolderForAdapterPosition(position);
        // getDeclaredMethod looks only at the holder's own class, and setAccessible allows the
        // call even if the method is private.
        java.lang.reflect.Method select = holder.getClass().getDeclaredMethod("onMenuItemSelected", android.view.MenuItem.class);
        select.setAccessible(true);
        select.invoke(holder, new org.robolectric.fakes.RoboMenuItem(item));
    }

    @Test
    public void newListFromTheMenuOpensCaptureOnIt() throws Exception {
        Activity main = AppStart.mainScreen();
        View lists = tab(main, 0).getView();
        // The FAB reveals the new-item layout, which holds the new-list button.
        lists.findViewById(R.id.mainScanFAB).performClick();
        assertEquals(View.VISIBLE, lists.findViewById(R.id.mainNewLayout).getVisibility());
        lists.findViewById(R.id.mainNewListButton).performClick();
        type(latestDialog(), "Binder");
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals("quarobex.delverlens.capture.ActivityCapture", capture.getComponent().getClassName());
        Cursor c = db.rawQuery("SELECT _id FROM lists WHERE name = 'Binder' AND category = 1", null);
        assertTrue(c.moveToFirst());
        // The capture screen must open on the new category-1 list named in the dialog.
        assertEquals(c.getInt(0), capture.getIntExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", 0));
        c.close();
    }

    @Test
    public void listRowOpensCaptureWhoseMenuActsOnThatListOnly() throws Exception {
        // mine and other are cards row ids, one in each list.
        int mine = addCards(AppStart.newList("Binder", 1), 2, 1f);
        int other = addCards(AppStart.newList("Box", 1), 1, 1f);
        Activity main = AppStart.mainScreen();
        // Called only to wait until row 0 is laid out before it is clicked.
        rowText(tab(main, 0), 0, R.id.listItemNameText);
        ((RecyclerView) tab(main, 0).getView().findViewById(R.id.mainListView)).getLayoutManager()
                .findViewByPosition(0).performClick();
        Activity capture = AppStart.follow(main);
        assertEquals("quarobex.delverlens.capture.ActivityCapture", capture.getClass().getName());
        shadowOf(capture).clickMenuItem(R.id.listActionsStats);
        // Stats must receive only this list's row in a parenthesised id list, never other.
        assertEquals("(" + mine + ")", shadowOf(capture).getNextStartedActivity()
                .getStringExtra("quarobex.delverlens.ACTIVITYSTATS_CARDIDS"));
        shadowOf(capture).clickMenuItem(R.id.listActionsSample);
        // Sample gets the row once per copy, so a quantity of 2 gives mine twice.
        assertEquals(java.util.Arrays.asList(mine, mine), shadowOf(capture).getNextStartedActivity()
                .getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS"));
        shadowOf(capture).clickMenuItem(R.id.listActionsQuantity);
        type(latestDialog(), "5");
        // ORDER BY _id = other sorts false (0) before true (1), so mine's row comes first. The
        // quantity change must give 5 there and leave other at 1.
        Cursor c = db.rawQuery("SELECT quantity FROM cards ORDER BY _id = " + other, null);
        c.moveToFirst();
        assertEquals(5, c.getInt(0));
        c.moveToNext();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void backFromTheToolbarsQuickInfoCaptureShowsTheTradeReview() throws Exception {
        Activity main = AppStart.mainScreen();
        // The toolbar's trade button opens capture, and going back from it must show the fragment
        // tagged trade.
        main.findViewById(R.id.mainTradeButton).performClick();
        FragmentActivity capture = (FragmentActivity) AppStart.follow(main);
        capture.onBackPressed();
        AppStart.idle(200);
        assertNotNull(capture.getSupportFragmentManager().findFragmentByTag("trade"));
    }

    @Test
    public void overflowKeepsItsItemsAfterASearchIsClosed() throws Exception {
        Activity main = AppStart.mainScreen();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.mainToolbar)).getMenu();
        // Expanding the search hides the other overflow items; collapsing it must show them again.
        menu.findItem(R.id.mainSearch).expandActionView();
        assertFalse(menu.findItem(R.id.mainActionImport).isVisible());
        menu.findItem(R.id.mainSearch).collapseActionView();
        assertTrue(menu.findItem(R.id.mainActionImport).isVisible());
        assertTrue(menu.findItem(R.id.mainActionAdSearch).isVisible());
    }

    @Test
    public void rowMenuRenamesNotesMovesAndCopies() throws Exception {
        int binder = AppStart.newList("Binder", 1);
        addCards(binder, 2, 0f);
        int deck = AppStart.newList("Tron", 2);
        Activity main = AppStart.mainScreen();
        CategoryListFragment lists = tab(main, 0);
        rowMenu(lists, 0, R.id.listItemSetNameMenu);
        // The rename goes through the name dialog, and the row then shows the new name.
        type(latestDialog(), "Trade binder");
        AppStart.idle(200);
        assertEquals("Trade binder", rowText(lists, 0, R.id.listItemNameText));
        rowMenu(lists, 0, R.id.listItemSetNoteMenu);
        type(latestDialog(), "blue box");
        assertEquals(1, count("lists WHERE note = 'blue box'"));
        rowMenu(lists, 0, R.id.listItemCopy);
        // In the copy flow, item 2 of the first list and then item 1 of the next lead to a copy in
        // the deck with the same quantity of 2.
        choose(latestDialog(), 2);
        choose(latestDialog(), 1);
        assertEquals("copied into the deck", 1, count("cards WHERE list = " + deck + " AND quantity = 2"));
        rowMenu(lists, 0, R.id.listItemMove);
        // Item 1 of the move dialog must put the list in category 3.
        choose(latestDialog(), 1);
        assertEquals("moved to the wants", 1, count("lists WHERE _id = " + binder + " AND category = 3"));
    }

    @Test
    public void backupFilesAreShared() throws Exception {
        addCards(AppStart.newList("Binder", 1), 1, 0f);
        Activity main = AppStart.mainScreen();
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionBackup));
        Intent chooser = null;
        // The backup is written in the background, so this polls up to 40 times, 100 ms each, for
        // the chooser.
        for (int i = 0; i < 40 && chooser == null; i++) {
            AppStart.idle(100);
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped SEND intent must carry the backup file as EXTRA_STREAM.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The drawer's backup item first asks through an alert; its positive button leads to
        // another chooser.
        drawer(main, R.id.mainMenuBackup);
        android.app.AlertDialog export = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        export.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        chooser = null;
        for (int i = 0; i < 40 && chooser == null; i++) {
            AppStart.idle(100);
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void urlExtraOpensTheBrowserOnlyAndAnEmptyPickIsIgnored() throws Exception {
        browserAndMail();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = new Intent();
        launch.setClassName(RuntimeEnvironment.getApplication(), ActivityMain.class.getName());
        // A launch with this extra must open the page in the browser and must not treat it as a
        // file to import.
        launch.putExtra("url", "https://www.cardscanner.example/news");
        Activity main = AppStart.start(launch);
        AppStart.idle(500);
        assertEquals("https://www.cardscanner.example/news", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("the page is not imported as a file", null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // An OK result whose intent has no data must be ignored; nothing is asserted afterwards,
        // so only an exception fails here.
        tab(main, 0).onActivityResult(7, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void buyCardsBarOpensTheCartWithAtMost150Entries() throws Exception {
        browserAndMail();
        int want = AppStart.newList("To buy", 3);
        // 160 separate one-card rows, so the list has more entries than the cart takes.
        for (int i = 0; i < 160; i++) addCards(want, 1, 0f);
        Activity main = AppStart.mainScreen();
        tab(main, 2).getView().findViewById(R.id.mainBuyCardsText).performClick();
        AppStart.idle(200);
        String cart = android.net.Uri.parse(shadowOf(main).getNextStartedActivity().getDataString()).getQueryParameter("c");
        // The cart travels in query parameter c with entries joined by ||; 160 rows must be cut to
        // 150.
        assertEquals(150, cart.split("\\|\\|").length);
    }

    @Test
    public void autoWantCountsEveryTabOfADeck() {
        int burn = AppStart.newList("Burn", 2);
        addCards(burn, 2, 0f);
        // Moves the 3-copy row to tab 1, so the deck has 2 copies in its first tab and 3 in tab 1.
        db.execSQL("UPDATE cards SET tab = 1 WHERE _id = " + addCards(burn, 3, 0f));
        // Points the Control deck's only row at the next card id, so it does not share Burn's
        // card.
        db.execSQL("UPDATE cards SET card = card + 1 WHERE _id = " + addCards(AppStart.newList("Control", 2), 1, 0f));
        List<ListActions> wants = new ArrayList<>();

        CategoryListFragment.collectWantedCards(db, wants, -1, false);

        int wanted = 0;
        for (ListActions l : wants) {
            // Sums the category field of each entry in Burn's wanted list; it must count both
            // tabs, 2 + 3 = 5.
            if (l.listId == burn) for (ListActions.ListEntry e : l.items) wanted += e.category;
        }
        assertEquals(5, wanted);
    }

    @Test
    public void secondListDeleteCanBeUndoneWhileTheFirstSnackbarCloses() throws Exception {
        AppStart.newList("Binder", 1);
        int box = AppStart.newList("Box", 1);
        AppStart.newList("Case", 1);
        Activity main = AppStart.mainScreen();
        CategoryListFragment lists = tab(main, 0);

        // The first deletion removes Binder at row 0; after 100 ms the second removes Box, which
        // is now row 0, while the first snackbar is still closing.
        lists.confirmDeleteList(0);
        AppStart.idle(100);
        lists.confirmDeleteList(0);
        // Advances the looper by one second, so the undo tapped next belongs to the second
        // snackbar.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppStart.idle(100);

        // Undo must restore Box, while Binder's deletion stands: 3 lists less 1 leaves 2.
        assertEquals(1, count("lists WHERE _id = " + box));
        assertEquals(2, count("lists"));
    }

    /**
     * Appends the argument after FROM, so callers pass a table with an optional WHERE clause, such
     * as count("lists WHERE _id = 4").
     */
    private int count(String from) {
        Cursor c = db.rawQuery("SELECT count(*) FROM " + from, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
