/*
 * Turns camera preview frames into saved card rows and a live overlay of card labels.
 * onPreviewFrame copies each NV21 frame into frameBuffer, offers it to a one-slot queue and starts
 * a DetectionTask if none is running. The task's background loop takes frames, converts them to
 * RGB and runs the native detector on the whole frame or on a guide region (cropped, or warped
 * through a homography). It then matches each detection against trackedCards and publishes a
 * FrameResult. On the UI thread, onProgressUpdate saves cards that reached minHits, drops expired
 * ones, draws labels and notifies the listener. frameLock guards trackedCards, detectionTask, the
 * tilt and crop state, and overlay drawing across both threads.
 */
package quarobex.delverlens.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import app.database.DatabaseHelper;

import app.prices.PriceManager;

import quarobex.delverlens.R;

import quarobex.delverlens.preferences.PreferenceHelper;

import quarobex.delverlens.util.LensUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The scanner is driven by the deprecated android.hardware.Camera preview callback, which is why
 * deprecation warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
class CardScanner implements Camera.PreviewCallback {

    /**
     * True only while the background loop is obtaining the detector and resetting the lookup
     * caches on its first frame.
     */
    public boolean loadingDetector = false;
    /**
     * Set by pause(); while true, onPreviewFrame ignores frames without returning their buffers to
     * the listener.
     */
    public boolean paused = false;
    public boolean stopped;
    /**
     * Passed unchanged to both detect and detectManual on every processed frame.
     */
    public long detectFlags;
    /**
     * When set, drawCard appends a score to each label and, in automatic mode, outlines the card's
     * bounding polygon.
     */
    public boolean showDebug;

    protected final Activity activity;

    /**
     * Callbacks from both threads: onDetectorLoading and onFrameStart come from the background
     * loop, while clearOverlay, onCardsSaved and recordFrameTime come from onProgressUpdate on the
     * UI thread. returnBuffer comes from onPreviewFrame.
     */
    public abstract static class ScannerListener {
        public abstract void onDetectorLoading();

        public abstract void recordFrameTime(long frameTime);

        public abstract void onFrameStart();

        public abstract void clearOverlay();

        /**
         * Receives savedIds, the row ids returned by the inserts of one update; the same list
         * object is cleared at the start of the next update.
         */
        public abstract void onCardsSaved(List<Integer> ids);

        /**
         * Called with the preview byte array once its contents have been copied into frameBuffer
         * or the frame has been skipped because detection is busy.
         */
        public abstract void returnBuffer(byte[] buffer);
    }

    static {
        // The OpenCV Java bindings need their native library before any Mat is created, so it is
        // loaded when the class is initialised.
        System.loadLibrary("opencv_java3");
    }

    /**
     * Card id to (name id, collector number), filled from the database the first time a card id is
     * detected. Being static, it is shared by all scanner instances and replaced by initCaches
     * whenever a task loads the detector.
     */
    protected static Map<Integer, Pair<Integer, Integer>> cardInfoById;
    /**
     * Name id to card name, filled alongside cardInfoById and read when a tracked card takes a new
     * identity.
     */
    protected static Map<Integer, String> cardNameById;
    /**
     * Static, so every scanner instance shares it. It serialises access to trackedCards,
     * detectionTask, tiltMode, cropRect and homography, and it covers the overlay canvas.
     */
    protected static final Lock frameLock = new ReentrantLock();
    /**
     * Capacity one: offer fails while a frame is still waiting, so at most one frame is ever
     * pending. The queue is static, which is why the constructor clears it.
     */
    private static final BlockingQueue<Mat> frameQueue = new ArrayBlockingQueue<>(1);

    protected final ScannerListener listener;

    /**
     * Written into the "list" column of every row that saveCard inserts.
     */
    protected final int listId;

    /**
     * Stored with each saved card; it stays null until setCondition is called.
     */
    protected String condition;
    protected String language;

    protected final byte[] buffer;
    /**
     * Single-channel buffer sized for an NV21 frame: 1.5 times the shorter side in rows, the
     * longer side in columns. For a 640x480 preview that is 720x640, which is 460800 bytes.
     */
    protected Mat frameBuffer = null;
    /**
     * Despite the name, this receives the three-channel RGB conversion of each frame. Its size
     * also sets the distance thresholds for matching and the crop geometry.
     */
    protected Mat grayFrame = null;

    /**
     * Read by the background loop for card lookups and written by saveCard on the UI thread.
     */
    protected final SQLiteDatabase database;
    protected final SurfaceHolder holder;
    /**
     * Handed to the detector once, when the detector is first loaded, and only if it is non-null.
     */
    protected int[] filter;

    /**
     * Null until the first DetectionTask run loads it; later tasks of the same scanner reuse it.
     */
    protected NativeDetector detector;

    /**
     * The null check before start() exists because MediaPlayer.create returns null when it cannot
     * create the player.
     */
    protected final MediaPlayer player;
    protected final Vibrator vibrator;

    protected List<Integer> savedIds;

    protected boolean soundOnFind;
    protected boolean vibrateOnFind;
    /**
     * Number of hits after which a tracked card counts as confirmed and gets saved;
     * loadConsistency keeps it at least 1.
     */
    protected int minHits;
    /**
     * A tracked card that has not been updated for longer than this is removed in
     * onProgressUpdate; it also sets the fade speed of labels.
     */
    protected int cardLifespanMs;

    /**
     * Starts true so the first frame clears the overlay and draws the guide; requestRedraw sets it
     * again.
     */
    protected boolean needsClear;
    public boolean foil;
    /**
     * Expected to be 0, 90, 180 or 270. Other values leave points unscaled in mapToCanvas and give
     * zero insets in computeCropRect.
     */
    protected final int rotation;
    protected final boolean mirrored;

