/*
 * Runs CardExporter.share on a binder list of three cards and checks what comes out: the CSV
 * written to the cache folder, the chooser and send intents, the import URL a site preset opens,
 * and the error toast when the zip cannot be written. The static binder, shareSheet and await
 * helpers are reused by ShareDialogTest. A test seeds the database, registers the activity that
 * should answer the share, then calls share and waits on the main looper until a toast appears or
 * an activity start is recorded. Only after that wait does it check the files and intents.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class CardExporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resetting both before and after each test means no test opens a database left by another,
     * and the last test's database is closed as well.
     */
    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    /**
     * This polls at most 200 times at 25 ms apart, about 5 seconds in all, and idles the main
     * looper each time so that results posted from background work get run. On a timeout it simply
     * returns, and the assertions that follow then fail.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The host's share sheet, which answers ACTION_CHOOSER on a device. */
    static void shareSheet(Context context) throws Exception {
        // The FileProvider cache is cleared first so that shared file URIs resolve to this test's
        // folders. Then the chooser activity and its ACTION_CHOOSER filter are registered so that
        // a chooser intent finds an activity to start.
        FreshFileProvider.reset();
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    /** Binder list 7: row 1 = 3x Radiant Archon (CSA, foil, Near Mint, English), 2 = 1x Moonlit Wanderer (TDR), 3 = 4x Searing Bolt. */
    static void binder(Context context) {
        // initDatabase makes the schema. Card ids 2, 22 and 8 point at the cards named in the
        // comment above, and list 7 holds all three rows.
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity, foil) VALUES "
                + "(1, 2, 7, 1, 3, 1), (2, 22, 7, 1, 1, 0), (3, 8, 7, 1, 4, 0)");
        // Only row 1 gets a condition and a language, which is why only Radiant Archon shows them
        // in later URLs and CSVs.
        db.execSQL("UPDATE cards SET condition = 'Near Mint', language = 'English' WHERE _id = 1");
    }

    @Test
    public void writesTheCsvOfTheGivenCardsWithTheChosenFieldsAndSeparator() throws Exception {
        binder(context);
        shareSheet(context);
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefFormatFields), "Quantity,Name,Edition code,Foil")
                .putString(context.getString(R.string.prefFormatSeparator), "Comma")
                .commit();
        Activity activity = Robolectric.setupActivity(Activity.class);

        // The ids are given as a parenthesised list, so only rows 1 and 2 are exported. Mode 1 is
        // the call this test expects to produce a CSV file.
        new CardExporter(activity, "My Deck: Red/Blue", 1).share(activity, "(1,2)", 1, false);
        await(() -> ShadowToast.shownToastCount() > 0 || shadowOf(activity).peekNextStartedActivity() != null);

        // Worked example of the file name: "My Deck: Red/Blue" turns its spaces into underscores
        // and its ':' and '/' into '-', giving My_Deck-_Red-Blue.csv under the cache's images
        // folder.
        File csv = new File(activity.getCacheDir(), "images/My_Deck-_Red-Blue.csv");
        assertTrue(csv.exists());
        // The header row is unquoted while every value is quoted, and a card that is not foil
        // gives an empty value. Moonlit Wanderer comes first even though it is row 2, and its name
        // is written in full with both faces.
        assertEquals("Quantity,Name,Edition code,Foil\n"
                        + "\"1\",\"Moonlit Wanderer // Howling Packlord\",\"TDR\",\"\"\n"
                        + "\"3\",\"Radiant Archon\",\"CSA\",\"Foil\"\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        // Sharing goes through a chooser that wraps the actual send intent, and that send intent
        // carries the text/csv type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
    }

    @Test
    public void tcgplayerPresetPutsEachValueUnderItsHeader() throws Exception {
        binder(context);
        shareSheet(context);
        Activity activity = Robolectric.setupActivity(Activity.class);
        CardExporter exporter = new CardExporter(activity, "tcg", 1);
        // The preset replaces the fields and header set above. In the expected row, Product Line
        // and Main Photo URL are empty, Set holds the set's name rather than its code, and
        // Quantity is 3.
        exporter.copyFrom(CardExporter.findPreset("CSV - TCGplayer Seller (a)"));

        exporter.share(activity, "(1)", 1, false);
        // This share is expected to show no toast, so the test waits only for the chooser to
        // start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        File csv = new File(activity.getCacheDir(), "images/tcg.csv");
        assertEquals("Product Line,Product Name,Condition,Number,Set,Rarity,Quantity,Main Photo URL\n"
                        + "\"\",\"Radiant Archon\",\"Near Mint\",\"2\",\"Core Sample\",\"M\",\"3\",\"\"\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aSecondShareToAnAppendingSiteSendsOnlyItsOwnCards() throws Exception {
        binder(context);
        // A browser that accepts https VIEW intents is registered so that the site's import URL
        // resolves to an activity.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, view);
        Activity activity = Robolectric.setupActivity(Activity.class);
        CardExporter exporter = new CardExporter(activity, "", 1);
        exporter.copyFrom(CardExporter.findPreset("Site - Archidekt"));

        // In mode 0 the Archidekt preset opens a URL of the form quantity, name and %0A for each
        // card, for example c=3 Radiant Archon%0A.
        exporter.share(activity, "(1)", 0, false);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://archidekt.com/cardImport?c=3 Radiant Archon%0A", shadowOf(activity).getNextStartedActivity().getDataString());
        // The second share on the same exporter must carry only row 3, with nothing kept from the
        // first share's row 1.
        exporter.share(activity, "(3)", 0, false);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://archidekt.com/cardImport?c=4 Searing Bolt%0A", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anIoErrorWhileZippingSharesNoZipAndReportsIt() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        // 41 rows make a zip; an image that decodes to nothing spares rendering 41 PNGs
        String ids = "(0";
        for (int i = 1; i <= 41; i++) {
            // X'00' is a one-byte image for each card.
            db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity, foil, image) VALUES (" + i + ", 8, 7, 1, 1, 0, X'00')");
            ids += "," + i;
        }
        shareSheet(context);
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefFormatFields), "Name").commit();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // images.zip cannot be written when a folder has that name
        assertTrue(new File(activity.getCacheDir(), "images/images.zip").mkdirs());

        new CardExporter(activity, "", 1).share(activity, ids + ")", 2, false);
        // The wait ends once a second toast has appeared or an activity has started.
        await(() -> ShadowToast.shownToastCount() > 1 || shadowOf(activity).peekNextStartedActivity() != null);

        // The failed zip must start no activity, and the last toast shown is the share error.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.shareError), ShadowToast.getTextOfLatestToast());
    }
}
