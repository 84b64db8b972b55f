package app.advsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import quarobex.delverlens.AppStart;
import quarobex.delverlens.R;
import quarobex.delverlens.lists.CardListActions;

/** The advanced search dialog and its results, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdvancedSearchTest {
    private SQLiteDatabase db;
    private FragmentActivity main;

    @After
    public void settle() throws Exception {
        AppStart.settle();
    }

    @Before
    public void start() throws Exception {
        AppStart.fresh();
        db = AppStart.database();
    }

    private int cardId(String name) {
        Cursor c = db.rawQuery("SELECT data_cards._id FROM data_cards JOIN data_names ON data_names._id = data_cards.name"
                + " WHERE data_names.name = ? ORDER BY data_cards._id", new String[]{name});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** The search the main screen's first tab opens (menu: Advanced search). */
    private AdvancedSearchDialog openFromMainScreen() throws Exception {
        main = (FragmentActivity) AppStart.mainScreen();
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mainActionAdSearch));
        AppStart.idle(300);
        return (AdvancedSearchDialog) main.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("mainAdSearch");
    }

    private static List<String> search(AdvancedSearchDialog dialog, String text) throws Exception {
        dialog.searchEditText.setText(text);
        dialog.searchButton.performClick();
        return names(dialog);
    }

    private static List<String> names(AdvancedSearchDialog dialog) throws Exception {
        AppStart.idle(600);
        List<String> names = new ArrayList<>();
        for (CardListActions card : dialog.results) names.add(card.name);
        return names;
    }

    /** The controls of the n-th term: its label, then one toggle or spinner per matching kind. */
    private static ViewGroup term(AdvancedSearchDialog dialog, int n) {
        return (ViewGroup) dialog.termsLayout.getChildAt(n);
    }

    private static View control(AdvancedSearchDialog dialog, int n, String text) {
        ViewGroup term = term(dialog, n);
        for (int i = 1; i < term.getChildCount(); i++) {
            View v = term.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
            if (v instanceof android.widget.Spinner && ((android.widget.Spinner) v).getItemAtPosition(0).toString().equals(text)) return v;
        }
        throw new AssertionError("no " + text + " control");
    }

    @Test
    public void termsOfEachKindNarrowTheResults() throws Exception {
        AdvancedSearchDialog dialog = openFromMainScreen();
        assertEquals(java.util.Collections.singletonList("Emberlash Goblin"), search(dialog, "Goblin"));
        assertTrue(search(dialog, "Zombie").contains("Gravecrawl Ghoul"));
        assertTrue(search(dialog, "trample").contains("Thornback Boar"));
        List<String> standard = search(dialog, "Standard");
        assertTrue(standard.contains("Mind Spiral"));
        assertFalse(standard.contains("Soul Harvest"));
        ((android.widget.ToggleButton) control(dialog, 0, "Legal in Standard")).setChecked(true);
        assertEquals(standard, names(dialog));
        search(dialog, "3");
        ((android.widget.Spinner) control(dialog, 0, "Power?")).setSelection(1);
        List<String> power3 = names(dialog);
        assertTrue(power3.contains("Thornback Boar"));
        assertFalse(power3.contains("Mind Spiral"));
        assertTrue("two terms are both required", search(dialog, "Creature 3").size() < search(dialog, "Creature").size());
    }

    @Test
    public void apostropheTermKeepsItsChoicesOnTheNextSearch() throws Exception {
        AdvancedSearchDialog dialog = openFromMainScreen();
        search(dialog, "can't");
        ((android.widget.ToggleButton) control(dialog, 0, "Text")).setChecked(true);
        search(dialog, "can't");
        assertTrue(((android.widget.ToggleButton) control(dialog, 0, "Text")).isChecked());
    }

    @Test
    public void negationShortcutsAndSorting() throws Exception {
        AdvancedSearchDialog dialog = openFromMainScreen();
        List<String> creatures = search(dialog, "Creature");
        term(dialog, 0).getChildAt(0).performClick();
        List<String> others = names(dialog);
        assertFalse(others.isEmpty());
        for (String name : others) assertFalse(creatures.contains(name));
        dialog.searchEditText.setText("");
        dialog.addWhiteButton.performClick();
        dialog.addRedGreenButton.performClick();
        assertEquals("{W}{R/G}", dialog.searchEditText.getText().toString().replace(" ", ""));
        search(dialog, "Creature");
        dialog.sortSpinner.setSelection(1);
        List<String> sorted = new ArrayList<>(names(dialog));
        java.util.Collections.sort(sorted);
        boolean descending = !dialog.sortSwitch.isChecked();
        dialog.sortSwitch.setChecked(descending);
        List<String> flipped = names(dialog);
        if (descending) java.util.Collections.reverse(sorted);
        assertEquals(sorted, flipped);
    }

    @Test
    public void ownedFoilRowsGetTheFoilPrice() throws Exception {
        int binder = AppStart.newList("Binder", 1);
        int boar = cardId("Thornback Boar");
        ContentValues v = new ContentValues();
        v.put("card", boar);
        v.put("list", binder);
        v.put("foil", 1);
        v.put("creation", System.currentTimeMillis());
        db.insert("cards", null, v);
        db.execSQL("INSERT OR REPLACE INTO prices.price (card, price, price_foil) VALUES (" + boar + ", 1.0, 5.0)");
        AdvancedSearchDialog dialog = openFromMainScreen();
        dialog.collectionSpinner.setSelection(1);
        search(dialog, "Boar");
        RecyclerView rows = dialog.resultsList;
        AppStart.idle(800);
        TextView price = rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.cardListPriceText);
        assertEquals("$5.00", price.getText().toString());
    }

    @Test
    public void recycledRowsShowTheirOwnCardsPrice() throws Exception {
        db.execSQL("INSERT OR REPLACE INTO prices.price (card, price, price_foil) SELECT _id, _id, 0 FROM data_cards");
        AdvancedSearchDialog dialog = openFromMainScreen();
        search(dialog, "Legacy");
        RecyclerView rows = dialog.resultsList;
        rows.scrollBy(0, rows.getHeight());
        Thread.sleep(500); // the new rows' prices are fetched; showing them waits for the main thread
        synchronized (CardListAdapter.pendingBinds) { // and no further price is fetched meanwhile
            rows.scrollBy(0, rows.getHeight());
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        AppStart.idle(800);
        app.prices.PriceManager.PriceFormatter format = new app.prices.PriceManager.PriceFormatter(main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            CardListActions card = dialog.results.get(rows.getChildAdapterPosition(row));
            assertEquals(card.name, format.format(card.cardId * app.prices.PriceManager.exchangeRate),
                    ((TextView) row.findViewById(R.id.cardListPriceText)).getText().toString());
        }
    }

    @Test
    public void resultsOpenTheCardViewAndAddToTheTargetListWithUndo() throws Exception {
        int binder = AppStart.newList("Binder", 1);
        main = (FragmentActivity) AppStart.mainScreen();
        AdvancedSearchDialog dialog = AdvancedSearchDialog.newListDialog(binder, 1, 0, "Boar", null);
        dialog.show(main.getSupportFragmentManager(), "listSearch");
        AppStart.idle(800);
        RecyclerView rows = dialog.resultsList;
        View row = rows.getLayoutManager().findViewByPosition(0);
        row.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("quarobex.delverlens.cardview.ActivityCardView", view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("quarobex.delverlens.ACTIVITYCARDVIEW_DOWNLOADIMAGE", false));
        row.findViewById(R.id.cardSearchActionButton).performClick();
        AppStart.idle(200);
        Cursor c = db.rawQuery("SELECT count(*) FROM cards WHERE list = " + binder, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        assertTrue(dialog.listNameText.getText().toString().contains("Binder"));
        dialog.getDialog().getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        c = db.rawQuery("SELECT count(*) FROM cards WHERE list = " + binder, null);
        c.moveToFirst();
        assertEquals("undo takes it out again", 0, c.getInt(0));
        c.close();
        dialog.listNameText.performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(binder, capture.getIntExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", 0));
        assertFalse(capture.getBooleanExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", true));
    }

    @Test
    public void listCategoryAndTermSurviveRecreation() throws Exception {
        int binder = AppStart.newList("Binder", 1);
        org.robolectric.android.controller.ActivityController<quarobex.delverlens.main.ActivityMain> controller =
                org.robolectric.Robolectric.buildActivity(quarobex.delverlens.main.ActivityMain.class).setup();
        AdvancedSearchDialog.newListDialog(binder, 2, 1, "Boar", null)
                .show(controller.get().getSupportFragmentManager(), "listSearch");
        AppStart.idle(300);
        controller.recreate();
        AppStart.idle(600);
        AdvancedSearchDialog again = (AdvancedSearchDialog) controller.get().getSupportFragmentManager().findFragmentByTag("listSearch");
        assertEquals(binder, again.listId);
        assertEquals(2, again.listCategory);
        assertEquals(1, again.listTab);
        assertEquals("Boar", again.searchEditText.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void tagAndListTermsFindOwnedCards() throws Exception {
        int binder = AppStart.newList("Trade binder", 1);
        ContentValues v = new ContentValues();
        v.put("card", cardId("Searing Bolt"));
        v.put("list", binder);
        v.put("note", "Bob's");
        v.put("creation", System.currentTimeMillis());
        db.insert("cards", null, v);
        AdvancedSearchDialog dialog = openFromMainScreen();
        assertEquals(java.util.Collections.singletonList("Searing Bolt"), search(dialog, "Bob's"));
        assertEquals(java.util.Collections.singletonList("Searing Bolt"), search(dialog, "\"Trade binder\""));
    }
}
