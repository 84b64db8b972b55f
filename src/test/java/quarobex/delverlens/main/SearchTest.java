/*
 * Robolectric tests of the main screen toolbar's live search. Setup resets the app, creates a
 * category-1 Binder list that owns the first two catalog cards, priced 1 and 3, opens the main
 * screen and keeps its SearchView. type sets a query without submitting it, waits, and flattens
 * the suggestion cursor into strings. click calls the view's suggestion listener through
 * reflection. The tests check how owned and unowned suggestions are ordered, what each kind opens,
 * and that submitting opens the advanced search.
 */
package quarobex.delverlens.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quarobex.delverlens.AppStart;

/** The toolbar's live search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    private SQLiteDatabase db;
    private int binder;
    /**
     * Catalog name of the first owned card, used as the query that must match it.
     */
    private String name;
    private Activity main;
    private SearchView search;

    @After
    public void settle() throws Exception {
        AppStart.settle();
    }

    @Before
    public void start() throws Exception {
        AppStart.fresh();
        db = AppStart.database();
        binder = AppStart.newList("Binder", 1);
        // Ordering by data_cards._id makes the first two cards the same in every run.
        Cursor c = db.rawQuery("SELECT data_cards._id, data_names.name FROM data_cards"
                + " JOIN data_names ON data_names._id = data_cards.name ORDER BY data_cards._id", null);
        c.moveToFirst();
        own(c.getInt(0), 1f);
        name = c.getString(1);
        c.moveToNext();
        own(c.getInt(0), 3f);
        c.close();
        main = AppStart.mainScreen();
        search = ((ActivityMain) main).searchView;
    }

    /**
     * No quantity is put, so the column default applies; suggestions show these rows as 1x.
     */
    private int own(int card, float price) {
        ContentValues v = new ContentValues();
        v.put("card", card);
        v.put("list", binder);
        v.put("price", price);
        v.put("creation", System.currentTimeMillis());
        return (int) db.insert("cards", null, v);
    }

    /** Types into the search box and returns the suggestion rows as "list|quantity|name|listID". */
    private List<String> type(String text) throws Exception {
        search.setQuery(text, false);
        // Waits 800 ms so the suggestion query has finished before the cursor is read.
        AppStart.idle(800);
        Cursor c = search.getSuggestionsAdapter().getCursor();
        List<String> rows = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Reads columns 1 to 4 in the order given above; column 0 is skipped.
            rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4));
        }
        return rows;
    }

    private void click(int position) throws Exception {
        // The listener is private to SearchView, so reflection is used to reach it and tap a
        // suggestion without a laid-out list.
        java.lang.reflect.Field f = SearchView.class.getDeclaredField("mOnSuggestionListener");
        f.setAccessible(true);
        ((SearchView.OnSuggestionListener) f.get(search)).onSuggestionClick(position);
    }

    @Test
    public void typingShowsOwnedMatchesThenUnownedPrintings() throws Exception {
        List<String> rows = type(name);
        assertEquals("Binder|1x|" + name + "|" + binder, rows.get(0));
        assertTrue(rows.size() > 1);
        // Unowned printings come last and carry -1 in place of a list id.
        assertTrue(rows.get(rows.size() - 1).endsWith("|-1"));
        // With 2.9 as the query, the card priced 3 is 0.1 away and the one priced 1 is 1.9 away.
        // The first row must therefore be the second card, not the one named name.
        assertTrue("a price orders owned cards by distance", type("2.9").get(0).startsWith("Binder|1x|"));
        assertFalse(type("2.9").get(0).endsWith("|" + name + "|" + binder));
    }

    @Test
    public void choosingASuggestionOpensTheCardView() throws Exception {
        List<String> rows = type(name);
        click(0);
        Intent owned = shadowOf(main).getNextStartedActivity();
        // The lowest cards row id is the first owned card, which is the first suggestion.
        Cursor c = db.rawQuery("SELECT _id FROM cards ORDER BY _id LIMIT 1", null);
        c.moveToFirst();
        assertEquals(Collections.singletonList(c.getInt(0)),
                owned.getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS"));
        c.close();
        // The last suggestion is unowned, so it must open the card view with image download on and
        // a new cards row in a category -1 list.
        click(rows.size() - 1);
        Intent quickInfo = shadowOf(main).getNextStartedActivity();
        assertTrue(quickInfo.getBooleanExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", false));
        c = db.rawQuery("SELECT lists.category FROM cards JOIN lists ON lists._id = cards.list WHERE cards._id = "
                + quickInfo.getIntegerArrayListExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS").get(0), null);
        c.moveToFirst();
        assertEquals("unowned cards open in a temporary list", -1, c.getInt(0));
        c.close();
        // A position past the end must be handled without throwing; nothing is asserted after it.
        click(99);
    }

    @Test
    public void submittingOpensTheAdvancedSearch() throws Exception {
        // Passing true submits the query, which must open the advanced search dialog tagged
        // mainAdSearch on page 0.
        search.setQuery(name, true);
        AppStart.idle(300);
        CategoryListFragment lists = (CategoryListFragment) ((ActivityMain) main).getPageFragment(0);
        assertTrue(lists.getChildFragmentManager().findFragmentByTag("mainAdSearch") != null);
    }
}
