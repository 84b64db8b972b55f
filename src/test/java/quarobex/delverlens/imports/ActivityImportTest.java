/*
 * Drives the text import screen end to end under Robolectric. Each test opens ActivityImport:
 * directly, through the main screen's add menu, or from a view intent. It then sets separator,
 * preset or column switches, types or loads text, presses Done, and reads the database back with
 * raw SQL. The helpers follow one pattern: change the UI, idle the main looper, and, after Done,
 * poll until the edit box changes or the screen finishes. reset runs on both sides of every test,
 * so the database, preferences and the importer's static fields start empty, and cards() can take
 * the newest list as the one just imported.
 */
package quarobex.delverlens.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.main.ActivityMain;
import quarobex.delverlens.main.CategoryListFragment;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class ActivityImportTest {
    /**
     * The Robolectric application serves as the context for the preferences and the database in
     * every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running under both annotations means a failing test still leaves a clean state for the next
     * one.
     */
    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
        // commit rather than apply, so the cleared preferences are written before the next step
        // reads them.
        PreferenceHelper.getPreferences(context).edit().clear().commit();
        // the importer keeps its fields (whose edition lookup holds a database) for the process
        CardImporter.importFields = null;
        // The tests read separators and presets only after a screen is open, relying on it to fill
        // them again.
        CardImporter.separators = null;
        CardImporter.presets = null;
    }

    /**
     * Joins each row's columns with spaces and ends each row with ';': rows (4,4) and (15,2) give
     * "4 4;15 2;", and an empty result gives "".
     */
    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) text.append(i == 0 ? "" : " ").append(c.getString(i));
                text.append(';');
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the import's AsyncTask (on LensUtils.executor) has delivered. */
    static void awaitImport(ActivityImport activity, String before) throws InterruptedException {
        EditText input = activity.findViewById(R.id.importEditText);
        // At most 200 rounds of 50 ms, about ten seconds; it stops early once the screen is
        // finishing or the box text differs from before. If the text never changes, it simply
        // returns after the last round without failing.
        for (int i = 0; i < 200 && !activity.isFinishing() && input.getText().toString().equals(before); i++) {
            Thread.sleep(50);
            // The sleep gives the background import time to run, and idle then delivers its posted
            // result on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setup takes the activity through create, start and resume with the category extra already in
     * its intent.
     */
    ActivityImport open(int category) {
        return Robolectric.buildActivity(ActivityImport.class, new Intent(context, ActivityImport.class)
                .putExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", category)).setup().get();
    }

    static void select(ActivityImport activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the text (empty: keeps the box as it is), presses Done, waits for the import and returns
     * the lines handed back, or "" when the screen closed.
     */
    static String done(ActivityImport activity, String text) throws InterruptedException {
        EditText input = activity.findViewById(R.id.importEditText);
        // Empty text keeps what the box already holds, such as a loaded file or lines an earlier
        // Done handed back.
        if (!text.isEmpty()) input.setText(text);
        activity.findViewById(R.id.importDoneButton).performClick();
        // The baseline is read after the click, so a change made synchronously by the click itself
        // does not end the wait.
        awaitImport(activity, input.getText().toString());
        // Tests treat "" as every line imported, since the screen then closes.
        return activity.isFinishing() ? "" : input.getText().toString();
    }

    static String cards(SQLiteDatabase db, String columns) {
        // The newest list is the one with the highest _id, and its cards come back in insertion
        // order.
        return rows(db, "SELECT " + columns + " FROM cards WHERE list = (SELECT max(_id) FROM lists) ORDER BY _id");
    }

    /** From the main screen's Lists page: the add menu's text import, then back to the page. */
    @Test
    public void importsPastedTextFromTheMainScreenIntoANewListAndHandsBackUnknownLines() throws Exception {
        // The version setting makes the main screen skip its first start, and price refreshing is
        // switched off.
        PreferenceHelper.getPreferences(context).edit().putInt("version", 100000497)  // not the first start
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = screen.get();
        // Idling lets the page fragment create its views before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((CategoryListFragment) main.getPageFragment(0)).getView();
        page.findViewById(R.id.mainScanFAB).performClick();
        page.findViewById(R.id.mainImportTextButton).performClick();
        // The import screen is not launched automatically; its intent is captured here and built
        // by hand, so it carries whatever extras the main screen put in it.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityImport activity = Robolectric.buildActivity(ActivityImport.class, started).setup().get();
        // Spinner positions follow the order of CardImporter.separators, so the index of the Space
        // separator is its position.
        select(activity, R.id.importSeparatorSpinner, CardImporter.separators.indexOf(CardImporter.findSeparator("Space")));

        // The three known lines are imported, including the split name "Blaze // Rime", and only
        // the unknown line comes back.
        assertEquals("3 Nonexistent Card", done(activity, "4 Mind Spiral\n2 Plains\n1 Blaze // Rime\n3 Nonexistent Card"));
        assertEquals("1;", rows(db, "SELECT category FROM lists"));
        // Pairs of card and quantity: Mind Spiral is 4 with 4 copies, Plains 15 with 2, and Blaze
        // // Rime 21 with 1.
        assertEquals("4 4;15 2;21 1;", cards(db, "card, quantity"));

        activity.finish();
        // A canceled result is handed back to the main screen, which then reloads its Lists page.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lists = page.findViewById(R.id.mainListView);
        // rows() yields "name;", so the ';' is stripped before comparing with the first row's
        // name.
        assertEquals(rows(db, "SELECT name FROM lists").replace(";", ""), ((TextView) lists.getLayoutManager()
                .findViewByPosition(0).findViewById(R.id.listItemNameText)).getText().toString());
        screen.pause().stop().destroy();
    }

    /**
     * Clear empties the column order, and the clicks below rebuild it as Quantity, Name, append to
     * note and ignore.
     */
    @Test
    public void detectsTheSeparatorAndTakesNoteAndIgnoredColumnsInTheOrderChosen() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ActivityImport activity = open(1);
        activity.findViewById(R.id.importClearButton).performClick();
        LinearLayout switches = activity.findViewById(R.id.importSwitchLayout);
        for (String field : new String[]{"Quantity", "Name"})
            for (int i = 0; i < switches.getChildCount(); i++)
                if (((Switch) switches.getChildAt(i)).getText().toString().equals(field))
                    switches.getChildAt(i).performClick();
        activity.findViewById(R.id.importAppendNoteFieldLayout).performClick();
        activity.findViewById(R.id.importIgnoreFieldLayout).performClick();

        // Eleven lines with four semicolon-separated fields each: the third goes to the note and
        // the fourth is ignored.
        StringBuilder text = new StringBuilder("2;Plains;box 0;x");
        for (int i = 1; i <= 10; i++) text.append("\n1;Mind Spiral;box ").append(i).append(";x");
        ((EditText) activity.findViewById(R.id.importEditText)).setText(text);
        // Idling lets the text watcher detect the separator and show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Semicolon separator detected. Fix separator if this seems wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals("Quantity; Name; <Append to note>; <Ignore column>",
                ((TextView) activity.findViewById(R.id.importOrderText)).getText().toString());

        assertEquals("", done(activity, ""));
        // Splitting "a;b;…;" on ';' drops the trailing empty part, so eleven pieces mean eleven
        // rows.
        assertEquals(11, cards(db, "_id").split(";").length);
        // The 21 characters cover exactly the first two rows: "15 2 box 0;" is 11 and "4 1 box 1;"
        // is 10.
        assertEquals("15 2 box 0;4 1 box 1;", cards(db, "card, quantity, note").substring(0, 21));
    }

    @Test
    public void deckboxInventoryPresetFillsEditionNumberConditionLanguageFoilAndPrice() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ActivityImport activity = open(1);
        // The preset spinner is offset by one: its first position comes before the presets list.
        select(activity, R.id.importPresetSpinner, 1 + CardImporter.presets.indexOf(CardImporter.findPreset("CSV - DeckBox Inventory")));

        assertEquals("", done(activity, "2,0,Searing Bolt,Tidal Reaches,22,Near Mint,English,foil,,,,,,,1.50"));
        // The price "1.50" reads back as 1.5 and "foil" as 1.
        assertEquals("20 2 Near Mint English 1 1.5;", cards(db, "card, quantity, condition, language, foil, price"));
    }

    @Test
    public void doneAgainAfterAFileImportTakesTheCorrectedLinesOnly() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ActivityImport activity = open(1);
        select(activity, R.id.importSeparatorSpinner, CardImporter.separators.indexOf(CardImporter.findSeparator("Space")));
        Uri file = Uri.parse("content://downloads/list.txt");
        // The file's content is registered on the shadow resolver, then the file button's picker
        // request is answered with RESULT_OK and the file's URI.
        shadowOf(activity.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream("4 Mind Spiral\n3 Plain\n".getBytes()));
        activity.findViewById(R.id.importFileButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(file));

        // Done with the box as loaded: Mind Spiral is imported and the unknown "3 Plain" is handed
        // back.
        assertEquals("3 Plain", done(activity, ""));
        assertEquals("", done(activity, "3 Plains"));
        // Both Dones land in the same newest list, so the second Done added to the first one's
        // list and did not re-import Mind Spiral.
        assertEquals("4 4;15 3;", cards(db, "card, quantity"));
    }

    @Test
    public void importsATextFileOpenedFromAnotherApp() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        Uri file = Uri.parse("content://downloads/deck.csv");
        shadowOf(context.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("2,Plains\n".getBytes()));
        // The storage read permission is granted before the view intent is delivered.
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/csv");
        // The manifest must route ACTION_VIEW for text/csv to ActivityImport.
        assertEquals(ActivityImport.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // The view intent has no category extra, unlike those built by open().
        ActivityImport activity = Robolectric.buildActivity(ActivityImport.class, view).setup().get();
        assertEquals("", done(activity, ""));
        // "2,Plains" is imported with comma separation as Plains, quantity 2.
        assertEquals("15 2;", cards(db, "card, quantity"));
    }

    @Test
    public void afterMoreThan100FailedLinesTheRestOfPastedTextComesBack() throws Exception {
        DatabaseHelper.initDatabase(context);
        ActivityImport activity = open(1);
        StringBuilder text = new StringBuilder();
        // 101 lines of "7", each of which fails to import.
        for (int i = 0; i < 101; i++) text.append("7\n");

        // Once more than 100 lines have failed, the box still holds the last failed "7" and both
        // valid lines after it, unimported.
        assertTrue(done(activity, text + "1,Plains\n2,Mind Spiral").endsWith("7\n1,Plains\n2,Mind Spiral"));
    }
}
