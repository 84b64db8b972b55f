/*
 * Opens the card view activity on chosen rows of the cards table, as the list screens do, and
 * drives its pages. The tests cover paging, the delete-with-undo snackbar, the more menu's web
 * look-ups, edit dialogs, moves and copies, and image replacement. Each test starts from a fresh
 * database with three rows, two lists and one price entry, then clicks through dialogs and popups
 * with small helpers. Work that runs on background tasks is awaited with settle() before the
 * database or the page is checked. Page views are fetched again after each change, because the
 * shown fragment can be rebuilt.
 */
package quarobex.delverlens.cardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The card view opened on rows of a list, as the list screens open it. */
@RunWith(RobolectricTestRunner.class)
public class CardViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    /**
     * Runs before every test after resetting the database, so each test sees only these rows.
     */
    @Before
    public void cards() {
        FreshDatabase.reset();
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (1, 'Binder', 1, 1), (2, 'Red deck', 1, 2)");
        // 1: the two-faced Moonlit Wanderer, 2: Searing Bolt (CSA), 3: Searing Bolt (TDR) in a deck
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity, condition, language, note) VALUES"
                + " (1, 22, 1, 1, 2, 'Near Mint', 'English', 'trade'), (2, 8, 1, 1, 1, 'Good', 'German', ''),"
                + " (3, 20, 2, 1, 3, 'Near Mint', 'English', '')");
        // the price file that PriceManager attaches when it may not download
        PreferenceHelper.getPreferences(context).edit().putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        // With refreshing off, the price table is created locally. Card 8's price of 2.5 against a
        // seven-day price of 2 is the rise the first test expects to see.
        DatabaseHelper.createPriceTable(context);
        SQLiteDatabase prices = SQLiteDatabase.openDatabase(context.getDatabasePath("defaultPrices.db").getPath(), null, 0);
        prices.execSQL("INSERT INTO price(card, price, price_foil, price_1d, price_foil_1d, price_7d, price_foil_7d, price_30d,"
                + " price_foil_30d, price_90d, price_foil_90d, price_365d, price_foil_365d) VALUES (8, 2.5, 6, 2.4, 6, 2, 5, 1.5, 5, 1, 4, 0.5, 3)");
        prices.close();
    }

    @After
    public void close() {
        FreshDatabase.reset();
    }

    /**
     * The ids are rows of cards (_id), not card numbers. readOnly is passed through so the
     * activity can refuse edits.
     */
    private ActivityController<ActivityCardView> open(boolean readOnly, Integer... rows) {
        Intent intent = new Intent(context, ActivityCardView.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", new ArrayList<>(Arrays.asList(rows)));
        intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_READONLY", readOnly);
        ActivityController<ActivityCardView> controller = Robolectric.buildActivity(ActivityCardView.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks on LensUtils.executor and delivers their results. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms sleep plus a looper drain, about a second in all.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static CardViewFragment page(ActivityCardView activity) {
        // The pager keeps neighbouring pages alive, so the fragment is matched by its card-id
        // argument against the current item. Fragments without a view are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CardViewFragment && f.getView() != null
                    && f.getArguments().getInt("quarobex.delverlens.FRAGMENTCARDVIEW_CARDID") == activity.cardIds.get(activity.viewPager.getCurrentItem())) {
                return (CardViewFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String value(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Picks entry i of the latest list dialog. */
    private static void pick(int i) {
        // Works for both platform and AppCompat AlertDialogs, which expose their list views
        // through different types.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Presses the latest dialog's positive button and drains the looper so its handler's
        // effects are visible.
        Button ok = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE);
        ok.performClick();
        idle();
    }

    /** Clicks an item of the more menu, a popup over the more button. */
    private static void more(View page, String title) {
        // Opens the popup, then looks for its ListView, first by the standard list id and then by
        // a depth-first search. The entry whose toString equals the title is clicked; a missing
        // title fails the test.
        page.findViewById(R.id.cardViewMoreButton).performClick();
        idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        if (list == null) {
            list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /**
     * Row 1 is a two-faced card, so its page shows a flip button and a 2x quantity. Row 2 shows
     * number, legality, location, online price with a rising arrow and a two-series price chart
     * once the background loads settle.
     */
    @Test
    public void pagesThroughTheCardsWithTheirDetailsPricesAndLocations() throws Exception {
        ActivityCardView activity = open(false, 1, 2).get();
        // Titles read "name index/count", so the first of two pages ends in 1/2.
        assertEquals("Moonlit Wanderer 1/2", activity.adapter.getPageTitle(0).toString());
        View first = page(activity).getView();
        assertEquals("Binder", text(first, R.id.cardViewListText));
        assertEquals("Howling Packlord", text(first, R.id.cardAltText));
        assertEquals(View.VISIBLE, first.findViewById(R.id.cardViewFlipCardButton).getVisibility());
        assertEquals("2x", text(first, R.id.cardViewQuantityImage));
        assertEquals("Rare", text(first, R.id.cardViewRarityText));

        // The second page's price and location are filled by background tasks, hence settle()
        // after the page change.
        activity.viewPager.setCurrentItem(1);
        idle();
        settle();
        View second = page(activity).getView();
        assertEquals("Searing Bolt 2/2", activity.adapter.getPageTitle(1).toString());
        assertEquals("8", text(second, R.id.cardViewNumberText));
        assertTrue(text(second, R.id.cardViewLegalityText).startsWith("Modern, Legacy"));
        assertEquals(View.GONE, second.findViewById(R.id.cardViewFlipCardButton).getVisibility());
        // the card is in a deck too
        assertEquals(View.VISIBLE, second.findViewById(R.id.cardViewLocationText).getVisibility());
        // the online price with its weekly change, and the history chart
        assertTrue(text(second, R.id.cardViewOnlinePrice), text(second, R.id.cardViewOnlinePrice).contains("2.50"));
        assertTrue(text(second, R.id.cardViewOnlinePrice).contains("↑"));
        assertEquals(View.VISIBLE, second.findViewById(R.id.statsPrice).getVisibility());
        assertEquals(2, page(activity).priceChart.getData().getDataSets().size());
    }

    /**
     * Delete removes the page at once but leaves the database row until the snackbar goes away.
     * Undo restores the id list in its former order, and dismissal commits the delete.
     */
    @Test
    public void deleteWaitsForTheSnackbarAndUndoPutsTheCardBackOnce() throws Exception {
        ActivityCardView activity = open(false, 1, 2).get();
        more(page(activity).getView(), "Delete");
        assertEquals(1, activity.adapter.getCount());
        // Clicks the snackbar's action view directly, which is its undo.
        activity.sb.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList(1, 2), activity.cardIds);
        assertEquals("2", value("SELECT count(*) FROM cards WHERE list = 1"));

        more(page(activity).getView(), "Delete");
        // Dismissing rather than undoing lets the deferred delete run; settle() waits for it.
        activity.sb.dismiss();
        settle();
        assertEquals("1", value("SELECT count(*) FROM cards WHERE list = 1"));

        // undo on the last card shows it once
        ActivityCardView single = open(false, 2).get();
        more(page(single).getView(), "Delete");
        single.sb.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList(2), single.cardIds);
    }

    /**
     * Deletes rows 1 and 2 in turn from rows 1, 2 and 3. Showing the second snackbar commits the
     * first delete, and undoing the second puts back only row 2, leaving [2, 3] both on screen and
     * in the table.
     */
    @Test
    public void aSecondDeleteCommitsTheFirstAndItsUndoPutsTheSecondBack() throws Exception {
        ActivityCardView activity = open(false, 1, 2, 3).get();
        more(page(activity).getView(), "Delete");
        more(page(activity).getView(), "Delete");
        // the first snackbar's dismissal ends while the second shows
        settle();
        activity.sb.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(Arrays.asList(2, 3), activity.cardIds);
        assertEquals("2|3", value("SELECT group_concat(_id, '|') FROM cards"));
    }

    @Test
    public void webLookUpsOpenTheCardOnEachSite() throws Exception {
        // Registers a browser activity for http and https views, so the menu's intents have an
        // activity to resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);

        ActivityCardView activity = open(false, 2).get();
        String[][] sites = {{"EDHREC", "edhrec.com"}, {"Gatherer", "gatherer.wizards.com"}, {"Cardmarket", "cardmarket.com"},
                {"MTGGoldfish", "mtggoldfish.com"}, {"Scryfall", "scryfall.com"}, {"Sell to Card Kingdom", "cardkingdom.com"},
                {"MTGTop8 decks", "mtgtop8.com"}};
        // Each menu title must open an address on the expected host. The Gatherer one ends with
        // card 8's multiverseid; all the others carry the name with + for the space.
        for (String[] site : sites) {
            more(page(activity).getView(), site[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            String url = intent.getDataString();
            assertTrue(url, url.contains(site[1]));
            assertTrue(url, site[0].equals("Gatherer") ? url.endsWith("multiverseid=" + value("SELECT multiverseid FROM data_cards WHERE _id = 8"))
                    : url.contains("Searing+Bolt"));
        }
    }

    /**
     * Presses the image for one second of looper time and releases at 1000 ms. A popup must appear
     * and no toast, which shows no link was opened.
     */
    @Test
    public void longPressOnTheImageShowsTheMenuOnly() {
        ActivityCardView activity = open(false, 2).get();
        View image = page(activity).getView().findViewById(R.id.cardViewImage);
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // no custom link opened (no browser here: it would say so)
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Checks a read-only view twice, the second time after recreate(), so the flag survives
     * recreation. The more button is hidden, the foil switch disabled and quantity not clickable,
     * and requestDelete only shows a toast, leaving the row in place.
     */
    @Test
    public void readOnlyViewsRefuseEditsAndDeleteAlsoAfterRecreation() throws Exception {
        ActivityController<ActivityCardView> controller = open(true, 2);
        for (int i = 0; i < 2; i++) {
            ActivityCardView activity = controller.get();
            View view = page(activity).getView();
            assertEquals(View.INVISIBLE, view.findViewById(R.id.cardViewMoreButton).getVisibility());
            assertFalse(view.findViewById(R.id.cardViewFoilSwitch).isEnabled());
            assertFalse(view.findViewById(R.id.cardViewQuantityLayout).hasOnClickListeners());
            activity.requestDelete(2);
            assertEquals("Sorry, you can't change cards while sampling.", ShadowToast.getTextOfLatestToast());
            controller.recreate();
            idle();
        }
        assertEquals("1", value("SELECT count(*) FROM cards WHERE _id = 2"));
    }

    /** The first view of the given type in the latest dialog. */
    private static <T extends View> T field(Class<T> type) {
        // Searches the latest dialog's whole window for the first view of the type, for dialogs
        // whose fields have no ids.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /**
     * Depth-first: the view itself if it matches, else the first match among its children in
     * order; null if none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void tap(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /**
     * Edits every field of row 2 through its dialogs and checks them in one concatenated query.
     * The edition dialog then switches the row to printing 20, whose number is 22.
     */
    @Test
    public void editsTheCardsFieldsThroughItsDialogs() throws Exception {
        ActivityCardView activity = open(false, 2).get();
        View page = page(activity).getView();

        tap(page, R.id.cardViewQuantityLayout);
        // Sets the picker to 4 before confirming; the later query expects quantity 4.
        field(android.widget.NumberPicker.class).setValue(4);
        confirm();
        tap(page, R.id.cardViewFoilSwitch);
        // Entry 0 of the condition and language lists is what the query reads back as Near Mint
        // and English.
        tap(page, R.id.cardViewConditionLayout);
        pick(0);
        tap(page, R.id.cardViewLanguageLayout);
        pick(0);
        tap(page, R.id.cardViewNoteLayout);
        // The note dialog is a list first; entry 0 leads to a text dialog, whose field is then
        // filled.
        pick(0);
        field(android.widget.EditText.class).setText("binder page 3");
        confirm();
        tap(page, R.id.cardViewPriceLayout);
        field(android.widget.EditText.class).setText("3.5");
        confirm();
        tap(page, R.id.cardViewPriceAcquiredLayout);
        field(android.widget.EditText.class).setText("1.25");
        confirm();
        assertEquals("4|1|Near Mint|English|binder page 3|3.5|1.25", value("SELECT quantity || '|' || foil || '|' || condition"
                + " || '|' || language || '|' || note || '|' || price || '|' || price_acquired FROM cards WHERE _id = 2"));
        // Refetched, since the page may have been rebuilt by the edits.
        page = page(activity).getView();
        assertEquals("4", text(page, R.id.cardViewQuantityText));
        // The quantity badge shows the count and, on a second line, Foil.
        assertEquals("4x\nFoil", text(page, R.id.cardViewQuantityImage));
        assertEquals("binder page 3", text(page, R.id.cardViewNoteText));
        assertTrue(text(page, R.id.cardViewPriceText).contains("3.50"));

        // another printing of the same name (TDR's Searing Bolt, card 20), then its number
        tap(page, R.id.cardViewEditionLayout);
        ListView printings = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Stays -1 unless a printing with card id 20 is in the list.
        int tdr = -1;
        for (int i = 0; i < printings.getAdapter().getCount(); i++) {
            if (printingId(printings.getAdapter().getItem(i)) == 20) tdr = i;
        }
        pick(tdr);
        assertEquals("20", value("SELECT card FROM cards WHERE _id = 2"));
        assertEquals("22", text(page(activity).getView(), R.id.cardViewNumberText));
    }

    /**
     * Reads the public cardId field of a dialog item by reflection; -1 when the item has no such
     * field.
     */
    private static int printingId(Object item) {
        try {
            return item.getClass().getField("cardId").getInt(item);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
    }

    /**
     * Copies row 1 into Binder, raising the total quantity of card 22 in list 1 from 2 to 3. It
     * then moves the row to the side tab of Red deck and flips it to card 23, whose page title
     * becomes Howling Packlord 1/1.
     */
    @Test
    public void movesAndCopiesToOtherListsAndFlipsToTheOtherFace() throws Exception {
        ActivityCardView activity = open(false, 1).get();
        View page = page(activity).getView();
        // copy to Lists > Binder: one more copy of the row's printing
        tap(page, R.id.cardViewCopyButton);
        // Two picks: first the group, then the list within it; the move below uses the same two
        // steps.
        pick(0);
        pick(1);
        assertEquals("Copied to list.", ShadowToast.getTextOfLatestToast());
        assertEquals("3", value("SELECT sum(quantity) FROM cards WHERE card = 22 AND list = 1"));
        // move to Decks - Side > Red deck
        tap(page, R.id.cardViewListLayout);
        pick(3);
        pick(1);
        // The move writes list 2 and tab 1 onto row 1.
        assertEquals("2|1", value("SELECT list || '|' || tab FROM cards WHERE _id = 1"));
        assertEquals("Red deck", text(page(activity).getView(), R.id.cardViewListText));

        tap(page(activity).getView(), R.id.cardViewFlipCardButton);
        assertEquals("23", value("SELECT card FROM cards WHERE _id = 1"));
        assertEquals("Howling Packlord 1/1", activity.adapter.getPageTitle(0).toString());
    }

    @Test
    public void replacesTheImageWithAPhotoOfTheCard() throws Exception {
        // Grants CAMERA and registers a camera app for image capture, so the photo intent
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Camera");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);

        // FileProvider keeps the folders of the first test that used it: this test's go in
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Clears FileProvider's static cache of roots, which otherwise keeps the paths of
        // whichever test used it first.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();

        ActivityCardView activity = open(false, 2).get();
        more(page(activity).getView(), "Replace image with a photo");
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The photo request must use request code 4; the result is delivered back to it below.
        assertEquals(4, request.requestCode);
        // the camera app writes its photo (the host's MediaStore reads it back as a blank image)
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(480, 640, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(context.getCacheDir(), "images/temp.jpg"))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Returns RESULT_OK for the recorded request, then waits for the background processing.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        settle();
        // no card recognised in it: saved anyway, cropped to a card's shape
        assertEquals(context.getString(R.string.captureSaveAnyway),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Confirms the save-anyway dialog. The row then holds an image over 1000 bytes, and the
        // page knows it has an image.
        confirm();
        assertEquals("1", value("SELECT length(image) > 1000 FROM cards WHERE _id = 2"));
        assertTrue(page(activity).hasImage);
    }

    @Test
    public void quickInfoViewDownloadsTheImageOfACardWithoutOne() throws Exception {
        // The image URL points at a local server whose port start(0) returns. The two format
        // fields in the path are filled per card.
        quarobex.delverlens.lists.CardImagesTest.imagesAsStreams();
        int port = priceserver.PriceServer.start(0);
        try {
            PreferenceHelper.getPreferences(context).edit().putString(context.getString(R.string.prefImageURL),
                    "http://127.0.0.1:" + port + "/img/%04d/%06d.jpg").commit();
            // as the main screen's quick info opens it
            Intent intent = new Intent(context, ActivityCardView.class);
            intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", new ArrayList<>(Arrays.asList(2)));
            // The download-image extra makes the view fetch the row's image itself, as the quick
            // info does.
            intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", true);
            ActivityCardView activity = Robolectric.buildActivity(ActivityCardView.class, intent).setup().get();
            // Up to ten settle() rounds, about ten seconds, until the row's image is no longer
            // null.
            for (int i = 0; i < 10 && value("SELECT image IS NULL FROM cards WHERE _id = 2").equals("1"); i++) {
                settle();
            }
            // The row must hold a real image and be marked as downloaded.
            assertEquals("1", value("SELECT length(image) > 1000 AND downloaded_img FROM cards WHERE _id = 2"));
            assertTrue(page(activity).hasImage);
        } finally {
            // Stops the server in finally, so a failed assert does not leave it running for other
            // tests.
            priceserver.PriceServer.stop();
        }
    }
}
