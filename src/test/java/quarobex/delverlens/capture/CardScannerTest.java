/*
 * Tests CardScanner on its own, without the capture screen. It is built on a bare activity with a
 * listener that counts analysed frames and collects the saved row ids. Frames go straight to
 * onPreviewFrame; the test waits on the frame count, then checks that list 7 holds exactly one row
 * for the expected card, with an image. Teardown pauses the scanner and waits for its detection
 * task, so the next test gets a fresh database.
 */
package quarobex.delverlens.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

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
import quarobex.delverlens.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class CardScannerTest {
    /**
     * Ids passed to onCardsSaved, in order; assertSavedOnce expects exactly the one row id.
     */
    final List<Integer> saved = new ArrayList<>();
    /**
     * Counts recordFrameTime calls, one per frame the detection task has handled.
     */
    int frames = 0;
    SQLiteDatabase db;

    CardScanner scanner;

    @Before
    public void reset() {
        FreshDatabase.reset();
    }

    /** Lets the detection task (which holds this test's database) end before the next test. */
    @After
    public void stop() throws InterruptedException {
        // Waits up to 60 x 50 ms for the task to finish, then clears the test-lab setting that the
        // second test sets.
        scanner.pause();
        for (int i = 0; i < 60 && scanner.detectionTask.getStatus() != AsyncTask.Status.FINISHED; i++) Thread.sleep(50);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "firebase.test.lab", null);
        reset();
    }

    void awaitFrames(int count) throws InterruptedException {
        // Polls up to 200 x 50 ms, draining the main looper each time, then asserts the exact
        // count, so an extra frame fails too.
        for (int i = 0; i < 200 && frames < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, frames);
    }

    CardScanner scanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DatabaseHelper.initDatabase(activity).getWritableDatabase();
        PreferenceHelper.getPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefDontRefreshPrices), true).commit();
        // List 7 is the list assertSavedOnce reads; the condition and language are set before any
        // frame arrives.
        scanner = new CardScanner(activity, 7, new int[0], new SurfaceView(activity), null, 0, false,
                new CardScanner.ScannerListener() {
                    public void onDetectorLoading() {}
                    public void recordFrameTime(long frameTime) { frames++; }
                    public void onFrameStart() {}
                    public void clearOverlay() {}
                    public void onCardsSaved(List<Integer> ids) { saved.addAll(ids); }
                    public void returnBuffer(byte[] buffer) {}
                }, false, 1, null);
        scanner.setCondition("NM");
        scanner.setLanguage("English");
        return scanner;
    }

    void assertSavedOnce(int card) {
        // Exactly one row in list 7, whose id is the only one reported saved, with the given card
        // and a stored image.
        try (Cursor rows = db.rawQuery("SELECT _id, card, image IS NOT NULL FROM cards WHERE list = 7", null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(List.of(rows.getInt(0)), saved);
            assertEquals(card, rows.getInt(1));
            assertEquals(1, rows.getInt(2));
        }
    }

    /** The overlay gives no canvas here (as under Robolectric): a card is still saved once and reported. */
    @Test
    public void savesARecognisedCardOnceWithoutAnOverlayCanvas() throws Exception {
        scanner();
        Camera camera = Camera.open();

        scanner.onPreviewFrame(NativeDetectorTest.nv21(255, 0, 0), camera);
        awaitFrames(1);
        // the next frame comes after the detection task has gone idle (1 s without frames)
        for (int i = 0; i < 100 && !scanner.detectionTask.isCancelled(); i++) Thread.sleep(50);
        scanner.onPreviewFrame(NativeDetectorTest.nv21(255, 0, 0), camera);
        awaitFrames(2);

        assertSavedOnce(12);
    }

    /** On Firebase Test Lab the bundled test image (card 12's colour) stands in for the camera's grey frame. */
    @Test
    public void testLabSwitchFeedsTheBundledTestImage() throws Exception {
        scanner();
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "firebase.test.lab", "true");

        scanner.onPreviewFrame(NativeDetectorTest.nv21(128, 128, 128), Camera.open());
        awaitFrames(1);

        assertSavedOnce(12);
    }
}
