/*
 * Checks that card images fetched over HTTP from a local PriceServer show up in the list, card
 * view, edition picker, sample hand and main screen, and that downloads store them in cards.image.
 * start() installs the image content handler, reports Wi-Fi, starts the server on a free port,
 * points the image URL setting at it and inserts one list, and card() adds rows to that list.
 * Every screen opens through start(Activity), which records its controller so stop() can destroy
 * it before the server and database go. Image checks poll with idle() and compare the centre pixel
 * with the colour() table.
 */
package quarobex.delverlens.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import priceserver.PriceServer;
import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.main.ActivityMain;
import quarobex.delverlens.main.CategoryListFragment;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.sample.ActivitySample;
import quarobex.delverlens.util.LensUtils;

/** Card images from the image server setting (pointed at the stand-in server), as the screens
 *  show them and as the downloads store them. The server draws each card in its own colour. */
@RunWith(RobolectricTestRunner.class)
public class CardImagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Writable database opened in start(), which card() and stored() use.
     */
    private SQLiteDatabase db;
    /**
     * Row id of the list inserted in start(), to which every card() row belongs.
     */
    private int list;
    /**
     * Controllers opened by start(ActivityController), destroyed in stop().
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Android's URLConnection.getContent() hands an image over as its stream; the JDK's would
     *  decode it into an AWT image producer. */
    public static void imagesAsStreams() {
        try {
            // Returning null for non-image types leaves those to the default handlers, while image
            // types get the connection's raw input stream.
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // one factory per JVM: an earlier test set it
        }
    }

    @Before
    public void start() throws Exception {
        FreshDatabase.reset();
        // Runs before every test, and the caught Error makes each call after the first harmless.
        imagesAsStreams();
        // the device is on Wi-Fi: on a metered network the screens show only cached images
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Port 0 asks for any free port, and the returned port goes into the image URL.
        int port = PriceServer.start(0);
        PreferenceHelper.getPreferences(context).edit().clear()
                .putString(context.getString(R.string.prefImageURL), "http://127.0.0.1:" + port + "/img/%04d/%06d.jpg")
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true)
                .putInt("version", 100000497).commit();  // past the main screen's first start, which clears the settings
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", "Burn");
        values.put("category", 1);
        values.put("creation", 1);
        // insert returns the new row id, which the list extras and card rows refer to.
        list = (int) db.insert("lists", null, values);
    }

    /** Ends the screens, the server and this test's settings and database, which the app keeps in statics. */
    @After
    public void stop() throws Exception {
        // Idling first lets pending image loads settle before the screens are destroyed.
        idle(300);
        // Screens go before the server so none of them is still fetching from it.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        PriceServer.stop();
        PreferenceHelper.getPreferences(context).edit().clear().commit();
        FreshDatabase.reset();
    }

    /** A row of the list for the data card; its cards._id differs from the data id. */
    private int card(int dataId) {
        ContentValues values = new ContentValues();
        // Offsetting _id by 100 means card(20) becomes row 120, so a screen that confused the row
        // id with the data id would ask for the wrong image.
        values.put("_id", dataId + 100);
        values.put("card", dataId);
        values.put("list", list);
        values.put("quantity", 1);
        values.put("creation", 1);
        // Returns the cards row id, dataId + 100 when the insert succeeds.
        return (int) db.insert("cards", null, values);
    }

    private static void idle(long millis) throws InterruptedException {
        // Works in 50 ms steps, so idle(0) still idles the looper once after the loop.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's colour of the card, as res/raw/model gives it. */
    private static int colour(int dataId) {
        // Each row holds a data id and then red, green and blue; for example, 20 gives rgb(0, 85,
        // 170).
        int[][] model = {{8, 85, 0, 255}, {20, 0, 85, 170}, {29, 85, 255, 170}};
        for (int[] row : model) {
            if (row[0] == dataId) return Color.rgb(row[1], row[2], row[3]);
        }
        // An id missing from the table fails the test rather than matching any colour.
        throw new AssertionError("no colour for " + dataId);
    }

    public static boolean shows(int dataId, Bitmap bitmap) {
        // Only the centre pixel is sampled, so borders and cropping do not affect the match.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int expected = colour(dataId);
        // Each channel may differ by less than 12, which allows for JPEG loss.
        return Math.abs(Color.red(pixel) - Color.red(expected)) < 12
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 12;
    }

    /** Waits for the view to show the card's image (it shows a placeholder while it loads). */
    private static void assertShows(int dataId, ImageView view) throws InterruptedException {
        // Up to 100 rounds of about 50 ms before giving up.
        for (int i = 0; i < 100; i++) {
            Drawable drawable = view.getDrawable();
            // The placeholder either is not a BitmapDrawable or fails the colour match, so the
            // loop keeps waiting.
            if (drawable instanceof BitmapDrawable && shows(dataId, ((BitmapDrawable) drawable).getBitmap())) return;
            idle(50);
        }
        throw new AssertionError("the view does not show card " + dataId + ": " + view.getDrawable());
    }

    private static ListView list(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    private Bitmap stored(int row) {
        // A row counts only once downloaded_img is 1, so this returns null until the download
        // finishes.
        try (Cursor c = db.rawQuery("SELECT image FROM cards WHERE downloaded_img = 1 AND _id = " + row, null)) {
            return c.moveToFirst() ? BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length) : null;
        }
    }

    private android.app.Activity start(ActivityController<?> screen) throws InterruptedException {
        // The controller is recorded right after setup, so stop() destroys it even if the test
        // fails later.
        screens.add(screen.setup());
        idle(500);
        return screen.get();
    }

    private ActivityList open() throws InterruptedException {
        // The extras name the list inserted in start() and its category, 1.
        Intent intent = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", list)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1);
        return (ActivityList) start(Robolectric.buildActivity(ActivityList.class, intent));
    }

    @Test
    public void listRowShowsTheServersImage() throws Exception {
        card(20);
        ActivityList activity = open();
        ImageView thumbnail = activity.fragmentList.pagerAdapter.getCurrentRecyclerView()
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardListThumbnail);
        assertShows(20, thumbnail);
    }

    @Test
    public void downloadMissingImagesStoresThemCroppedAndResized() throws Exception {
        int row = card(20);
        ActivityList activity = open();
        // Calls the menu handler directly with a fake item.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.listActionsFetchImages));
        // Gives the download about 1.5 s.
        idle(1500);

        byte[] stored;
        try (Cursor c = db.rawQuery("SELECT image, downloaded_img FROM cards WHERE _id = " + row, null)) {
            c.moveToFirst();
            stored = c.getBlob(0);
            assertEquals(1, c.getInt(1));
        }
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // the server's 312x445 less 10 pixels on each side, then to the stored image size
        Bitmap expected = LensUtils.resizeBitmap(Bitmap.createBitmap(292, 425, Bitmap.Config.ARGB_8888), context);
        assertEquals(expected.getWidth(), image.getWidth());
        assertEquals(expected.getHeight(), image.getHeight());
        assertTrue(shows(20, image));
    }

    private ActivityCardView cardView(int row) throws InterruptedException {
        Intent intent = new Intent(context, ActivityCardView.class)
                .putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", new ArrayList<>(Collections.singletonList(row)));
        return (ActivityCardView) start(Robolectric.buildActivity(ActivityCardView.class, intent));
    }

    @Test
    public void cardViewShowsTheServersImageAndDownloadsItOnRequest() throws Exception {
        int row = card(20);
        ActivityCardView activity = cardView(row);
        assertShows(20, (ImageView) activity.findViewById(R.id.cardViewImage));

        // more, "Download image", OK: the image is stored for the card
        activity.findViewById(R.id.cardViewMoreButton).performClick();
        idle(100);
        // Searches the latest popup window's content view for its menu list.
        ListView menu = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Download image".equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(menu.getChildAt(i), i, i);
        }
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until stored() finds the row flagged as downloaded.
        for (int i = 0; i < 100 && stored(row) == null; i++) idle(50);
        assertTrue(shows(20, stored(row)));
    }

    @Test
    public void editionPickerShowsEachPrintingsImage() throws Exception {
        ActivityCardView activity = cardView(card(20));
        activity.findViewById(R.id.cardViewEditionLayout).performClick();
        idle(300);
        ListView printings = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < printings.getCount(); i++) {
            // Each printing's item id is its data id, which selects the expected colour.
            int dataId = (int) printings.getItemIdAtPosition(i);
            assertShows(dataId, (ImageView) printings.getChildAt(i).findViewById(R.id.dropdownArtIcon));
        }
        // The count is checked after the loop, so an empty picker cannot pass by skipping every
        // check.
        assertEquals(3, printings.getCount());
    }

    @Test
    public void sampleHandShowsTheServersImages() throws Exception {
        int row = card(29);
        Intent intent = new Intent(context, ActivitySample.class)
                .putExtra("quarobex.delverlens.ACTIVITYSAMPLE_CARDIDS", new ArrayList<>(Collections.singletonList(row)));
        ActivitySample activity = (ActivitySample) start(Robolectric.buildActivity(ActivitySample.class, intent));
        RecyclerView hand = activity.findViewById(R.id.sampleListView);
        assertShows(29, (ImageView) hand.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardDisplayImage));
    }

    @Test
    public void mainScreenListShowsItsLatestCardAsBackground() throws Exception {
        // Relies on start() having set the version setting, so the main screen skips its first
        // start.
        card(8);
        ActivityMain main = (ActivityMain) start(Robolectric.buildActivity(ActivityMain.class));
        RecyclerView lists = ((CategoryListFragment) main.getPageFragment(0)).getView().findViewById(R.id.mainListView);
        // Position 0 is the only list, Burn, whose background should show card 8.
        assertShows(8, (ImageView) lists.getLayoutManager().findViewByPosition(0).findViewById(R.id.listItemBackgroundImage));
    }
}
