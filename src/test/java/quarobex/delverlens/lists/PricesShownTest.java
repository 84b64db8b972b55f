/*
 * Seeds a fresh database with lists and cards, points the price URL at a local PriceServer on the
 * port it returns, sets the currency to EUR, then opens a screen and polls the main looper while
 * prices arrive. start() must run first because it opens the database the list and card helpers
 * write to. stop() undoes the static exchange rate, settings and database so they do not leak into
 * the next test. Every expected euro figure is the server price noted beside a card, scaled by
 * 0.92 (11.50 / 12.50) and rounded to cents.
 */
package quarobex.delverlens.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import priceserver.PriceServer;
import quarobex.delverlens.R;
import app.prices.PriceManager;
import quarobex.delverlens.main.ActivityMain;
import quarobex.delverlens.main.CategoryListFragment;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The server's prices as the screens show them: list rows and group headers, main screen rows
 *  and the all-cards total, in the user's currency. */
@RunWith(RobolectricTestRunner.class)
public class PricesShownTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    /**
     * Set by each test when it builds its screen; stop() tears it down.
     */
    private ActivityController<?> screen;

    @Before
    public void start() throws Exception {
        FreshDatabase.reset();
        // The returned port goes into the price URL below, so the app fetches from this server and
        // not the network.
        int port = PriceServer.start(0);
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        prefs.edit().clear()
                .putString(context.getString(R.string.prefPriceURL), "http://127.0.0.1:" + port + "/prices/")
                .putString(context.getString(R.string.prefCurrency), "EUR")
                .putInt("version", 100000497).commit();  // past the main screen's first start, which clears the settings
        // The price database is reset on this handle so no prices from an earlier test remain.
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        PriceManager.resetPriceDatabase(db, context);
    }

    /** Ends the screens, the server and this test's settings, rate and database, which the app keeps in statics. */
    @After
    public void stop() throws Exception {
        // Lets queued main-thread work finish before the screen is torn down.
        idle(300);
        screen.pause().stop().destroy();
        PriceServer.stop();
        PreferenceHelper.getPreferences(context).edit().clear().commit();
        // The rate is static and was set from the server's data, so it goes back to 1 for the next
        // test.
        PriceManager.exchangeRate = 1;
        FreshDatabase.reset();
    }

    /**
     * Returns the new row id from insert, narrowed to int; the list and card helpers need db from
     * start().
     */
    private int list(String name, int category) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        values.put("creation", 1);
        return (int) db.insert("lists", null, values);
    }

    /**
     * Every row gets the same creation value of 1, so creation order does not separate the cards.
     */
    private void card(int list, int dataId, int quantity, boolean foil) {
        ContentValues values = new ContentValues();
        values.put("card", dataId);
        values.put("list", list);
        values.put("quantity", quantity);
        values.put("foil", foil);
        values.put("creation", 1);
        db.insert("cards", null, values);
    }

    /**
     * Runs the main looper every 50 ms for the given time, then once more: 1500 ms gives 30 passes
     * plus the last one. Real sleeps let the price fetch on other threads complete between passes.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowsShowPriceAndWeeklyChangeInTheUserCurrency() throws Exception {
        // Groups this list's rows by type code; the key ends in 1, the same category the list and
        // the intent use.
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefGroupOrder) + 1, "data_names.type_code %s").commit();
        int list = list("Binder", 1);
        card(list, 2, 2, false);  // Radiant Archon: 12.50, +0.80 over 7 days
        card(list, 6, 1, true);   // Soul Harvest foil: 8.20, +0.40 over 7 days
        Intent intent = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", list)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1);
        screen = Robolectric.buildActivity(ActivityList.class, intent).setup();
        ActivityList activity = (ActivityList) screen.get();
        idle(1500);

        RecyclerView rows = activity.fragmentList.pagerAdapter.getCurrentRecyclerView();
        // Position 0 is the Archon row and position 1 the Harvest row, as the name assertion
        // confirms for the first.
        View archon = rows.findViewHolderForAdapterPosition(0).itemView;
        View harvest = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Radiant Archon", text(archon, R.id.cardListNameText));
        // The price 12.50 × 0.92 gives €11.50; the change 0.80 × 0.92 = 0.736 rounds to €0.74.
        assertEquals("€11.50 ↑€0.74", text(archon, R.id.cardListPriceText));
        assertEquals("€7.54 ↑€0.37", text(harvest, R.id.cardListPriceText));
        // The total counts quantity: 2 × 11.50 + 7.54 = 30.54 over 3 cards.
        assertEquals("Cards:  3 | €30.54 TCG Mid", text(activity, R.id.listStatText));
    }

    @Test
    public void mainScreenRowsAndAllCardsTotalThePricesInTheUserCurrency() throws Exception {
        int binder = list("Binder", 1);
        card(binder, 2, 2, false);
        int box = list("Box", 1);
        card(box, 6, 1, true);
        screen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = (ActivityMain) screen.get();
        idle(1500);

        View tab = ((CategoryListFragment) main.getPageFragment(0)).getView();
        RecyclerView rows = tab.findViewById(R.id.mainListView);
        // The Binder row sums its two Archons: 2 × 11.50 = 23.00, and its change is 2 × 0.736 =
        // 1.472, shown as 1.47.
        assertEquals("2 cards ― €23.00 ↑ €1.47", text(rows.getLayoutManager().findViewByPosition(0), R.id.listItemCardsText));
        assertEquals("1 cards ― €7.54 ↑ €0.37", text(rows.getLayoutManager().findViewByPosition(1), R.id.listItemCardsText));
        // The all-cards line adds both lists: 23.00 + 7.54 = 30.54, and the changes 1.472 + 0.368
        // = 1.84.
        assertEquals("3 cards ― €30.54 ↑ €1.84 TCG Mid", text(tab, R.id.mainAllCardsItemCardsText));
    }
}
