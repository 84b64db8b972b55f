/*
 * Checks the statistics screen for cards passed in the intent as a parenthesised, comma-separated
 * list of cards row ids, plus a display name. Each test inserts rows with addCard, builds
 * ActivityStats, then reads the header and count text views or the chart data. The drawn charts
 * are checked by counting pixels of a given colour with pixels, which needs the activity laid out
 * and visible. reset runs both before and after each test, so no rows carry over between tests.
 */
package quarobex.delverlens.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityStatsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    /**
     * Every row goes into list 1 with creation 0. The return value is insert's new row id, or -1
     * on failure; the tests join these ids into the "(a,b,c)" string for the intent.
     */
    static long addCard(SQLiteDatabase db, int card, int quantity, float price) {
        ContentValues row = new ContentValues();
        row.put("card", card);
        row.put("quantity", quantity);
        row.put("price", price);
        row.put("list", 1);
        row.put("creation", 0);
        return db.insert("cards", null, row);
    }

    /** How many pixels of the chart, drawn at its laid-out size, have this colour. */
    static int pixels(View chart, String colour) {
        // Width and height come from layout, so the activity must have been made visible first;
        // Bitmap.createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.parseColor(colour)) count++;
        return count;
    }

    @Test
    public void drawsTheChartsOfTheGivenCards() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // 2 Dawnguard Sentry (white creature, MV 2), 1 Searing Bolt (red instant, MV 1),
        // 3 Plains, 1 Blaze // Rime (red-blue instant, MV 4); a card in another pile is left out
        String ids = "(" + addCard(db, 1, 2, 0.5f) + "," + addCard(db, 8, 1, 0) + "," + addCard(db, 15, 3, 0)
                + "," + addCard(db, 21, 1, 0) + ")";
        // This row is not in ids, so its 5 copies must not appear in any count.
        addCard(db, 2, 5, 0);

        ActivityStats activity = Robolectric.buildActivity(ActivityStats.class, new Intent(context, ActivityStats.class)
                .putExtra("quarobex.delverlens.ACTIVITYSTATS_CARDIDS", ids)
                .putExtra("quarobex.delverlens.ACTIVITYSTATS_NAME", "Pile")).setup().visible().get();

        // 7 is the sum of the quantities 2 + 1 + 3 + 1 of the four listed rows; the fifth row's 5
        // are left out.
        assertEquals("Pile ― 7 cards", ((TextView) activity.findViewById(R.id.statsHeader)).getText().toString());
        // The last value, 2.25, matches (2·2 + 1·1 + 1·4) / 4, the quantity-weighted mean mana
        // value of the four nonland copies.
        assertEquals("2\n0\n0\n2\n3\n2.25", ((TextView) activity.findViewById(R.id.statsType)).getText().toString());
        assertEquals("0\n0\n1\n6\n0", ((TextView) activity.findViewById(R.id.statsRarity)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.colorStatsText2)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.colorStatsText7)).getText().toString());

        // price history (the row's own price), white and multicolour mana-value bars, white land slice
        assertTrue(pixels(activity.findViewById(R.id.statsPrice), "#1565C0") > 0);
        assertTrue(pixels(activity.findViewById(R.id.statsCMC), "#FFF176") > 0);
        assertTrue(pixels(activity.findViewById(R.id.statsCMC), "#673AB7") > 0);
        assertTrue(pixels(activity.findViewById(R.id.statsLandProd), "#FFF176") > 0);
    }

    @Test
    public void priceHistoryHasOnePointPerDate() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // A single row with price 2.5 is enough to fill the price history.
        String ids = "(" + addCard(db, 8, 1, 2.5f) + ")";

        // visible() is not needed here, because only the chart's data is read and nothing is
        // drawn.
        ActivityStats activity = Robolectric.buildActivity(ActivityStats.class, new Intent(context, ActivityStats.class)
                .putExtra("quarobex.delverlens.ACTIVITYSTATS_CARDIDS", ids)
                .putExtra("quarobex.delverlens.ACTIVITYSTATS_NAME", "Pile")).setup().get();

        // last year, 90 days, 30 days, 7 days, yesterday, today
        assertEquals(6, activity.priceChart.getData().getDataSetByIndex(0).getEntryCount());
    }
}