    /**
     * These fields are scratch objects reused for every label in drawCard. occupiedRects collects
     * the labels already placed in the current update so that later labels avoid them.
     */
    protected final android.graphics.Rect textBounds;
    protected final RectF textRect;
    protected final List<RectF> occupiedRects;
    protected final Paint textPaint;
    protected final Paint bgPaint;
    protected int tab;

    /**
     * May be null at construction, in which case onPreviewFrame reads it from the camera
     * parameters on the first frame.
     */
    protected Camera.Size previewSize;
    protected RectF scratchRect;

    // Stuff that changes after min hits etc
    protected final List<NativeCard> trackedCards;
    /**
     * Indices of trackedCards already claimed by a detection in the current frame, so one tracked
     * card is not updated twice per frame; cleared after each frame.
     */
    protected final Set<Integer> matchedIndices;

    /**
     * Used as the paint for the guide bitmap, so its alpha of 172 makes the guide
     * semi-transparent.
     */
    protected final Paint boxPaint;
    /**
     * A size of 0x0 means no card image is stored; see loadPreferences and saveCard.
     */
    protected Size storageImageSize;
    protected int textPadding;
    protected int textSize;
    protected int canvasHeight;
    protected int canvasWidth;
    /**
     * The loop currently consuming frames. onPreviewFrame replaces it when it is missing, not
     * running or cancelled, and an older loop exits when it sees it has been replaced.
     */
    protected DetectionTask detectionTask;

    /**
     * Static flag, true while a background loop is converting or detecting a frame; onPreviewFrame
     * skips frames while it is set.
     */
    private static boolean busy = false;
    /**
     * -1 runs automatic detection on the full frame with no guide; 0 crops the flat guide area; 1
     * and 2 warp a tilted guide area through homography. Read from preferences, changed by
     * setTiltMode.
     */
    protected int tiltMode;
    /**
     * Computed only for tilt modes above 0, together with cropRect.
     */
    protected Mat homography = null;
    /**
     * Computed lazily by computeCropRect in frame pixel coordinates and reset to null by
     * setTiltMode so the next frame recomputes it.
     */
    protected Rect cropRect;
    /**
     * Output size of the warp; for rotations 90 and 270 these are swapped relative to cropRect so
     * the warped card comes out upright.
     */
    int warpWidth;
    int warpHeight;
    /**
     * Created at the size of the first stored image and reused for every later JPEG encoding.
     */
    protected Bitmap previewBitmap;


    /**
     * Everything the frame path needs is prepared here: preferences, the frame Mat when the
     * preview size is already known, tracking collections and paints. The tilt mode comes from
     * preferences, defaulting to -1, which is automatic detection.
     */
    CardScanner(Activity activity, int listId, int[] filter, SurfaceView preview, Camera.Size previewSize,
                int rotation, boolean mirrored, ScannerListener listener, boolean showDebug,
                long detectFlags, byte[] buffer) {

        this.buffer = buffer;
        needsClear = true;
        this.listener = listener;
        this.listId = listId;
        this.filter = filter;
        this.detectFlags = detectFlags;
        this.showDebug = showDebug;
        this.stopped = false;

        // The queue is static, so a frame left behind by an earlier scanner instance would
        // otherwise be processed by this one.
        frameQueue.clear();

        this.holder = preview.getHolder();
        // A transparent surface lets the camera preview underneath show through the overlay.
        holder.setFormat(PixelFormat.TRANSPARENT);


        this.activity = activity;
        // The same writable database serves the detection thread's lookups and saveCard's inserts.
        this.database = DatabaseHelper.getInstance(activity).getWritableDatabase();

        player = MediaPlayer.create(activity, R.raw.point);
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // Tmp variables
        savedIds = new ArrayList<>();


        loadPreferences();

        // Without a preview size the frame buffer is allocated on the first frame instead, from
        // the camera parameters.
        if (previewSize != null) {

            if (previewSize.height < previewSize.width) {
                frameBuffer = new Mat(previewSize.height + previewSize.height / 2, previewSize.width, CvType.CV_8UC1);
            } else {
                frameBuffer = new Mat(previewSize.width + previewSize.width / 2, previewSize.height, CvType.CV_8UC1);
            }
        }
        grayFrame = new Mat();

        // Card tracking
        matchedIndices = new HashSet<>();
        trackedCards = new ArrayList<>();


        // Text stuff
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.previewSize = previewSize;
        this.scratchRect = new RectF();
        this.textBounds = new android.graphics.Rect();
        this.textRect = new RectF();
        this.occupiedRects = new LinkedList<>();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("normal", Typeface.BOLD));

