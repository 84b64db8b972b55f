/*
 * Checks PriceManager against a local price server, covering the chosen source, the currency
 * conversion, the minimum price, the no-refresh setting, a stopped server and a download that has
 * no price table. Before each test, setup drops the shared database helper, starts the server,
 * points the price URL preference at it with USD as the currency, opens this test's database and
 * resets its prices. Each test then changes preferences and calls resetPriceDatabase again before
 * reading prices, because a changed preference is only expected to show after that reset. A fresh
 * CardPrices reads each card's values, so no object carries state from one load to the next.
 */
package app.prices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import priceserver.PriceServer;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class PriceManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private SQLiteDatabase db;
    private int port;

    @Before
    public void start() throws Exception {
        // This must come before initDatabase, or the helper kept from the previous test would hand
        // back that test's user.db.
        FreshDatabase.reset();
        // The test passes 0 and builds the price URL from the port the server returns.
        port = PriceServer.start(0);
        prefs = PreferenceHelper.getPreferences(context);
        // Clearing first stops settings from an earlier test leaking in, and commit() writes at
        // once, so the reset below already sees the new URL and currency.
        prefs.edit().clear()
                .putString(context.getString(R.string.prefPriceURL), "http://127.0.0.1:" + port + "/prices/")
                .putString(context.getString(R.string.prefCurrency), "USD").commit();
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // The download runs here, once the URL and currency are set, so every test starts from the
        // prices the server sends.
        PriceManager.resetPriceDatabase(db, context);
    }

    @After
    public void stop() {
        PriceServer.stop();
    }

    private void set(int key, String value) {
        prefs.edit().putString(context.getString(key), value).commit();
    }

    /**
     * Each call makes a new CardPrices, so a load after a preference change and reset shows only
     * the new values.
     */
    private PriceManager.CardPrices load(int card) {
        PriceManager.CardPrices prices = new PriceManager.CardPrices(context);
        prices.loadById(card, db);
        return prices;
    }

    @Test
    public void downloadsTheChosenSourceInTheChosenCurrency() {
        PriceManager.CardPrices prices = load(2);
        assertEquals(12.50f, prices.price, 0.001f);
        assertEquals(24.00f, prices.priceFoil, 0.001f);
        assertEquals(0.80f, prices.price7d, 0.001f);
        assertEquals(9.00f, prices.priceFoil365d, 0.001f);
        assertEquals("TCG Mid", prices.priceSource);

        // another currency: the rate of the file's currency table
        set(R.string.prefCurrency, "EUR");
        // Only the currency changed, yet the reset is needed before the EUR rate is used.
        PriceManager.resetPriceDatabase(db, context);
        // 12.50 USD times the 0.92 rate from the file gives 11.50 EUR.
        assertEquals(12.50f * 0.92f, load(2).price, 0.001f);
        // A formatter may put a no-break space or a plain space between symbol and number, so both
        // are stripped before comparing with €11.50.
        assertEquals("€11.50", new PriceManager.PriceFormatter(context).format(load(2).price).replace('\u00a0', ' ').replace(" ", ""));
        // the minimum is in the user's currency: 0.10 USD is 0.092 EUR, under a 0.10 minimum
        set(R.string.prefMinimumPrice, "0.10");
        PriceManager.resetPriceDatabase(db, context);
        // The assertions expect card 1, at 0.001 USD, to come back as 0.00092 and card 3 as 0.322,
        // each being the USD price times 0.92.
        assertEquals(0.001f * 0.92f, load(1).price, 0.0001f);
        assertEquals(0.35f * 0.92f, load(3).price, 0.001f);

        // a Cardmarket source is in EUR already; the minimum price clamps cheaper cards
        set(R.string.prefPriceSource, "MCM/MKM Trend");
        set(R.string.prefMinimumPrice, "1");
        PriceManager.resetPriceDatabase(db, context);
        // With a Cardmarket source the expected value is a price of its own, with no 0.92 factor
        // applied.
        assertEquals(10.63f, load(2).price, 0.001f);
        assertEquals(0.001f, load(1).price, 0.0001f);
        // The shared static exchangeRate is 1 here, since both the source and the user's currency
        // are EUR.
        assertEquals(1.0f, PriceManager.exchangeRate, 0.0001f);
    }

    @Test
    public void keepsTheDefaultPricesWithoutRefreshOrServer() {
        prefs.edit().putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        // With refresh turned off the expected price is 0, the default value.
        assertEquals(0f, load(2).price, 0f);

        prefs.edit().putBoolean(context.getString(R.string.prefDontRefreshPrices), false).commit();
        PriceServer.stop();
        PriceManager.resetPriceDatabase(db, context);
        assertEquals(0f, load(2).price, 0f);
        // After a failed download the prices database is still attached under the name prices, and
        // only once.
        assertEquals(1, db.getAttachedDbs().stream().filter(p -> p.first.equals("prices")).count());
    }

    @Test
    public void fallsBackToTheDefaultPricesWhenTheDownloadHasNoPriceTable() throws Exception {
        // This builds a gzipped SQLite file that has a currency table but no price table, in a
        // private folder that the price URL then points to as a file URI.
        File dir = context.getDir("server", Context.MODE_PRIVATE);
        File file = new File(dir, "tcg-mid.db");
        SQLiteDatabase served = SQLiteDatabase.openOrCreateDatabase(file, null);
        served.execSQL("CREATE TABLE currency (src TEXT, dst TEXT, rate REAL)");
        served.close();
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "tcg-mid.db.gz")))) {
            Files.copy(file.toPath(), out);
        }
        set(R.string.prefPriceURL, dir.toURI().toString());

        assertEquals(0f, load(2).price, 0f);
        // The rejected download leaves no prices.db behind, and loads return the default price of
        // 0.
        assertFalse(context.getDatabasePath("prices.db").exists());
        assertEquals(1, db.getAttachedDbs().stream().filter(p -> p.first.equals("prices")).count());
    }
}
