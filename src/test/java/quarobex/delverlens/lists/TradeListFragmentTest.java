/*
 * Drives the trade review that appears when the user leaves a quick-capture list. In the seeded
 * cards, tab 1 holds cards traded away and tab 0 cards received or owned. Each test seeds the
 * lists and cards, leaves the capture screen and acts on the review dialog. Cancel must leave the
 * screen open and Exit must change nothing. OK must remove traded cards from owned lists and wants
 * and keep list 1 as a trade list.
 */
package quarobex.delverlens.lists;

import static app.database.FreshDatabase.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;


import app.database.DatabaseHelper;
import app.database.FreshDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarobex.delverlens.R;
import quarobex.delverlens.capture.ActivityCapture;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class TradeListFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running reset both before and after gives each test an empty database and leaves none
     * behind.
     */
    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    private ActivityCapture leaveQuickCapture() {
        // Stops any price refresh, so the screen makes no network calls.
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        // The quick-capture screen of list 1; leaving it opens the trade review.
        Intent quickCapture = new Intent(context, ActivityCapture.class)
                .putExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", 1)
                .putExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", -1);
        ActivityCapture activity = Robolectric.buildActivity(ActivityCapture.class, quickCapture).setup().get();
        // Leaving the screen is what opens the review; the idle that follows lets the dialog show.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog review(ActivityCapture activity) {
        // The review is the dialog of the fragment tagged "trade"; after the screen is left a
        // second time, this lookup finds the review shown again.
        return ((TradeListFragment) activity.getSupportFragmentManager().findFragmentByTag("trade")).getDialog();
    }

    @Test
    public void cancelStaysAndExitLeavesWithoutChanges() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (1, 'Quick capture', 1, -1), (2, 'Binder', 1, 1)");
        // One card on list 1's traded-away tab and the same card owned in Binder, so Exit has
        // something it could have changed.
        db.execSQL("INSERT INTO cards(_id, card, list, tab, creation, quantity) VALUES (1, 8, 1, 1, 1, 1), (2, 8, 2, 0, 1, 1)");
        ActivityCapture activity = leaveQuickCapture();

        Dialog review = review(activity);
        review.findViewById(R.id.dialogTempCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(review.isShowing());
        // Cancel only closes the review; the capture screen stays open.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        review(activity).findViewById(R.id.dialogTempExitButton).performClick();
        assertTrue(activity.isFinishing());
        // List 1 keeps its quick-capture category of -1 and both card rows remain, so Exit wrote
        // nothing.
        assertEquals("-1", text(db, "SELECT category FROM lists WHERE _id = 1"));
        assertEquals("2", text(db, "SELECT count(*) FROM cards"));
    }

    @Test
    public void okTakesTradedCardsOutOfListsAndWantsAndKeepsTheTradeList() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // Searing Bolt has the printings 8, 20 and 29; Skyforge Compass is card 12.
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES "
                + "(1, 'Quick capture', 1, -1), (2, 'Binder', 1, 1), (3, 'Box', 1, 1), (4, 'Wants', 1, 3)");
        db.execSQL("INSERT INTO cards(_id, card, list, tab, creation, quantity) VALUES "
                // trading away one Searing Bolt of printing 8 and one of printing 29 ...
                + "(1, 8, 1, 1, 1, 1), (2, 29, 1, 1, 1, 1),"
                // ... receiving two Skyforge Compass
                + "(3, 12, 1, 0, 1, 2),"
                // owned: one Bolt of printing 8, three of printing 20; wanted: one Compass
                + "(4, 8, 2, 0, 1, 1), (5, 20, 3, 0, 1, 3), (6, 12, 4, 0, 1, 1)");
        ActivityCapture activity = leaveQuickCapture();
        Dialog review = review(activity);

        TextView removed = review.findViewById(R.id.dialogTempRemoveText);
        assertEquals("1x – Searing Bolt – Core Sample\n from Binder\n1x Searing Bolt – Tidal Reaches\n from Box",
                removed.getText().toString());
        review.findViewById(R.id.dialogTempOKButton).performClick();

        // Both Bolts traded away come out of the collection: the same printing first, then another.
        assertEquals("0", text(db, "SELECT count(*) FROM cards WHERE _id = 4"));
        // No owned copy of printing 29 exists, so that Bolt comes from Box's printing 20, dropping
        // its quantity from 3 to 2.
        assertEquals("2", text(db, "SELECT quantity FROM cards WHERE _id = 5"));
        // Receiving Compasses clears the wanted Compass row from Wants.
        assertEquals("0", text(db, "SELECT count(*) FROM cards WHERE _id = 6"));
        assertTrue(text(db, "SELECT name FROM lists WHERE _id = 1").startsWith("Trade List — "));
        assertEquals("1", text(db, "SELECT category FROM lists WHERE _id = 1"));
        // Only the received Compass row 3 stays on list 1; the traded-away rows 1 and 2 are gone.
        assertEquals("3", text(db, "SELECT group_concat(_id) FROM cards WHERE list = 1"));
        assertTrue(activity.isFinishing());
    }
}