        bgPaint = new Paint();
        boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);

        // The default of -1 means automatic full-frame detection, in which drawGuide draws
        // nothing.
        tiltMode = PreferenceHelper.getPreferences(activity).getInt(activity.getString(R.string.prefManualDetectionTilt), -1);

        boxPaint.setColor(Color.argb(172, 255, 255, 255));

    }

    /**
     * Only sets a flag; the next preview frame does the clearing, and it also discards every
     * tracked card.
     */
    public void requestRedraw() {
        needsClear = true;
    }

    /**
     * Cancellation is cooperative: the loop stops at its next isCancelled check, and from then on
     * frames are ignored.
     */
    public void pause() {
        cancelDetection();
        paused = true;
    }

    /**
     * The guide is centred on the canvas: 60% of the height in portrait, 80% in landscape. The
     * width is fixed from that height before the tilt modes shorten it vertically. For a 1080x1920
     * canvas in tilt mode 1 the box is about 808 by 922 with its top-left near (136, 499).
     */
    protected void drawGuide(Canvas canvas) {
        if (tiltMode < 0) return;
        int width, height;
        // This method also records the canvas size, and mapToCanvas relies on that size.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        width = canvasWidth;
        height = canvasHeight;
        double roiHeight;

        if (height > width)
            roiHeight = height * 0.6;
        else
            roiHeight = height * 0.8;

        double roiWidth = roiHeight * 0.701123595505618;

        switch (tiltMode) {

            case 1:
                roiHeight *= 0.8;
                break;
            case 2:
                roiHeight *= 0.6;
                break;
            default:
                break;
        }
        float left = (float) (width - roiWidth) / 2;
        float right = (float) (width + roiWidth) / 2;
        float top = (float) (height - roiHeight) / 2;
        float bottom = (float) (height + roiHeight) / 2;

        float lineWidth = (float) (height * 0.01);
        boxPaint.setStrokeWidth(lineWidth);

        // Only modes 0, 1 and 2 have a guide bitmap; it is decoded on every call.
        Bitmap bmp = null;
        switch (tiltMode) {
            case 0:
                bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.detwin_flat);
                break;
            case 1:
                bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.detwin_tilt_small);
                break;
            case 2:
                bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.detwin_tilt_large);
                break;
        }

        int dstWidth = (int) (right - left);
        int dstHeight = (int) (bottom - top);

        // The bitmap is stretched to exactly fill the computed guide box.
        bmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight, false);

        canvas.drawBitmap(bmp, left, top, boxPaint);

    }

    /**
     * Returns a converted copy, so card coordinates stay in preview pixels. Scaling uses the
     * canvas size stored by the last drawGuide or onProgressUpdate. Example, rotation 90, not
     * mirrored, 640x480 preview on a 1080x1440 canvas: (100, 200) swaps to (200, 100), scales by
     * 2.25 to (450, 225), and flips x to (630, 225).
     */
    protected Point mapToCanvas(Point p) {
        Point mapped = p.clone();

        // Without a preview size there is no scale, so the point is returned unchanged.
        if (previewSize == null)
            return mapped;

        switch (rotation) {
            case 0:
                mapped.x *= canvasWidth / (float) previewSize.width;
                mapped.y *= canvasHeight / (float) previewSize.height;

                if (mirrored)
                    mapped.x = canvasWidth - mapped.x;

                break;

            case 90:
                // For portrait rotations the frame's axes are swapped before scaling, so x scales
                // against the preview height and y against the width.
                mapped.x = p.y;
                mapped.y = p.x;

                mapped.x *= canvasWidth / (float) previewSize.height;
                mapped.y *= canvasHeight / (float) previewSize.width;

                if (mirrored) {
                    mapped.x = canvasWidth - mapped.x;
                    mapped.y = canvasHeight - mapped.y;
                } else {
                    mapped.x = canvasWidth - mapped.x;
                }

                break;

            case 180:
                mapped.x *= canvasWidth / (float) previewSize.width;
                mapped.y *= canvasHeight / (float) previewSize.height;

                if (mirrored) {
                    mapped.y = canvasHeight - mapped.y;
                } else {
                    mapped.x = canvasWidth - mapped.x;
                    mapped.y = canvasHeight - mapped.y;
                }
                break;
            case 270:
                mapped.x = p.y;
                mapped.y = p.x;

                mapped.x *= canvasWidth / (float) previewSize.height;
                mapped.y *= canvasHeight / (float) previewSize.width;

                if (!mirrored) {
                    mapped.y = canvasHeight - mapped.y;
                }
                break;
        }
        return mapped;
    }

    public void cancelDetection() {

        // cancel(false) does not interrupt the thread; the loop notices it at its next isCancelled
        // check. The catch-unlock-rethrow gives the same lock release as a finally block.
        frameLock.lock();

        try {
            if (detectionTask != null)
                detectionTask.cancel(false);

        } catch (Throwable e) {
            frameLock.unlock();
            throw e;
        }
        frameLock.unlock();

    }

    public void loadConsistency() {
        SharedPreferences sp = PreferenceHelper.getPreferences(activity);

        // Integer.valueOf throws NumberFormatException if the stored string is not an integer. The
        // floor of 1 keeps the hits == minHits check in onProgressUpdate reachable.
        minHits = Integer.valueOf(sp.getString(activity.getString(R.string.prefConsistency), "2"));
        minHits = Math.max(minHits, 1);
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setFoil(boolean foil) {
        this.foil = foil;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public void loadLifespan() {
        SharedPreferences sp = PreferenceHelper.getPreferences(activity);

        // The preference holds seconds as text, for example "1.5" gives 1500 ms. A value of 0 is
        // raised to 1 ms.
        float seconds = Float.parseFloat(sp.getString(activity.getString(R.string.prefLifespan), "1.0"));
        cardLifespanMs = (int) (seconds * 1000);

        cardLifespanMs = Math.max(cardLifespanMs, 1);
    }

    public void setTiltMode(int tiltMode) {
        // Held under frameLock so the background loop never reads a new tilt mode with the old
        // crop or homography.
        frameLock.lock();

        try {
            this.tiltMode = tiltMode;
            if (cropRect != null) {
                synchronized (cropRect) {
                    // Dropping the crop forces computeCropRect to rebuild the crop and homography
                    // for the new mode on the next frame.
                    cropRect = null;
                }
            }
            // Repaints at once so the new guide appears without waiting for a detection update.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                drawGuide(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable e) {
            frameLock.unlock();
            throw e;
        }
        frameLock.unlock();
    }

    /**
     * Unlike loadLifespan and loadConsistency this applies no lower bound; the values last until
     * loadPreferences runs again.
     */
    public void setTracking(int minHits, int lifespan) {
        this.minHits = minHits;
        this.cardLifespanMs = lifespan;
    }

    public void loadPreferences() {
        SharedPreferences sp = PreferenceHelper.getPreferences(activity);

        soundOnFind = sp.getBoolean(activity.getString(R.string.prefNotification), true);
        vibrateOnFind = sp.getBoolean(activity.getString(R.string.prefVibrate), true);

        loadLifespan();
        loadConsistency();

        // The resolution is stored as "WIDTHxHEIGHT", for example "312x445" gives 312 by 445. The
        // special don't-keep value gives 0x0, which makes saveCard skip the image.
        String imgRes = sp.getString(activity.getString(R.string.prefStorageImageRes), "312x445");
        storageImageSize = new Size();
        if (imgRes.equals(activity.getString(R.string.prefStorageImageResDontKeep))) {
            storageImageSize.width = 0;
            storageImageSize.height = 0;
        } else {
            String parts[] = imgRes.split("x");
            storageImageSize.width = Integer.valueOf(parts[0]);
            storageImageSize.height = Integer.valueOf(parts[1]);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // These early returns do not hand the buffer back through returnBuffer.
        if (data == null || paused) return;

        if (stopped) return;

        // Clear the overlay when a redraw was requested
        if (needsClear) {
            frameLock.lock();

            try {
                // Tracked cards are dropped along with the drawing, so every label starts over
                // after a redraw request.
                trackedCards.clear();

                Canvas canvas = holder.lockCanvas();

                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawGuide(canvas);
                    holder.unlockCanvasAndPost(canvas);
                }
            } catch (Throwable e) {
                frameLock.unlock();
                throw e;
            }
            frameLock.unlock();
            needsClear = false;
        }

        // Skipping rather than queueing keeps the camera from waiting on detection; the buffer is
        // handed back so the camera can fill it again.
        if (busy) {
            // Detection still running, skip this frame
            listener.returnBuffer(data);
            return;
        }

        // The camera can throw from getParameters; the error is logged, and the frame is abandoned
        // with a toast without returning the buffer.
        if (frameBuffer == null) {
            Camera.Parameters parameters = null;
            try {
                parameters = camera.getParameters();
            } catch (RuntimeException e) {
                Log.d("DelverLens", e.toString());
            }
            // Get camera preview size
            if (parameters == null) {
                Toast.makeText(activity, "Can't get camera preview size.", Toast.LENGTH_SHORT).show();
                return;
            }
            previewSize = parameters.getPreviewSize();

            // Same sizing rule as the constructor: 1.5 times the shorter side in rows, for the
            // NV21 luma plane plus its interleaved chroma.
            if (previewSize.height < previewSize.width) {
                frameBuffer = new Mat(previewSize.height + previewSize.height / 2, previewSize.width, CvType.CV_8UC1);
            } else {
                frameBuffer = new Mat(previewSize.width + previewSize.width / 2, previewSize.height, CvType.CV_8UC1);
            }

            if (frameBuffer.empty()) {
                Toast.makeText(activity, "Can't get images from camera.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The raw NV21 bytes are copied into the buffer from the first element on, so the array
        // must match the preview size the buffer was built for.
        frameBuffer.put(0, 0, data);

        // offer never blocks; if the loop has not yet taken the previous frame, this one is simply
        // not queued.
        frameQueue.offer(frameBuffer);

        // The background loop holds this monitor while it polls and converts, so this block waits
        // until the loop is done with the queue before checking the task.
        synchronized (frameQueue) {

            frameLock.lock();

            try {

                // A task that has not started or has finished counts as not running. Starting a
                // new one makes any older loop exit once it sees it is no longer detectionTask.
                if (detectionTask == null || detectionTask.getStatus() != AsyncTask.Status.RUNNING || detectionTask.isCancelled()) {

                    detectionTask = new DetectionTask();
                    // Runs on the shared executor from LensUtils rather than AsyncTask's default
                    // serial executor.
                    detectionTask.executeOnExecutor(LensUtils.executor);

                }
            } catch (Throwable e) {
                frameLock.unlock();
                throw e;
            }
            frameLock.unlock();
        }

        listener.returnBuffer(data);
    }

    protected void computeCropRect() {
        // Computed once per tilt mode and reused until setTiltMode clears it.
        if (cropRect != null) return;

        // Ratios of 1 leave the flat guide unshrunk; the tilt modes shrink the guide's width and
        // height by these factors.
        float widthRatio = 1;
        float heightRatio = 1;
        switch (tiltMode) {
            case 1:
                heightRatio = 0.8f;
                widthRatio = 0.86206895f;
                break;
            case 2:
                heightRatio = 0.6f;
                widthRatio = 0.7241379f;
                break;
            default:
                break;
        }

        // Insets of the tilted guide inside the warped image
        int insetX;
        int insetY;

        cropRect = new Rect();
        synchronized (cropRect) {
            // For rotations 0 and 180 the crop height comes from the frame height and the width
            // from a fixed ratio. For 90 and 270 the frame is sideways, so the roles swap.
            // Example, rotation 90 on a 640x480 frame: width 384, height 269, origin (128, 105),
            // warp 269 wide by 384 high.
            switch (rotation) {
                case 0:
                case 180:
                    cropRect.height = (int) (grayFrame.height() > grayFrame.width() * 1 ?
                            grayFrame.height() * 0.6 :
                            grayFrame.height() * 0.8);
                    cropRect.width = (int) (cropRect.height * 0.701123595505618);
                    cropRect.x = (grayFrame.width() - cropRect.width) / 2;
                    cropRect.y = (grayFrame.height() - cropRect.height) / 2;
                    warpWidth = cropRect.width;
                    warpHeight = cropRect.height;

                    // Insets centre the shrunken guide inside the crop. Example with rotation 90,
                    // tilt 1 and the crop above: insetY is 38 and insetX is 18.
                    insetX = (int) ((cropRect.width - cropRect.width * widthRatio) / 2f);
                    insetY = (int) ((cropRect.height - cropRect.height * heightRatio) / 2f);

                    break;
                case 90:
                case 270:

                    cropRect.width = (int) (grayFrame.width() > grayFrame.height() ?
                            grayFrame.width() * 0.6 :
                            grayFrame.width() * 0.8);
                    cropRect.height = (int) (cropRect.width * 0.701123595505618);
                    cropRect.x = (grayFrame.width() - cropRect.width) / 2;
                    cropRect.y = (grayFrame.height() - cropRect.height) / 2;

                    warpHeight = cropRect.width;
                    warpWidth = cropRect.height;

                    insetY = (int) ((cropRect.width - cropRect.width * heightRatio) / 2f);
                    insetX = (int) ((cropRect.height - cropRect.height * widthRatio) / 2f);

                    break;
                default:
                    insetX = 0;
                    insetY = 0;
                    break;
            }

            // Homography that maps the tilted guide area onto an upright warpWidth x warpHeight image
            if (tiltMode > 0) {
                // Destination corners of the upright warp image, clockwise from top-left; the
                // source quad below lists its corners in the same order.
                List<Point> roi = new ArrayList<>();
                roi.add(new Point(0, 0));
                roi.add(new Point(0 + warpWidth, 0));
                roi.add(new Point(0 + warpWidth, 0 + warpHeight));
                roi.add(new Point(0, 0 + warpHeight));
                MatOfPoint2f roi_mat = new MatOfPoint2f();
                roi_mat.fromList(roi);
                // For rotation 0 the source is a trapezoid: the top edge is inset on both sides,
                // the bottom edge spans the full width at height insetY plus the shrunken height.
                // Example on a 640x480 frame in tilt mode 2 the crop is 269x384 at (185, 48),
                // giving corners (222,124), (416,124), (454,354), (185,354).
                int upper_left_x_e = (int) (insetX + warpWidth * widthRatio);
                int upper_left_y_e = (int) (warpHeight * heightRatio + (float) insetY);
                int upper_right_x_e = (int) ((float) insetY + warpHeight * heightRatio);
                List<Point> lf = new ArrayList<>();

                // Each case rotates the same trapezoid into the frame's orientation so the narrow
                // edge keeps the same place relative to the display.
                switch (rotation) {
                    case 0:
                        lf.add(new Point(cropRect.x + insetX, cropRect.y + insetY));
                        lf.add(new Point(cropRect.x + upper_left_x_e, cropRect.y + insetY));
                        lf.add(new Point(cropRect.x + warpWidth, cropRect.y + upper_left_y_e));
                        lf.add(new Point(cropRect.x + 0, cropRect.y + upper_right_x_e));

                        break;
                    case 90:
                        lf.add(new Point(cropRect.x + insetY, cropRect.y + upper_left_x_e));
                        lf.add(new Point(cropRect.x + insetY, cropRect.y + insetX));
                        lf.add(new Point(cropRect.x + upper_left_y_e, cropRect.y + 0));
                        lf.add(new Point(cropRect.x + upper_left_y_e, cropRect.y + warpWidth));
                        break;
                    case 180:
                        lf.add(new Point(cropRect.x + upper_left_x_e, cropRect.y + upper_left_y_e));
                        lf.add(new Point(cropRect.x + insetX, cropRect.y + upper_left_y_e));
                        lf.add(new Point(cropRect.x + 0, cropRect.y + insetY));
                        lf.add(new Point(cropRect.x + warpWidth, cropRect.y + insetY));
                        break;
                    case 270:
                        lf.add(new Point(cropRect.x + upper_left_y_e, cropRect.y + insetX));
                        lf.add(new Point(cropRect.x + upper_left_y_e, cropRect.y + upper_left_x_e));
                        lf.add(new Point(cropRect.x + insetY, cropRect.y + warpWidth));
                        lf.add(new Point(cropRect.x + insetY, cropRect.y + 0));

                        break;
                }
                MatOfPoint2f lf_mat = new MatOfPoint2f();
                lf_mat.fromList(lf);
                // With four point pairs the perspective transform is fixed by the pairs, taking
                // the tilted guide area onto the upright warp rectangle.
                this.homography = Calib3d.findHomography(lf_mat, roi_mat);
            }
        }
    }


    /**
     * HashMap is kept over SparseArray, and the lint check is suppressed for that. Called only
     * when a task loads the detector, so lookups are re-read after each load.
     */
    @SuppressLint("UseSparseArrays")
    void initCaches() {
        cardInfoById = new HashMap<>();
        cardNameById = new HashMap<>();
    }

    /**
     * One per processed frame. timestamp drives tracking times, expiry and the reported frame
     * time; changed marks updates that saved at least one card.
     */
    static class FrameResult {
        public long timestamp;
        public boolean changed;
    }

    /**
     * The loop runs until no frame arrives within a second, the task is replaced or cancelled, or
     * the poll is interrupted. Each processed frame publishes one FrameResult.
     */
    class DetectionTask extends AsyncTask<Void, FrameResult, Void> {


        @Override
        protected Void doInBackground(Void... arg) {
            // Execution loop
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            // Runs once per task start, before any frame is processed.
            PriceManager.updatePrices(database, activity, true);


            while (true) {
                synchronized (frameQueue) {
                    try {
                        // Cleared while waiting so onPreviewFrame keeps handing frames over
                        // instead of skipping them.
                        busy = false;
                        // Waits at most one second; a null frame ends this task, and the next
                        // preview frame starts a fresh one.
                        Mat frame = frameQueue.poll(1, TimeUnit.SECONDS);

                        busy = true;

                        // A newer task has replaced this one, so this loop stops and only one loop
                        // consumes frames.
                        if (this != detectionTask) {
                            busy = false;
                            cancel(false);
                            return null;
                        }
                        if (frame == null) {
                            busy = false;
                            cancel(false);
                            return null;
                        }

                        // YUV420sp to RGB yields the preview's own size. Example: a 720x640 NV21
                        // buffer gives a 480x640 three-channel image.
                        Imgproc.cvtColor(frame, grayFrame, Imgproc.COLOR_YUV420sp2RGB, 3);

                        if (isCancelled()) {
                            busy = false;
                            return null;
                        }

                    } catch (InterruptedException e) {
                        busy = false;
                        cancel(false);
                        return null;
                    }
                }
                // Detect cards in the frame
                FrameResult result = new FrameResult();

                // The detector is loaded lazily here, off the UI thread, and the listener is told
                // first so it can show progress.
                if (detector == null) {

                    listener.onDetectorLoading();
                    loadingDetector = true;
                    detector = NativeDetector.getInstance(activity);

                    if (filter != null) {
                        detector.setFilter(filter);
                    }

                    initCaches();

                    loadingDetector = false;
                }

                listener.onFrameStart();

                if (isCancelled()) {
                    busy = false;
                    return null;
                }

                result.timestamp = System.currentTimeMillis();

                // When LensUtils.isFirebaseTestLab reports true, the camera frame is replaced with
                // a bundled drawable.
                if (LensUtils.isFirebaseTestLab(activity)) {
                    Utils.bitmapToMat(BitmapFactory.decodeResource(activity.getResources(), R.drawable.rec_test), grayFrame);
                }
                Mat result_mat = null;


                ArrayList<NativeCard> detected;

                // Mode, crop and homography are read together under frameLock, and the crop is
                // kept in a local. Mode 0 takes a sub-matrix view of grayFrame; the tilt modes
                // warp the guide area into a new upright image.
                int mode;
                Rect crop = null;
                frameLock.lock();
                try {
                    mode = tiltMode;
                    if (mode >= 0) {
                        computeCropRect();
                        crop = cropRect;
                        if (mode == 0)
                            result_mat = new Mat(grayFrame, crop);
                        else {
                            result_mat = new Mat();
                            Imgproc.warpPerspective(grayFrame, result_mat, homography, new Size(warpWidth, warpHeight));
                        }
                    }
                } finally {
                    frameLock.unlock();
                }

                // Detections from the cropped or warped image have their centroid moved to the
                // crop centre in frame coordinates, so labels sit on the guide. With the crop at
                // (185, 48) sized 269x384 the centroid becomes (319, 240).
                if (mode >= 0) {
                    detected = detector.detectManual(result_mat, detectFlags);
                    for (NativeCard card : detected) {
                        if (crop != null) {
                            card.centroid.x = crop.x + crop.width / 2;
                            card.centroid.y = crop.y + crop.height / 2;
                        }
                    }
                } else
                    detected = detector.detect(grayFrame, detectFlags);

                if (isCancelled()) {
                    busy = false;
                    return null;
                }

                // Matching runs under the lock because onProgressUpdate iterates and edits
                // trackedCards on the UI thread.
                frameLock.lock();
                try {
                    for (NativeCard detectedCard : detected) {

                        // The database is queried only the first time an id is seen; an id with no
                        // row is skipped and never tracked.
                        if (cardInfoById.containsKey(detectedCard.id) == false) {

                            String sql = "SELECT data_cards._id,data_names._id,data_names.name,data_cards.number" +
                                    " FROM data_cards JOIN data_names ON data_cards.name = data_names._id" +
                                    " WHERE data_cards._id = " + detectedCard.id;

                            Cursor cursor = database.rawQuery(sql, null);

                            if (cursor.getCount() == 0) {
                                cursor.close();
                                continue;
                            }

                            cursor.moveToFirst();

                            // Column 0 is data_cards._id, so the key equals the detected id read
                            // back below.
                            cardInfoById.put(cursor.getInt(0), new Pair<>(cursor.getInt(1), cursor.getInt(3)));
                            cardNameById.put(cursor.getInt(1), cursor.getString(2));
                            cursor.close();
                        }
                        Pair p = cardInfoById.get(detectedCard.id);
                        detectedCard.nameID = (int) p.first;
                        detectedCard.number = (int) p.second;
                        boolean matched = false;

                        // Each detection claims the first unclaimed tracked card that is close
                        // enough. Within 10% of the larger frame side it counts as the same spot.
                        // Beyond that, a card with the same name is accepted within 40% of the
                        // smaller side. On a 640x480 frame these are 64 and 192 pixels.
                        for (int i = 0; i < trackedCards.size(); ++i) {
                            if (matchedIndices.contains(i))
                                continue;

                            NativeCard trackedCard = trackedCards.get(i);
                            double delta = Math.sqrt(Math.pow(trackedCard.centroid.x - detectedCard.centroid.x, 2)
                                    + Math.pow(trackedCard.centroid.y - detectedCard.centroid.y, 2));

                            // Same spot with a different name: the tracked card takes the new
                            // identity. This branch does not add the index to matchedIndices,
                            // while the same-name branch does.
                            if (delta < Math.max(grayFrame.cols(), grayFrame.rows()) * 0.1) {
                                /* If close together but different name just replace
                                 * the old one, otherwise update it. */
                                if (detectedCard.nameID != trackedCard.nameID) {
                                    trackedCard.id = detectedCard.id;
                                    trackedCard.nameID = detectedCard.nameID;
                                    trackedCard.name = cardNameById.get(detectedCard.nameID);
                                    trackedCard.time = result.timestamp;
                                    trackedCard.response = detectedCard.response;
                                    trackedCard.image = detectedCard.image;

                                    // A response above 0.3 confirms the card at once. Otherwise an
                                    // unconfirmed count restarts at 1, while a confirmed count is
                                    // kept.
                                    if (trackedCard.response > 0.3f)
                                        trackedCard.hits = minHits;
                                    else if (trackedCard.hits < minHits)
                                        trackedCard.hits = 1;

                                    // Cleared so the new identity is saved once it is confirmed.
                                    trackedCard.storedAndDrawn = false;
                                } else {
                                    if (detectedCard.response > trackedCard.response) {
                                        trackedCard.image = detectedCard.image;
                                    }

                                    trackedCard.time = result.timestamp;
                                    trackedCard.centroid = detectedCard.centroid;
                                    trackedCard.bbox = detectedCard.bbox;
                                    trackedCard.response = detectedCard.response;

                                    // Weaker responses add one hit per frame up to minHits. With
                                    // minHits 3 a card is confirmed on its third consecutive
                                    // sighting.
                                    if (trackedCard.response > 0.3f) {
                                        trackedCard.hits = minHits;
                                    } else if (trackedCard.hits < minHits)
                                        trackedCard.hits++;

                                    matchedIndices.add(i);
                                }

                                matched = true;
                                break;

                                /* Same name further away: still the same card, update it. */
                            } else if (detectedCard.nameID == trackedCard.nameID && delta < Math.min(grayFrame.cols(), grayFrame.rows()) * 0.4) {
                                // Same name but farther away: the card has moved, so it is updated
                                // the same way as a close same-name match.
                                if (detectedCard.response > trackedCard.response) {
                                    trackedCard.image = detectedCard.image;
                                }
                                trackedCard.time = result.timestamp;
                                trackedCard.centroid = detectedCard.centroid;
                                trackedCard.bbox = detectedCard.bbox;
                                trackedCard.response = detectedCard.response;

                                if (trackedCard.response > 0.3f) {
                                    trackedCard.hits = minHits;
                                } else if (trackedCard.hits < minHits)
                                    trackedCard.hits++;

                                matchedIndices.add(i);
                                matched = true;
                                break;
                            }
                        }

                        // An unmatched detection becomes a new tracked card, and its index is
                        // claimed so later detections in this frame cannot match it.
                        if (matched == false) {
                            detectedCard.name = cardNameById.get(detectedCard.nameID);
                            detectedCard.time = result.timestamp;
                            if (detectedCard.response > 0.3f)
                                detectedCard.hits = minHits;
                            else
                                detectedCard.hits = 1;

                            matchedIndices.add(trackedCards.size());
                            trackedCards.add(detectedCard);
                        }
                    }
                } finally {
                    frameLock.unlock();
                }
                // Only this background loop touches matchedIndices, so it is cleared outside the
                // lock.
                matchedIndices.clear();

                if (isCancelled()) {
                    busy = false;
                    return null;
                }


                // Hands the result to onProgressUpdate on the UI thread; the loop then goes back
                // for the next frame.
                publishProgress(result);
            }
        }

        /**
         * Runs on the UI thread. In order it saves newly confirmed cards, redraws the overlay
         * while dropping expired cards, and then signals and reports the saves.
         */
        @Override
        protected void onProgressUpdate(FrameResult... results) {
            super.onProgressUpdate(results);

            for (FrameResult result : results) {

                listener.clearOverlay();

                if (isCancelled()) {
                    return;
                }

                // Label overlap is checked only against labels placed in this redraw.
                occupiedRects.clear();

                frameLock.lock();

                result.changed = false;

                savedIds.clear();


                // Cards whose hits equal minHits and are not yet stored are saved once, with the
                // result's timestamp as their creation time.
                for (NativeCard card : trackedCards) {
                    // A card is saved once, when hits reaches minHits and it has not been saved yet.
                    // It is marked here, so that it is not saved again when no canvas is drawn.
                    if ((card.hits == minHits) & !card.storedAndDrawn) {
                        saveCard(card, result.timestamp);
                        card.storedAndDrawn = true;
                        result.changed = true;
                    }
                }

                try {
                    // lockCanvas can return null, for example when the surface is not ready.
                    Canvas canvas = holder.lockCanvas();

                    // Without a canvas nothing is drawn, but expired cards are still dropped and
                    // saved cards still reported.
                    if (canvas != null) {
                        canvasWidth = canvas.getWidth();
                        canvasHeight = canvas.getHeight();


                        // Text is 5% of the smaller canvas side, padding 70% of that; a 1080x1920
                        // canvas gives 54 px text and 37 px padding.
                        textSize = Math.round(Math.min(canvasWidth, canvasHeight) * 0.05f);
                        textPadding = (int) (textSize * 0.7f);
                        textPaint.setTextSize(textSize);

                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        drawGuide(canvas);
                    }
                    Iterator<NativeCard> it = trackedCards.iterator();

                    while (it.hasNext()) {
                        NativeCard card = it.next();

                        // A card last updated at time t is removed by the first update whose
                        // timestamp is more than cardLifespanMs after t.
                        if (result.timestamp - card.time > cardLifespanMs) {
                            it.remove();
                            continue;
                        }

                        if (canvas != null)
                            drawCard(card, canvas, result.timestamp);
                    }

                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                } finally {
                    frameLock.unlock();
                }

                // Notify about saved cards
                if (result.changed) {
                    // Sound and vibration fire once per update, however many cards were saved in
                    // it.
                    if (soundOnFind) {
                        if (player != null)
                            player.start();
                    }
                    if (vibrateOnFind) {
                        if (vibrator.hasVibrator())
                            vibrator.vibrate(100);
                    }
                    listener.onCardsSaved(savedIds);
                }


                // Measures from the result timestamp, taken before detection, to the end of this
                // update: detection, matching and drawing.
                listener.recordFrameTime(System.currentTimeMillis() - result.timestamp);

            }
        }

        /**
         * Draws one label at the card's mapped centroid, moving it down past labels already
         * placed; the text and its colour show whether the card is confirmed yet.
         */
        protected void drawCard(NativeCard card, Canvas canvas, long now) {

            Point centroid = mapToCanvas(card.centroid);
            // Unconfirmed cards show the hold prompt instead of their name.
            String name = card.hits < minHits ? activity.getString(R.string.captureHold) : card.name;

            if (showDebug) {

                // The outline is drawn only in automatic mode; guide modes move just the centroid
                // into frame coordinates. The closing edge from point 3 to point 0 is drawn first,
                // so the polygon needs at least four points.
                if (tiltMode == -1) {
                    Paint boxPaint = new Paint();
                    boxPaint.setStrokeWidth(5f);
                    boxPaint.setColor(Color.argb(255, 245, 124, 0));
                    Point p1 = mapToCanvas(card.bbox.get(3));
                    Point p2 = mapToCanvas(card.bbox.get(0));

                    canvas.drawLine((float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, boxPaint);
                    for (int i = 1; i < card.bbox.size(); ++i) {
                        p1 = mapToCanvas(card.bbox.get(i - 1));
                        p2 = mapToCanvas(card.bbox.get(i));
                        canvas.drawLine((float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, boxPaint);
                    }
                }

                // Shows 1 minus the response to two decimals, so a response of 0.25 shows as 0.75.
                name = name + " - " + String.format(Locale.getDefault(), "%.2f", 1 - card.response);

            }


            // The label fades over the lifespan, capped at 3000 ms, and never drops below alpha
            // 100. With a 1000 ms lifespan, 500 ms after the last update alpha is 127; after 800
            // ms it is held at 100.
            int alpha = (int) (255.0f - (float) (now - card.time) / Math.min(cardLifespanMs, 3000) * 255.0f);

            alpha = Math.max(alpha, 100);

            double labelX = centroid.x;
            double labelY = centroid.y;


            // Each pass measures the text, builds a padded box around the label position and, if
            // the box overlaps an earlier label, moves down half the box height. Labels only
            // accumulate within one update, so the loop ends once it reaches free space.
            do {
                textPaint.getTextBounds(name, 0, name.length(), textBounds);

                // Left and top are set from the label centre; right and bottom are then shifted by
                // that origin plus twice the padding.
                textBounds.left = (int) (labelX - textBounds.width() * 0.5 - textPadding);
                textBounds.top = (int) (labelY - textBounds.height() * 0.5 - textPadding);

                textBounds.bottom += textBounds.top + textPadding * 2;
                textBounds.right += textBounds.left + textPadding * 2;

                bgPaint.setColor(Color.argb(alpha, 255, 255, 255));
                textRect.set(textBounds);

                boolean hit = false;
                for (Iterator<RectF> it = occupiedRects.iterator(); it.hasNext(); ) {
                    RectF rect = it.next();
                    if (RectF.intersects(rect, textRect)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    break;
                }
                labelY += textRect.height() * 0.5;
            } while (true);

            // The corner radius is 10% of the padding.
            canvas.drawRoundRect(textRect, textPadding * 0.1f, textPadding * 0.1f, bgPaint);

            if (card.hits < minHits) {
                textPaint.setColor(Color.argb(alpha, 245, 124, 0));
                canvas.drawText(name, (int) labelX, (int) labelY, textPaint);

            } else {
                if (!card.storedAndDrawn) {
                    textPaint.setColor(Color.argb(alpha, 2, 119, 189));
                    card.storedAndDrawn = true;

                    canvas.drawText(name, (int) labelX, (int) labelY, textPaint);
                } else {
                    textPaint.setColor(Color.argb(alpha, 2, 119, 189));
                    canvas.drawText(name, (int) labelX, (int) labelY, textPaint);
                }
            }

            // A copy is stored because textRect is reused for the next label.
            occupiedRects.add(new RectF(textRect));
        }

        /**
         * Inserts one row into "cards" with the current list, condition, language, tab and foil
         * settings and the given timestamp. The returned row id goes into savedIds for
         * onCardsSaved.
         */
        private void saveCard(NativeCard card, long now) {
            // Save card to the list
            int insertID;

            ContentValues values = new ContentValues();

            values.put("card", card.id);
            values.put("condition", condition);
            values.put("language", language);
            values.put("tab", tab);
            values.put("foil", foil);
            values.put("creation", now);
            values.put("list", listId);

            // A storage size of 0x0 skips the image, so the row is saved without one.
            if (storageImageSize.width > 0 & storageImageSize.height > 0) {
                // The card image is resized in place to the storage size before encoding.
                Imgproc.resize(card.image, card.image, storageImageSize);

                // The bitmap is created once at the first resized image's size and reused, so
                // later images must come out the same size.
                if(previewBitmap==null)
                    previewBitmap = Bitmap.createBitmap(card.image.cols(),
                        card.image.rows(), Bitmap.Config.ARGB_8888);

                Utils.matToBitmap(card.image, previewBitmap);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The image is stored as JPEG bytes at quality 90.
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                values.put("image", baos.toByteArray());
            }
            // SQLiteDatabase.insert returns -1 when the insert fails, and that value is still
            // added to savedIds.
            insertID = (int) database.insert("cards", null, values);

            savedIds.add(insertID);
        }
    }

}
