/*
 * Keeps a card price database attached to the app's SQLite connection under the schema name
 * prices, and reads and formats prices from it. updatePrices maps the price-source preference to a
 * source and a version, then calls attachPrices under priceLock. attachPrices reuses prices.db,
 * downloads a fresh gzip copy, or falls back to defaultPrices.db. Whenever it opens a price file
 * it also sets the static exchangeRate from that file's currency table, and CardPrices multiplies
 * each value it loads by that rate. PriceFormatter then renders those converted floats in the
 * currency chosen in preferences.
 */
package app.prices;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class PriceManager {
    /**
     * Holds one card's normal and foil prices plus the 1, 7, 30, 90 and 365 day columns, already
     * converted by exchangeRate. A load that finds no row leaves the previous values and
     * priceSource unchanged.
     */
    public static class CardPrices {
        public float price;
        public float priceFoil;
        public float priceFoil1d;
        public float price1d;
        public float priceFoil7d;
        public float price7d;
        public float priceFoil30d;
        public float price30d;
        public float priceFoil90d;
        public float price90d;
        public float priceFoil365d;
        public float price365d;
        public String priceSource;
        Context context;
        public CardPrices(Context context) {
            this.context = context;
        }

        /**
         * Looks up by data_cards._id. updatePrices runs first, so the prices schema is attached
         * and exchangeRate is set before the query. Because the price table is LEFT JOINed, a card
         * with no price row still returns one row with NULL columns, which getFloat reads as 0.
         */
        public void loadById(int cardId, SQLiteDatabase db) {
            updatePrices(db, context, true);
            Cursor cursor = db.rawQuery("SELECT prices.price.price,prices.price.price_foil,prices.price.price_1d,prices.price.price_foil_1d,prices.price.price_7d,prices.price.price_foil_7d,prices.price.price_30d,prices.price.price_foil_30d,prices.price.price_90d,prices.price.price_foil_90d,prices.price.price_365d,prices.price.price_foil_365d FROM data_cards LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE _id = " + cardId, null);
            // No card with this id: return before moveToFirst, keeping earlier field values.
            if (cursor.getCount() < 1) {
                cursor.close();
                return;
            }
            cursor.moveToFirst();
            // The SELECT alternates normal and foil columns, so index 2 is price_1d and index 3 is
            // price_foil_1d; the assignments must follow that order. With exchangeRate 0.9, a
            // stored 2.00 becomes 1.80.
            this.price = cursor.getFloat(0) * exchangeRate;
            this.priceFoil = cursor.getFloat(1) * exchangeRate;
            this.price1d = cursor.getFloat(2) * exchangeRate;
            this.priceFoil1d = cursor.getFloat(3) * exchangeRate;
            this.price7d = cursor.getFloat(4) * exchangeRate;
            this.priceFoil7d = cursor.getFloat(5) * exchangeRate;
            this.price30d = cursor.getFloat(6) * exchangeRate;
            this.priceFoil30d = cursor.getFloat(7) * exchangeRate;
            this.price90d = cursor.getFloat(8) * exchangeRate;
            this.priceFoil90d = cursor.getFloat(9) * exchangeRate;
            this.price365d = cursor.getFloat(10) * exchangeRate;
            this.priceFoil365d = cursor.getFloat(11) * exchangeRate;
            cursor.close();

            // Reports the preference, default TCG Mid, that updatePrices used to choose the file;
            // it does not affect the values read above.
            SharedPreferences userPrefs = PreferenceHelper.getPreferences(context);
            priceSource = userPrefs.getString(context.getString(R.string.prefPriceSource), "TCG Mid");
        }

        /**
         * Same as loadById, but cardId is a cards._id. The join goes from cards._id to cards.card
         * to data_cards._id, so passing a data_cards id here loads another card or nothing.
         */
        public void loadByCardId(int cardId, SQLiteDatabase db) {
            updatePrices(db, context, true);
            Cursor cursor = db.rawQuery("SELECT prices.price.price,prices.price.price_foil,prices.price.price_1d,prices.price.price_foil_1d,prices.price.price_7d,prices.price.price_foil_7d,prices.price.price_30d,prices.price.price_foil_30d,prices.price.price_90d,prices.price.price_foil_90d,prices.price.price_365d,prices.price.price_foil_365d FROM data_cards JOIN cards ON cards.card = data_cards._id LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE cards._id = " + cardId, null);
            if (cursor.getCount() < 1) {
                cursor.close();
                return;
            }
            cursor.moveToFirst();
            this.price = cursor.getFloat(0) * exchangeRate;
            this.priceFoil = cursor.getFloat(1) * exchangeRate;
            this.price1d = cursor.getFloat(2) * exchangeRate;
            this.priceFoil1d = cursor.getFloat(3) * exchangeRate;
            this.price7d = cursor.getFloat(4) * exchangeRate;
            this.priceFoil7d = cursor.getFloat(5) * exchangeRate;
            this.price30d = cursor.getFloat(6) * exchangeRate;
            this.priceFoil30d = cursor.getFloat(7) * exchangeRate;
            this.price90d = cursor.getFloat(8) * exchangeRate;
            this.priceFoil90d = cursor.getFloat(9) * exchangeRate;
            this.price365d = cursor.getFloat(10) * exchangeRate;
            this.priceFoil365d = cursor.getFloat(11) * exchangeRate;
            cursor.close();

            SharedPreferences userPrefs = PreferenceHelper.getPreferences(context);
            priceSource = userPrefs.getString(context.getString(R.string.prefPriceSource), "TCG Mid");
        }

        /**
         * Loads at once through loadByCardId, so cardId here is a cards._id, not a data_cards._id.
         */
        public CardPrices(Context context, int cardId, SQLiteDatabase db) {
            this(context);
            loadByCardId(cardId, db);
        }
    }

    public static class PriceFormatter {
        final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        protected Currency currency;
        /**
         * Static, so each new PriceFormatter overwrites the symbol seen by every other instance.
         */
        static String currencySymbol = "";

        public PriceFormatter(Context context) {
            try {
                SharedPreferences userPrefs = PreferenceHelper.getPreferences(context);
                // The locale default is evaluated even when the preference is set. If that locale
                // has no currency, or the stored code is unknown, Currency.getInstance throws
                // IllegalArgumentException and USD is used.
                currency = Currency.getInstance(userPrefs.getString(context.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode()));
            } catch (IllegalArgumentException e) {
               currency = Currency.getInstance("USD");
            }
            currencyFormat.setCurrency(currency);
            currencySymbol = currency.getSymbol();
            // getSymbol can return the bare code KZT, which is swapped for the tenge sign.
            if (currencySymbol.equals("KZT")) {
                currencySymbol = "₸";
            }
        }

        public String format(float price) {
            String formatted = currencyFormat.format(price);
            // Same substitution on formatted output: any KZT in the text is replaced by the sign.
            if (formatted.contains("KZT")){
                return formatted.replace("KZT", "₸");
            }
            return formatted;
        }
    }

    /**
     * Returns the multiplier from the file's base currency (EUR for mkm sources, USD otherwise) to
     * the preferred currency. It is read from the file's currency table, with src as the base and
     * dst as the preference. Example: base USD, preference EUR and row rate 0.92 give 0.92, so a
     * 10.00 price appears as 9.20 in CardPrices.
     */
    private static float queryRate(Context context, SQLiteDatabase db, String currency) {
        float rate;
        String targetCurrency;
        try {
            SharedPreferences userPrefs = PreferenceHelper.getPreferences(context);
            targetCurrency = userPrefs.getString(context.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        } catch (IllegalArgumentException e) {
            // The locale default is evaluated here too, so a locale without a currency throws even
            // if a preference exists; the target then equals the base and the rate is 1.
            targetCurrency = currency;
        }

        if (currency.equals(targetCurrency)) return 1;

        Cursor rateCursor = db.rawQuery("SELECT rate FROM currency WHERE src=? AND dst=?", new String[] { currency, targetCurrency });
        // No rate for this pair: use 1 and rewrite the currency preference to the base, so
        // formatting matches the unconverted prices.
        if (rateCursor.getCount() == 0) {
            rateCursor.close();
            rate = 1;
            SharedPreferences.Editor userPrefsEdit = PreferenceHelper.getPreferences(context).edit();
            userPrefsEdit.putString(context.getString(R.string.prefCurrency), currency);
            userPrefsEdit.apply();
        } else {
            rateCursor.moveToFirst();
            rate = rateCursor.getFloat(0);
            rateCursor.close();
        }

        //reset currency preference to the source currency
        if (rate < 0.000001) {
            rate = 1;
            SharedPreferences.Editor userPrefsEdit = PreferenceHelper.getPreferences(context).edit();
            userPrefsEdit.putString(context.getString(R.string.prefCurrency), currency);
            userPrefsEdit.apply();
        }
        return rate;
    }

    /**
     * Held by resetPriceDatabase and updatePrices, so attaching, detaching, deleting and
     * downloading from those two paths never interleave across threads.
     */
    private static final Lock priceLock = new ReentrantLock();
    public static final Lock sharedPriceLock = new ReentrantLock();

    /**
     * Multiplier applied by CardPrices. It starts at 1, is static and shared by all callers, and
     * is rewritten whenever attachPrices opens and checks a price file.
     */
    public static float exchangeRate = 1;

    /**
     * Drops the downloaded file so the next refresh downloads again. getAttachedDbs lists main as
     * well, so more than one entry is taken to mean prices is attached; it is detached before the
     * file is deleted.
     */
    public static void resetPriceDatabase(SQLiteDatabase db, Context context) {
        try {
            priceLock.lock();
            if (db.getAttachedDbs().size() > 1) {
                db.execSQL("DETACH DATABASE prices");
            }
            File pricesFile = context.getDatabasePath("prices.db");
            if (!pricesFile.delete()) {
                Log.d("DelverLens", "Can't delete file " + pricesFile);
            }
            // Clearing the timestamp lets the next attachPrices pass the 5 second guard and
            // download, instead of trying to open the deleted file.
            lastRefreshTime = 0;
        } finally {
            priceLock.unlock();
        }
    }

    /**
     * Time of the last attachPrices call that got past the no-file, no-refresh shortcut. It
     * suppresses repeat downloads within 5 seconds.
     */
    private static long lastRefreshTime = 0;

    /**
     * Pairs from getAttachedDbs are name then path; only the name prices is checked, not which
     * file it points to.
     */
    private static boolean isPricesAttached(List<Pair<String, String>> attachedDatabases) {
        for (Pair<String, String> attachedDB : attachedDatabases) {
            if (attachedDB.first.equals("prices")) return true;
        }
        return false;
    }

    /**
     * Called in finally after the explicit closes in attachPrices. Closing an already closed
     * stream has no effect, and an IOException from close is only printed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures the prices schema is attached, preferring a usable prices.db and falling back to
     * defaultPrices.db. src and version form the download name, and refresh allows a file older
     * than a day to be replaced.
     */
    private static void attachPrices(SQLiteDatabase db, Context context, String src, String version, boolean refresh) {
        File pricesFile = context.getDatabasePath("prices.db");
        long now = Calendar.getInstance().getTimeInMillis();
        File defaultPrices = context.getDatabasePath("defaultPrices.db");
        List<Pair<String, String>> attachedDatabases = db.getAttachedDbs();

        // No refresh requested and nothing downloaded: use the bundled defaults without touching
        // lastRefreshTime or exchangeRate.
        if (!refresh && !pricesFile.exists()) {
            if (!isPricesAttached(attachedDatabases)) {
                db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
            }
            return;
        }

        // Recorded before any work, so a failed download still counts as an attempt for the 5
        // second window.
        long lastRefresh = lastRefreshTime;
        lastRefreshTime = now;

        // Keep the current file when it exists and either refresh is off or it is younger than
        // 86,400,000 ms (24 hours). Also keep it when the previous attempt was under 5,000 ms ago.
        // Example: refresh on, file modified 30 hours ago, last attempt a minute ago: the code
        // falls through to a download.
        if ((pricesFile.exists() && (!refresh || (now - pricesFile.lastModified() < 1000*60*60*24))) || (now - lastRefresh < 1000*5)) {
            // If prices is already attached, nothing is reopened, so exchangeRate keeps its last
            // value.
            if (!isPricesAttached(attachedDatabases)) {
                SQLiteDatabase tmpdb = null;
                try {
                    tmpdb = SQLiteDatabase.openDatabase(pricesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    // Querying price throws SQLiteException on a corrupt or wrong file, sending
                    // control to the cleanup below before anything is attached.
                    tmpdb.rawQuery("SELECT count(*) FROM price", null).close();

                    if (src.contains("mkm"))  {
                        exchangeRate = queryRate(context, tmpdb, "EUR");
                    } else {
                        exchangeRate = queryRate(context, tmpdb, "USD");
                    }
                    tmpdb.close();
                } catch (SQLiteException e) {
                    if (tmpdb != null) {
                        tmpdb.close();
                    }
                    Log.e("DelverLens", e.toString());
                    if (!pricesFile.delete()) {
                        Log.e("DelverLens", "Can't delete file " + pricesFile.getAbsolutePath());
                    }
                    //reload attached databases
                    attachedDatabases = db.getAttachedDbs();
                    if (!isPricesAttached(attachedDatabases)) {
                        db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
                    }
                    return;
                }
                db.execSQL("ATTACH DATABASE '" + pricesFile.getAbsolutePath() + "' AS prices");
            }
            return;
        }

        try {
            // The download writes to the same path, so the old file is deleted first. If it was
            // attached, the defaults take its place first, keeping the schema name valid
            // meanwhile.
            if (pricesFile.exists()) {
                if (isPricesAttached(attachedDatabases)) {
                    db.execSQL("DETACH DATABASE prices");
                    db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
                }
                if (!pricesFile.delete()) {
                    Log.e("DelverLens", "Can't delete file " + pricesFile.getAbsolutePath());
                }
                // Reloaded so the later checks see the defaults attachment.
                attachedDatabases = db.getAttachedDbs(); //reload list of attached databases
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        InputStream in = null;
        GZIPInputStream gzis = null;
        FileOutputStream out = null;
        try {
            // Name is source and version, for example tcg-mid.db.gz, decompressed straight over
            // prices.db. The server is a setting whose default is the price host.
            String server = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefPriceURL), context.getString(R.string.prefPriceURLDefault));
            URL url = new URL(server + src + "-" + version + ".db.gz");
            URLConnection c = url.openConnection();
            c.connect();

            in = c.getInputStream();

            // Copies decompressed bytes 1 KB at a time; read returns -1 at the end of the gzip
            // stream.
            byte[] buffer = new byte[1024];
            int len;

            gzis = new GZIPInputStream(in);
            out = new FileOutputStream(pricesFile);

            while ((len = gzis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            in.close();
            out.close();
            gzis.close();

        } catch (IOException e) {
            // Network or gzip failure: keep whatever is attached, or attach the defaults, and skip
            // the checks below.
            e.printStackTrace();
            if (!isPricesAttached(attachedDatabases)) {
                db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
            }
            return;
        } finally {
            closeQuietly(out);
            closeQuietly(gzis);
            closeQuietly(in);
        }

        SQLiteDatabase tmpdb = null;
        try {
            // Opened separately before attaching, so a corrupt download never becomes the prices
            // schema.
            tmpdb = SQLiteDatabase.openDatabase(pricesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            tmpdb.rawQuery("SELECT count(*) FROM price", null).close(); //test for database corruption
            if (src.contains("mkm"))  {
                exchangeRate = queryRate(context, tmpdb, "EUR");
            } else {
                exchangeRate = queryRate(context, tmpdb, "USD");
            }

            String minimumPrice = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefMinimumPrice), "0");
            if (minimumPrice != null && !minimumPrice.isEmpty()) {
                // Prices below the minimum divided by exchangeRate are clamped to 0.001. For example,
                // a minimum of "0.45" with a rate of 0.9 turns every price under 0.5 into 0.001.
                // The file is opened read-write here because of these updates.
                tmpdb.execSQL("UPDATE price SET price = " + 0.001 + " WHERE price < ?/" + exchangeRate, new Object[] { minimumPrice });
                tmpdb.execSQL("UPDATE price SET price_foil = " + 0.001 + " WHERE price_foil < ?/" + exchangeRate, new Object[] { minimumPrice });
            }
            tmpdb.close();
        } catch (SQLiteException e) {
            if (tmpdb != null) {
                tmpdb.close();
            }
            Log.e("DelverLens", e.toString());
            if (!pricesFile.delete()) {
                Log.e("DelverLens", "Can't delete file " + pricesFile.getAbsolutePath());
            }
            //reload attached databases
            attachedDatabases = db.getAttachedDbs();
            if (!isPricesAttached(attachedDatabases)) {
                db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
            }
            return;
        }

        try {
            // Swap whatever is attached, usually the defaults, for the new file.
            if (isPricesAttached(attachedDatabases)) {
                db.execSQL("DETACH DATABASE prices");
            }

            db.execSQL("ATTACH DATABASE '" + pricesFile.getAbsolutePath() + "' AS prices");
        } finally {
            // If the attach above throws, this puts the defaults back, so the prices name is never
            // left unattached; the exception still propagates.
            attachedDatabases = db.getAttachedDbs();
            if (!isPricesAttached(attachedDatabases)) {
                db.execSQL("ATTACH DATABASE '" + defaultPrices.getAbsolutePath() + "' AS prices");
            }
        }
    }

    /**
     * Entry point for callers such as CardPrices. When prefDontRefreshPrices is set, refresh is
     * forced off, so only an existing file or the defaults are used.
     */
    public static void updatePrices(SQLiteDatabase db, Context context, boolean refresh) {
        SharedPreferences userPrefs = PreferenceHelper.getPreferences(context);
        if (userPrefs.getBoolean(context.getString(R.string.prefDontRefreshPrices), false)) {
            refresh = false;
        }

        String priceSource = userPrefs.getString(context.getString(R.string.prefPriceSource), "TCG Mid");

        try {
            priceLock.lock();
            // Each display name maps to a source prefix and a version suffix. The mkm sources also
            // switch the base currency to EUR in attachPrices.
            switch (priceSource) {
                case "TCG Low":
                    attachPrices(db, context, "tcg", "low", refresh);
                    break;
                case "TCG Mid":
                    attachPrices(db, context, "tcg", "mid", refresh);
                    break;
                case "TCG Market":
                    attachPrices(db, context, "tcg", "mkt", refresh);
                    break;
                case "MCM/MKM Low":
                    attachPrices(db, context, "mkm", "low", refresh);
                    break;
                case "MCM/MKM Trend":
                    attachPrices(db, context, "mkm", "trd", refresh);
                    break;
                case "TCG Buylist":
                    attachPrices(db, context, "tcg", "buy", refresh);
                    break;
                case "TCG High":
                    attachPrices(db, context, "tcg", "high", refresh);
                    break;
                // An unrecognized preference value falls back to TCG Mid and is written back, so
                // later reads agree with the file actually attached.
                default:
                    attachPrices(db, context, "tcg", "mid", refresh);
                    SharedPreferences.Editor userPrefsEdit = userPrefs.edit();
                    userPrefsEdit.putString(context.getString(R.string.prefPriceSource), "TCG Mid");
                    userPrefsEdit.apply();
                    break;
            }
        } finally {
            priceLock.unlock();
        }
    }
}
