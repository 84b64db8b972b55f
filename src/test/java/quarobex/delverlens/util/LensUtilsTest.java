/*
 * Tests three LensUtils helpers under Robolectric. They cover the age cutoff of clearCache, how
 * resizeBitmap uses the stored image size, and how queueCardFetch fills its URL template and keeps
 * its background task alive. The fetch tests start a JDK HttpServer on a free loopback port. Its
 * handler pushes each request's raw query into a bounded blocking queue, so a test can wait with a
 * timeout for exactly what the app sent.
 */
package quarobex.delverlens.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LensUtilsTest {

    @Test
    public void clearCacheDeletesOnlyFilesOlderThanThreeHours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 4 × 3600 × 1000 = 14,400,000 ms back, one hour past the three-hour cutoff.
        long fourHoursAgo = System.currentTimeMillis() - 4 * 3600 * 1000L;
        File images = new File(context.getCacheDir(), "images");
        assertTrue(images.mkdirs());
        // Young and old files sit both directly in the cache folder and in its images subfolder,
        // so the test proves clearCache descends into subfolders.
        File[] young = {new File(context.getCacheDir(), "a_young.db"), new File(images, "a_young.png")};
        File[] old = {new File(context.getCacheDir(), "b_old.db"), new File(images, "b_old.png"), new File(images, "z_old.png")};
        for (File f : young) assertTrue(f.createNewFile());
        // setLastModified returns false when the time can't be set, so the && fails the test
        // rather than leaving an "old" file that is actually new.
        for (File f : old) assertTrue(f.createNewFile() && f.setLastModified(fourHoursAgo));

        LensUtils.clearCache(context);

        // The file name is the assertion message, so a failure names the file that was wrongly
        // kept or deleted.
        for (File f : young) assertTrue(f.getName(), f.exists());
        for (File f : old) assertFalse(f.getName(), f.exists());
    }

    @Test
    public void resizeBitmapUsesTheStoredImageSize() {
        Context context = RuntimeEnvironment.getApplication();
        // The size is stored as a "WxH" string.
        PreferenceHelper.getPreferences(context).edit().putString(context.getString(R.string.prefStorageImageRes), "110x152").commit();
        // 312×445 becomes exactly 110×152 even though 312/445 ≈ 0.70 differs from 110/152 ≈ 0.72,
        // so both stored dimensions are applied rather than the source ratio being kept.
        Bitmap resized = LensUtils.resizeBitmap(Bitmap.createBitmap(312, 445, Bitmap.Config.ARGB_8888), context);
        assertEquals(110, resized.getWidth());
        assertEquals(152, resized.getHeight());
    }

    @Test
    public void queueCardFetchSendsTheCardInTheUrlTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resetting before initDatabase gives each fetch test a new database, so the ids 1, 7 and
        // 8 can't clash with earlier tests.
        FreshDatabase.reset();
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation) VALUES (1, 'Binder', 1)");
        // Only the card number 14, the price and the condition are inserted. The name and edition
        // values in the expected query come from data the fresh database holds for card 14.
        db.execSQL("INSERT INTO cards(_id, card, list, creation, price, condition) VALUES (7, 14, 1, 1, 3.5, 'Near Mint')");
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        HttpServer server = recordingServer(received);
        try {
            // The last argument is the cards row _id, 7, not the card number.
            LensUtils.queueCardFetch(db, "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/card?name=$name&code=$editioncode&edition=$edition&n=$number&c=$condition&p=$price", 7);
            // Placeholders are URL-encoded as form values: the comma becomes %2C and spaces become
            // "+". poll returns null on timeout, which fails the comparison.
            assertEquals("name=Ilsa%2C+Windcaller&code=CSA&edition=Core+Sample&n=14&c=Near+Mint&p=3.5",
                    received.poll(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void queueCardFetchServesACardQueuedAfterTheTaskIdledOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FreshDatabase.reset();
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation) VALUES (1, 'Binder', 1)");
        // Row 7 holds card 14 and row 8 holds card 2, so $id expands to the card number: queuing 7
        // sends "id=14", not "id=7".
        db.execSQL("INSERT INTO cards(_id, card, list, creation) VALUES (7, 14, 1, 1), (8, 2, 1, 1)");
        BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
        HttpServer server = recordingServer(received);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/card?id=$id";
            LensUtils.queueCardFetch(db, url, 7);
            assertEquals("id=14", received.poll(20, TimeUnit.SECONDS));
            // the task's wait for more ids ends; its finish is still to be posted to the main thread
            Thread.sleep(1500);
            LensUtils.queueCardFetch(db, url, 8);
            // The second id must still be served within 5 s, although it is queued in the gap
            // before the first task's finish.
            assertEquals("id=2", received.poll(5, TimeUnit.SECONDS));
        } finally {
            // let the task idle out, so that it serves no later test with this server and database
            Thread.sleep(1500);
            server.stop(0);
        }
    }

    /** A local server that records the query of each request it gets. */
    private static HttpServer recordingServer(BlockingQueue<String> received) throws IOException {
        // Port 0 lets the system choose a free port, read back through getAddress().getPort(); a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The raw query keeps its percent-encoding, so tests compare the encoded form. add
            // throws once the queue is full, so a request beyond the queue's capacity is not
            // recorded.
            received.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
