/*
 * Drives the capture activity end to end under Robolectric. Each test opens it on list 1 with a
 * shadow back camera and feeds one-colour NV21 frames through the camera's preview callback. It
 * then checks what the scanner writes to the cards table and what the screen shows. The tests
 * share state that setup and teardown reset: a fresh database, the scanner's static frame queue
 * and the registered cameras. Frames are analysed off the main thread, so the helpers alternate
 * short sleeps with draining the main looper until a result shows.
 */
package quarobex.delverlens.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import com.google.android.material.appbar.AppBarLayout;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

/**
 * The capture screen as the main screen opens it, with a camera registered on the host: frames are
 * NV21 images of one colour (a bundled card's colour in res/raw/model, or grey).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The Robolectric application context, used for the database, the preferences and the
     * permission grant.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    /**
     * Set by open(); capture is the activity's fragment that owns the camera and the detection
     * buttons.
     */
    private ActivityCapture activity;
    private FragmentCapture capture;
    /**
     * Null until open() runs; close() tears the activity down only when a test created it.
     */
    private ActivityController<ActivityCapture> controller;

    /** CardScanner's one-frame queue is static: no test leaves a frame in it for another. */
    private static void dropFrames() throws Exception {
        // Reads the private static field by reflection, so a frame queued in one test cannot be
        // analysed in the next.
        Field queue = CardScanner.class.getDeclaredField("frameQueue");
        queue.setAccessible(true);
        ((BlockingQueue<?>) queue.get(null)).clear();
    }

    /**
     * Runs before every test. Order matters here: the queue and the database are cleared before
     * the helper reopens the database.
     */
    @Before
    public void camera() throws Exception {
        dropFrames();
        FreshDatabase.reset();
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // Row 1 is the list that open() passes, so every saved card row has list = 1.
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (1, 'Binder', 1, 1)");
        // Turns off price refreshing and the first-run hint, so the hint overlay only appears
        // where hintsAndTheVideoLink turns it back on.
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true)
                .putBoolean(context.getString(R.string.prefInitialHint), false)
                .commit();
        // Registers camera 0 as back-facing and grants CAMERA, so the fragment can open a camera
        // at all.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Runs after every test, including those that failed before open().
     */
    @After
    public void close() throws Exception {
        if (controller != null) {
            // Walks the activity through pause, stop and destroy, which stops the camera before
            // the scanner threads wind down.
            controller.pause().stop().destroy();
            // the scanner's and the price lookup's background loops end after 1 and 2 s idle
            Thread.sleep(2200);
            idle();
        }
        // Clears the queue, the shadow cameras and the database again, so a test that added a
        // front camera leaves none behind.
        dropFrames();
        ShadowCamera.clearCameraInfo();
        FreshDatabase.reset();
    }

    /** Opens the capture screen on list 1 and lets the host create the camera surface. */
    private void open(boolean startCapturing) {
        // The extras choose list 1, category 1, no auto-want and an empty edition filter.
        // startCapturing picks between live scanning and the paused, one-shot mode.
        Intent intent = new Intent(context, ActivityCapture.class);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_LISTID", 1);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_STARTCAPTURING", startCapturing);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_CATEGORY", 1);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_AUTOWANT", false);
        intent.putExtra("quarobex.delverlens.ACTIVITYCAPTURE_FILTER", "");
        // setup() takes the activity through create, start and resume. The idle() that follows
        // runs what those steps posted.
        controller = Robolectric.buildActivity(ActivityCapture.class, intent).setup();
        activity = controller.get();
        capture = activity.fragmentCapture;
        idle();
        SurfaceView surface = activity.findViewById(R.id.captureCameraSurface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls each registered holder callback by hand, with a 480x640 size, so the fragment
        // opens its camera. The assert below fails if it did not.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 640);
        }
        idle();
        assertNotNull("camera opened", capture.camera);
        // In live mode detection waits for focus, so the autofocus report is sent right away.
        if (startCapturing) {
            focus();
        }
    }

    /**
     * Toggles the pause button, then reports focus, so detection can go on after a pause or a
     * filter change.
     */
    private void resume() {
        click(R.id.capturePauseButton);
        focus();
    }

    /** The camera reports focus (the host's camera supports autofocus). */
    private void focus() {
        // Calls the fragment's pending autofocus callback with success and drains the looper so
        // its reaction runs.
        shadowOf(capture.camera).invokeAutoFocusCallback(true, capture.camera);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds preview frames of one colour and waits until the detection task has handed on. */
    private void frames(int n, int r, int g, int b) throws InterruptedException {
        // One frame buffer is reused for every callback. Each frame then gets 25 rounds of 20 ms
        // sleep plus a looper drain, about half a second, before the next.
        byte[] nv21 = nv21(640, 480, r, g, b);
        for (int i = 0; i < n; i++) {
            shadowOf(capture.camera).invokePreviewCallback(nv21);
            for (int k = 0; k < 25; k++) {
                Thread.sleep(20);
                idle();
            }
        }
    }

    /** Feeds preview frames of one colour until done holds (or about ten seconds passed). */
    private void feedUntil(java.util.function.BooleanSupplier done, int r, int g, int b) throws InterruptedException {
        // Stops as soon as done holds. Otherwise it gives up after 100 frames of 5 x 20 ms each;
        // callers assert afterwards, so a timeout shows as a failed assert.
        byte[] nv21 = nv21(640, 480, r, g, b);
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(capture.camera).invokePreviewCallback(nv21);
            for (int k = 0; k < 5; k++) {
                Thread.sleep(20);
                idle();
            }
        }
    }

    /** A w x h NV21 frame of one RGB colour (BT.601, the range OpenCV's YUV420sp2RGB reads). */
    static byte[] nv21(int w, int h, int r, int g, int b) {
        // Pure red (255, 0, 0) gives y = round(16 + 65.481) = 81, u = round(128 - 37.797) = 90 and
        // v = 128 + 112 = 240. Grey 128 gives y = 126 and u = v = 128.
        int y = Math.round(16 + (65.481f * r + 128.553f * g + 24.966f * b) / 255);
        int u = Math.round(128 + (-37.797f * r - 74.203f * g + 112f * b) / 255);
        int v = Math.round(128 + (112f * r - 93.786f * g - 18.214f * b) / 255);
        // NV21 layout: w*h luma bytes, then one V,U pair per 2x2 block. For 640x480 that is 307200
        // + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // Values above 127 wrap to negative bytes; the bit pattern is what the decoder reads.
        java.util.Arrays.fill(frame, 0, w * h, (byte) y);
        for (int i = w * h; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query gives no row.
     */
    private String value(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Live mode with spoken results on: grey frames save nothing, then red frames save card 12
     * once. The strip, the list panel, the vibrator and text-to-speech all reflect it.
     */
    @Test
    public void liveScanSavesARecognisedCardIntoTheListAndNothingForGrey() throws Exception {
        PreferenceHelper.getPreferences(context).edit().putBoolean(context.getString(R.string.prefScanSpeak), true).commit();
        open(true);
        // Two grey frames, about a second of analysis, must leave the table empty before the red
        // feed begins.
        frames(2, 128, 128, 128);
        assertEquals("0", value("SELECT count(*) FROM cards"));

        // card 12 (Skyforge Compass) is pure red in the model
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
        // One row: card 12, list 1, quantity 1.
        assertEquals("12|1|1", value("SELECT card || '|' || list || '|' || quantity FROM cards"));
        // The frame's crop is stored with the row; more than 1000 bytes means an image was
        // actually written.
        assertEquals("1", value("SELECT length(image) > 1000 FROM cards"));
        View strip = activity.findViewById(R.id.captureLastCardLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.captureLastCardName)).getText().toString().contains("Skyforge Compass"));
        // the list panel shows the new row; the phone vibrated and spoke the card
        assertEquals(java.util.Collections.singletonList(Integer.valueOf(value("SELECT _id FROM cards"))),
                activity.listPanel.getSelectedCardIds());
        // The shadow vibrator reports the length of the last vibration, which the test expects to
        // be 100 ms.
        assertEquals(100, shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("Skyforge Compass", shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getSpokenTextList().get(0));
    }

    /**
     * Clicks the view and drains the looper so click handlers and the dialogs or posts they create
     * have run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The resource id the ImageView's drawable was created from; only used to see the pause
     * button's icon change.
     */
    private int icon(int id) {
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The top status line, whose text the one-shot tests poll for a found-cards count.
     */
    private String status() {
        return ((TextView) activity.findViewById(R.id.captureStatusTop)).getText().toString();
    }

    /**
     * Starts paused. Each of the four detection-window buttons is clicked, and one manual shot per
     * mode must save card 12.
     */
    @Test
    public void oneShotScanInEachDetectionWindowMode() throws Exception {
        open(false);
        // paused: frames are not analysed
        frames(2, 255, 0, 0);
        assertEquals("0", value("SELECT count(*) FROM cards"));
        // Clicking a mode stores a tilt preference. The first three store 0, 1 and 2 through the
        // post-increment, and the free mode stores -1 without touching tilt. The -5 default tells
        // an unwritten preference apart.
        int[] modes = {R.id.captureDetectionFlatButton, R.id.captureDetectionTiltSmallButton,
                R.id.captureDetectionTiltLargeButton, R.id.captureDetectionFreeButton};
        int tilt = 0;
        for (int mode : modes) {
            click(mode);
            assertEquals(mode == R.id.captureDetectionFreeButton ? -1 : tilt++, PreferenceHelper.getPreferences(context)
                    .getInt(context.getString(R.string.prefManualDetectionTilt), -5));
            // the camera streams frames; the first one analysed ends the shot
            click(R.id.captureManualDetect);
            feedUntil(() -> status().startsWith("1 cards found"), 255, 0, 0);
            assertTrue(status(), status().startsWith("1 cards found"));
        }
        // Four shots give four separate rows of card 12, one per mode.
        assertEquals("4", value("SELECT count(*) FROM cards WHERE card = 12"));
        // one shot on a grey frame finds nothing
        click(R.id.captureManualDetect);
        feedUntil(() -> status().startsWith("0 cards found"), 128, 128, 128);
        assertTrue(status(), status().startsWith("0 cards found"));
    }

    /**
     * Adds a front camera with id 1, so the camera button has a second camera to switch to.
     */
    @Test
    public void pauseTorchAndCameraSwitch() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        open(true);
        // The pause button's icon resource changes on the click, and pausing stores the manual
        // preference as true.
        assertEquals(2131231802, icon(R.id.capturePauseButton));
        click(R.id.capturePauseButton);
        assertEquals(2131231816, icon(R.id.capturePauseButton));
        assertTrue(PreferenceHelper.getPreferences(context).getBoolean(context.getString(R.string.prefManual), false));
        // While paused, red frames are not analysed; after resume() the same colour is saved once.
        frames(2, 255, 0, 0);
        assertEquals("0", value("SELECT count(*) FROM cards"));
        resume();
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
        assertEquals("1", value("SELECT count(*) FROM cards"));

        // The flash button toggles the camera parameters between torch and off.
        click(R.id.captureFlashButton);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, capture.camera.getParameters().getFlashMode());
        click(R.id.captureFlashButton);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, capture.camera.getParameters().getFlashMode());

        // The camera button switches to camera 1 and back to camera 0, as the shadow's last opened
        // id shows.
        click(R.id.captureCameraButton);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.captureCameraButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Types an edition's full name into the filter, looked up by its abbreviation. With that
     * filter the red card is not taken; clearing the filter lets it through.
     */
    @Test
    public void editionFilterLimitsTheRecogniser() throws Exception {
        open(true);
        ((TextView) activity.findViewById(R.id.captureFilterEdition)).setText(value("SELECT name FROM data_editions WHERE tl_abb = 'TDR'"));
        idle();
        resume();
        frames(2, 255, 0, 0);
        // card 12 is in CSA, so nothing is taken
        assertEquals("0", value("SELECT count(*) FROM cards"));
        ((TextView) activity.findViewById(R.id.captureFilterEdition)).setText("");
        idle();
        resume();
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
        assertEquals("1", value("SELECT count(*) FROM cards"));
    }

    /**
     * After one scan, tapping the quantity adds a copy (1 to 2). The first undo removes one copy
     * (2 to 1) and the second deletes the row.
     */
    @Test
    public void stripUndoTakesOneCopyOffThenTheRow() throws Exception {
        open(true);
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
        click(R.id.captureLastCardQuantity);
        assertEquals("2", value("SELECT quantity FROM cards"));
        click(R.id.captureLastCardUndo);
        assertEquals("1", value("SELECT quantity FROM cards"));
        assertEquals("1x", ((TextView) activity.findViewById(R.id.captureLastCardQuantity)).getText().toString());
        click(R.id.captureLastCardUndo);
        assertEquals("0", value("SELECT count(*) FROM cards"));
    }

    /**
     * With the initial-hint preference on, the hint is shown. A tap hides it, the help button
     * shows it again, and the preference ends up false. The video button starts an ACTION_VIEW
     * intent for an https address.
     */
    @Test
    public void hintsAndTheVideoLink() {
        PreferenceHelper.getPreferences(context).edit().putBoolean(context.getString(R.string.prefInitialHint), true).commit();
        open(false);
        View hint = activity.findViewById(R.id.captureInitialHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        click(R.id.captureManualHelpButton);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(!PreferenceHelper.getPreferences(context).getBoolean(context.getString(R.string.prefInitialHint), true));

        click(R.id.captureVideoTutorial);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("https://www.youtube.com/"));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * With separate clear and focus on, a clear button is shown and stops speech. A tap on the
     * surface hides the strip and sets the status to focusing, and a focus report switches it to
     * detecting.
     */
    @Test
    public void tapClearsTheStripAndFocusesAndTheClearButtonClears() throws Exception {
        PreferenceHelper.getPreferences(context).edit().putBoolean(context.getString(R.string.prefSeparateClearAndFocus), true).commit();
        open(true);
        assertEquals(View.VISIBLE, view(R.id.captureClearButton).getVisibility());
        assertEquals(context.getString(R.string.captureTapToFocus), ((TextView) view(R.id.captureStatusBottom)).getText().toString());
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
        click(R.id.captureClearButton);
        assertTrue(shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());

        click(R.id.captureCameraSurface);
        assertEquals(View.INVISIBLE, view(R.id.captureLastCardLayout).getVisibility());
        assertEquals(context.getString(R.string.captureFocusing), status());
        focus();
        assertEquals(context.getString(R.string.captureDetecting), status());
    }

    /**
     * Scans card 8, then pauses so no further frame adds rows while the strip is edited.
     */
    @Test
    public void stripChangesLanguageConditionFoilAndEdition() throws Exception {
        open(true);
        // card 8 (Searing Bolt, CSA) in the model's colour
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 85, 0, 255);
        click(R.id.capturePauseButton);
        // Language entry 1 and condition entry 2 are stored as German and Good; the foil tap sets
        // foil to 1 and the name gains a Foil prefix.
        click(R.id.captureLastCardLanguage);
        pick(1);
        click(R.id.captureLastCardCondition);
        pick(2);
        click(R.id.captureLastCardFoil);
        assertEquals("German|Good|1", value("SELECT language || '|' || condition || '|' || foil FROM cards"));
        assertTrue(((TextView) view(R.id.captureLastCardName)).getText().toString().contains("Foil Searing Bolt"));

        click(R.id.captureLastCardEdition);
        // Finds the printing whose public cardId field is 20, by reflection over the dialog's
        // items. Picking it changes the row's card to 20 and puts #22 into the name.
        ListView printings = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < printings.getAdapter().getCount(); i++) {
            if (printings.getAdapter().getItem(i).getClass().getField("cardId").getInt(printings.getAdapter().getItem(i)) == 20) {
                pick(i);
            }
        }
        assertEquals("20", value("SELECT card FROM cards"));
        assertTrue(((TextView) view(R.id.captureLastCardName)).getText().toString().contains("#22"));
    }

    /**
     * Runs on a small phone configuration, so the collapsing panel must leave the strip and the
     * scan button visible. A tap on the surface, or back, re-expands a collapsed panel instead of
     * leaving the screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void stripAndScanShowUnderTheOpenPanelAndTapOrBackReopenItCollapsed() {
        open(false);
        assertTrue(view(R.id.captureLastCardLayout).getGlobalVisibleRect(new Rect()));
        assertTrue(view(R.id.captureManualDetect).getGlobalVisibleRect(new Rect()));
        AppBarLayout panel = (AppBarLayout) view(R.id.captureAppBarLayout);
        // Collapses the panel without animation; a fully collapsed panel sits at minus its total
        // scroll range.
        panel.setExpanded(false, false);
        idle();
        assertEquals(-panel.getTotalScrollRange(), panel.getTop());
        click(R.id.captureCameraSurface);
        // The re-expansion is given a second of looper time to finish; top 0 means fully open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, panel.getTop());

        panel.setExpanded(false, false);
        idle();
        // The back press is used only to expand the panel, so the activity must not be finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, panel.getTop());
        assertTrue(!activity.isFinishing());
    }

    /**
     * Clicks entry i of the latest dialog, which may be a platform or an AppCompat AlertDialog.
     * The item view is built fresh from the adapter and the id passed is i.
     */
    private static void pick(int i) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /**
     * Three frames of card 28's colour save nothing while the promo filter is on. After the switch
     * is tapped and focus reported, the same colour saves card 28.
     */
    @Test
    public void promoFilterLeavesOutPromoPrintingsUntilSwitchedOff() throws Exception {
        open(true);
        // card 28 (a promo Radiant Archon) in the model's colour; no other card is near it
        frames(3, 85, 255, 85);
        assertEquals("0", value("SELECT count(*) FROM cards"));
        click(R.id.captureFilterPromoSwitch);
        focus();
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 85, 255, 85);
        assertEquals("28", value("SELECT card FROM cards"));
    }

    /**
     * With the system setting firebase.test.lab at "true", grey camera frames still give card 12,
     * from the bundled image.
     */
    @Test
    public void testLabFramesAreTheBundledTestImage() throws Exception {
        android.provider.Settings.System.putString(context.getContentResolver(), "firebase.test.lab", "true");
        open(true);
        // the camera sees grey, the scanner the bundled image of card 12
        feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 128, 128, 128);
        assertEquals("12", value("SELECT card FROM cards"));
    }

    /**
     * Runs a local HTTP server on a free port that records each request's query string. It checks
     * that without a subscription the scan shows a toast and exactly one request arrives with both
     * placeholders filled in.
     */
    @Test
    public void postApiBehindTheSubscriptionGatePostsARandomCard() throws Exception {
        // Filled by the server's handler thread and read by the test thread, hence a thread-safe
        // list.
        List<String> posted = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The URL template carries the $id and $name placeholders the app fills in before the
            // request.
            PreferenceHelper.getPreferences(context).edit()
                    .putBoolean(context.getString(R.string.prefPostAPIEnable), true)
                    .putString(context.getString(R.string.prefPostAPIURL),
                            "http://127.0.0.1:" + server.getAddress().getPort() + "/card?id=$id&name=$name")
                    .commit();
            open(true);
            feedUntil(() -> "1".equals(value("SELECT count(*) FROM cards")), 255, 0, 0);
            // no subscription: the scanned card is not posted, a random card is
            assertEquals("Subscription not found.", ShadowToast.getTextOfLatestToast());
            // Waits up to 400 x 50 ms, twenty seconds, for the background request to arrive.
            for (int i = 0; i < 400 && posted.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(1, posted.size());
            assertTrue(posted.get(0), posted.get(0).startsWith("id=") && !posted.get(0).contains("$name"));
        } finally {
            // Stops the server in finally, so a failed assert does not leave its port and thread
            // behind.
            server.stop(0);
        }
    }
}
