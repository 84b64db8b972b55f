/*
 * Gathers helpers for the app: clearing old cache files, turning text with braced symbol codes
 * into styled HTML with images, checking sign-in, resizing bitmaps through OpenCV to the stored
 * resolution, making an install id and an HTTP client, and a background price fetcher.
 * queueCardFetch puts card ids into the shared pendingIds queue and starts a PriceFetchTask on the
 * shared executor when none is running. The task drains that queue, builds a URL from each card's
 * database row and calls it. currentTask and pendingIds are shared state, guarded by the LensUtils
 * class lock. wrapSymbols produces the {..} groups that toHtmlWithSymbols later turns into images.
 */
package quarobex.delverlens.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import com.amplifyframework.core.Amplify;

import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

import okhttp3.CertificatePinner;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LensUtils {

    static {
        // Runs when the class is first used, so the OpenCV native code is loaded before any Mat is
        // built; if loading fails, class initialization fails and no method here can run.
        System.loadLibrary("opencv_java3");
    }

    /**
     * A cached pool with no upper bound, shared by the app and used here to run PriceFetchTask off
     * the main thread.
     */
    public static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Gives minute-precision local time in US-style digits, the format currentTimestamp returns.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Deletes the tree depth first, so a directory is only removed after all its children have
     * gone; returns whether this entry itself was deleted.
     */
    private static boolean deleteOldFiles(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            boolean success = true;
            for (int i = 0; i < children.length; i++) {
                // Every child is visited; one that is not deleted keeps this directory.
                success &= deleteOldFiles(new File(dir, children[i]));
            }
            if (!success) {
                return false;
            }
        }

        // Only entries modified more than 3 hours ago are deleted; anything younger returns false,
        // so its parent directory stays too.
        double ageHours = (System.currentTimeMillis() - dir.lastModified())/3600000.0;
        // ageHours is the age in milliseconds divided by 3,600,000, so a file last changed 2.5
        // hours ago gives 2.5 and is kept.
        if(ageHours>3) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Prunes the app cache directory; any exception while walking or deleting is swallowed, so
     * callers get no sign of failure.
     */
    public static void clearCache(Context mContext) {
        try {
            File dir = mContext.getCacheDir();
            if (dir!= null & dir.isDirectory()) {
                deleteOldFiles(dir);
            }
        } catch (Exception ignored) { }
    }
  
	/**
	 * Formats the current moment with the shared dateFormat, for example year-month-day then
	 * hours:minutes on a 24-hour clock.
	 */
	public static String currentTimestamp() {
        final Calendar c = Calendar.getInstance();
        return dateFormat.format(c.getTime());
    }

    /**
     * Turns each {code} into an inline image tag and each newline into a line break, then parses
     * the result as HTML; any other markup in text is interpreted too, so a stray brace alone also
     * becomes tag text.
     */
    public static Spanned toHtmlWithSymbols(final Activity activity, String text, final int size) {
        text = text.replace("{", "<img src=\"");
        text = text.replace("}", "\"/>");
        text = text.replace("\n", "<br>");

        Spanned result = Html.fromHtml(text, new Html.ImageGetter() {
            @SuppressWarnings("deprecation")
            public Drawable getDrawable(String source) {
                // Stays 0 when the source matches no case below, which makes the resource lookup
                // fail and leads to the text fallback.
                int r = 0;
                // Lowercasing lets {2/R} and {2/r} both map to symbol_2r; hybrid codes only match
                // in the order listed, so {u/w} has no case.
                switch (source.toLowerCase()) {
                    case "0": r = R.drawable.symbol_0; break;
                    case "1": r = R.drawable.symbol_1; break;
                    case "2": r = R.drawable.symbol_2; break;
                    case "3": r = R.drawable.symbol_3; break;
                    case "4": r = R.drawable.symbol_4; break;
                    case "5": r = R.drawable.symbol_5; break;
                    case "6": r = R.drawable.symbol_6; break;
                    case "7": r = R.drawable.symbol_7; break;
                    case "8": r = R.drawable.symbol_8; break;
                    case "9": r = R.drawable.symbol_9; break;
                    case "b": r = R.drawable.symbol_b; break;
                    case "c": r = R.drawable.symbol_c; break;
                    case "e": r = R.drawable.symbol_e; break;
                    case "g": r = R.drawable.symbol_g; break;
                    case "p": r = R.drawable.symbol_p; break;
                    case "r": r = R.drawable.symbol_r; break;
                    case "t": r = R.drawable.symbol_t; break;
                    case "u": r = R.drawable.symbol_u; break;
                    case "w": r = R.drawable.symbol_w; break;
                    case "x": r = R.drawable.symbol_x; break;
                    case "y": r = R.drawable.symbol_y; break;
                    case "z": r = R.drawable.symbol_z; break;
                    case "snow": r = R.drawable.symbol_snow; break;
                    case "untap": r = R.drawable.symbol_untap; break;
                    case "10": r = R.drawable.symbol_10; break;
                    case "11": r = R.drawable.symbol_11; break;
                    case "12": r = R.drawable.symbol_12; break;
                    case "13": r = R.drawable.symbol_13; break;
                    case "14": r = R.drawable.symbol_14; break;
                    case "15": r = R.drawable.symbol_15; break;
                    case "16": r = R.drawable.symbol_16; break;
                    case "17": r = R.drawable.symbol_17; break;
                    case "18": r = R.drawable.symbol_18; break;
                    case "19": r = R.drawable.symbol_19; break;
                    case "20": r = R.drawable.symbol_20; break;
                    case "2/r": r = R.drawable.symbol_2r; break;
                    case "2/u": r = R.drawable.symbol_2u; break;
                    case "2/b": r = R.drawable.symbol_2b; break;
                    case "2/g": r = R.drawable.symbol_2g; break;
                    case "2/w": r = R.drawable.symbol_2w; break;
                    case "w/p": r = R.drawable.symbol_wp; break;
                    case "u/p": r = R.drawable.symbol_up; break;
                    case "r/p": r = R.drawable.symbol_rp; break;
                    case "b/p": r = R.drawable.symbol_bp; break;
                    case "g/p": r = R.drawable.symbol_gp; break;
                    case "w/u": r = R.drawable.symbol_wu; break;
                    case "w/b": r = R.drawable.symbol_wb; break;
                    case "u/b": r = R.drawable.symbol_ub; break;
                    case "u/r": r = R.drawable.symbol_ur; break;
                    case "b/r": r = R.drawable.symbol_br; break;
                    case "b/g": r = R.drawable.symbol_bg; break;
                    case "r/g": r = R.drawable.symbol_rg; break;
                    case "r/w": r = R.drawable.symbol_rw; break;
                    case "g/w": r = R.drawable.symbol_gw; break;
                    case "g/u": r = R.drawable.symbol_gu; break;
                }

                Drawable drawable;
                try {
                    drawable = androidx.core.content.ContextCompat.getDrawable(activity, r);
                } catch(Resources.NotFoundException e) {
                    // Fallback image: the raw source text drawn at size 20 in the theme text
                    // colour on a transparent size-by-size square, baseline at half height.
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(androidx.core.content.ContextCompat.getColor(activity, R.color.textColor));
                    paint.setTextSize(20);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawText(source, 0, bitmap.getHeight() / 2, paint);
                    drawable = new BitmapDrawable(bitmap);
                }
                if(drawable != null) {
                    // Every symbol, found or drawn, is scaled to size by size pixels so it sits in
                    // line with the text.
                    drawable.setBounds(0, 0, size, size);
                }
                return drawable;
            }
        }, null);
        return result;
    }

    /**
     * With no stored login email the answer is false at once on the calling thread; otherwise it
     * comes later from the Amplify auth session.
     */
    public static void checkSignedIn(final Context context, final SignedInCallback callback) {
        SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(context);
        if(sharedPreferences.getString(context.getString(R.string.prefLoginEmail), "").isEmpty()) {
            callback.onResult(false);
        } else {
            // An auth error is reported as not signed in rather than passed on, so callbacks only
            // ever see true or false.
            Amplify.Auth.fetchAuthSession(
                    result -> callback.onResult(result.isSignedIn()),
                    error -> callback.onResult(false)
            );
        }
    }

    /**
     * True only when the system setting is exactly "true"; a missing setting returns null and
     * gives false.
     */
    public static boolean isFirebaseTestLab(Context context) {
        String testLabSetting = Settings.System.getString(context.getContentResolver(), "firebase.test.lab");
        return "true".equals(testLabSetting);
    }

    /**
     * Null becomes an empty string, so a null database column adds nothing to a URL; form encoding
     * turns "a b" into "a+b".
     */
    private static String urlEncode(String from) {
        if(from==null) {
            from = "";
        }
        String to = "";
        try {
            to = URLEncoder.encode(from, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return to;
    }

    // Wraps each symbol in braces; two-digit numbers and existing {...} groups are kept whole,
    // spaces and '|' are copied as they are.
    public static String wrapSymbols(String cost) {
        StringBuilder builder = new StringBuilder();
        int c = 0;
        // Trace for "10G": digits 1 and 0 give "{10}" and c moves past both, then "{G}"; "123"
        // gives "{12}{3}" and an empty cost gives "".
        while (c<cost.length()) {
            if (c < cost.length()-1 && Character.isDigit(cost.charAt(c)) && Character.isDigit(cost.charAt(c+1))) {
                builder.append("{").append(cost.charAt(c)).append(cost.charAt(c+1)).append("}");
                // Together with the c++ at the loop end this skips both digits of the pair.
                c += 1;
            } else {
                if (cost.charAt(c) == '{') {
                    // Copies up to and including the closing brace; an unclosed group copies the
                    // rest of the string.
                    while (c < cost.length()) {
                        builder.append(cost.charAt(c));
                        if (cost.charAt(c) == '}') {
                            break;
                        }
                        c++;
                    }
                } else if (Character.isSpaceChar(cost.charAt(c)) || cost.charAt(c) == '|') {
                    builder.append(cost.charAt(c));
                } else {
                    builder.append("{").append(cost.charAt(c)).append("}");
                }
            }
            c ++;
        }
        return builder.toString();
    }

    /**
     * A Glide transformation that trims a border from every edge of a loaded image; the requested
     * outWidth and outHeight are not used.
     */
    public static class CropBorderTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

        private static final byte[] ID_BYTES = "com.bumptech.glide.transformations.CropBorder".getBytes(StandardCharsets.UTF_8);

        @Override
        public Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // The border is 2% of the width, applied to height too: a 500 by 700 image loses
            // round(10.0)=10 pixels per side and becomes 480 by 680.
            int borderPixels = (int)Math.round(toTransform.getWidth() * 0.02);
            Bitmap cropped = Bitmap.createBitmap(toTransform, borderPixels, borderPixels, toTransform.getWidth() - 2 * borderPixels, toTransform.getHeight() - 2 * borderPixels);

            return cropped;
        }

        @Override
        public int hashCode() {
            // Together with equals, every instance counts as the same transformation, so Glide's
            // memory cache treats them as one.
            return 2135975294;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CropBorderTransformation;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds a fixed id into the disk cache key; it has to stay in step with equals and
            // hashCode or cached crops would be mixed up.
            messageDigest.update(ID_BYTES);
        }
    }

    /**
     * Converts the bitmap into a new Mat and hands it on, so the resize never touches the caller's
     * bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, Context context) {
        Mat mat = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, mat);

        return resizeMatToBitmap(mat, context);
    }

    /**
     * Resizes the given Mat in place to the stored image resolution and copies it into a new
     * ARGB_8888 bitmap of that size.
     */
    public static Bitmap resizeMatToBitmap(Mat result, Context context) {
        String mResolution = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefStorageImageRes), "312x445");
        Size newSize = new Size();
        if(mResolution.equals(context.getString(R.string.prefStorageImageResDontKeep))) {
            newSize.width = 312;
            newSize.height = 445;
        } else {
            // A value such as "624x890" gives width 624 and height 890; a value without "x" or
            // with non-numbers throws here.
            String[] resSplit = mResolution.split("x");
            newSize.width = Integer.parseInt(resSplit[0]);
            newSize.height = Integer.parseInt(resSplit[1]);
        }
        Imgproc.resize(result, result, newSize);

        Bitmap resultBitmap = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(result, resultBitmap);

        return resultBitmap;
    }

    /**
     * The task draining pendingIds, or null once it has found the queue empty; read and written
     * under the LensUtils class lock.
     */
    private static PriceFetchTask currentTask;
    /**
     * Holds at most 1000 ids; offer drops any id beyond that without error, and -1 asks for a
     * random card.
     */
    private static BlockingQueue<Integer> pendingIds = new LinkedBlockingDeque<>(1000);
    /**
     * While a task is running, the db and fetch passed here are ignored and the running task keeps
     * using its own.
     */
    public static synchronized void queueCardFetch(SQLiteDatabase db, String fetch, int id) {
        pendingIds.offer(id);

        // Holding the class lock here and in the task's exit check means an id offered while the
        // task is stopping is either seen by its isEmpty check or starts a new task.
        if(currentTask == null || currentTask.getStatus() != AsyncTask.Status.RUNNING) {
            currentTask = new PriceFetchTask(db, fetch);
            currentTask.executeOnExecutor(executor);
        }
    }

    /**
     * The card image address template (edition id, then card id): the server set in the settings,
     * or else the template the caller names.
     */
    public static String getImageUrl(Context context, String template) {
        return PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefImageURL), template);
    }

    /**
     * Returns the stored install id, making and saving a new one when none exists or the stored
     * one has the old prefix.
     */
    public static String getInstallId(Context context) {
        SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(context);
        String id = sharedPreferences.getString(context.getString(R.string.prefUIDInstall), "");

        if(id.contains("1.47_")) { // old ID
            id = "";
        }

        if(id.isEmpty()) {
            Random rand = new Random();
            StringBuilder idBuilder = new StringBuilder();
            for(int c=0; c<32; c++) {
                // nextInt(25) gives 0 to 24, plus 65 gives codes 65 to 89, so each of the 32
                // characters is a capital letter from A to Y.
                idBuilder.append((char)(rand.nextInt(25) + 65));
            }
            id = idBuilder.toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(context.getString(R.string.prefUIDInstall), id);
            // apply writes in the background, so the id is returned before it is on disk.
            editor.apply();
        }
        return id;
    }

    /**
     * Builds an OkHttp client limited to one connection spec: TLS 1.1 or 1.2 and the listed cipher
     * suites.
     */
    public static OkHttpClient buildHttpClient() {
        CertificatePinner connectionSpec = new CertificatePinner.Builder().build();

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
                .build();


        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.certificatePinner(connectionSpec);
        // As the only allowed spec, this leaves out the plain-text spec, so OkHttp refuses plain
        // http URLs and handshakes fail with servers supporting none of the suites.
        builder.connectionSpecs(Collections.singletonList(spec));

        return builder.build();
    }

    /**
     * Worker that takes card ids from pendingIds, looks up each card and calls the fetch template
     * URL filled with its fields, until a second without new ids finds the queue empty.
     */
    private static class PriceFetchTask extends AsyncTask<Void, Void, Void> {
        SQLiteDatabase db;
        String fetch;

        PriceFetchTask(SQLiteDatabase db, String fetch) {
            this.db = db;
            this.fetch = fetch;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (true) {
                    // Waits up to one second for the next id, so the task stays alive briefly
                    // after the queue runs dry.
                    Integer fetchID = pendingIds.poll(1000, TimeUnit.MILLISECONDS);
                    if(fetchID == null || isCancelled()) {
                        // An id taken just as the task was cancelled is dropped; otherwise the
                        // task only exits when the queue is still empty under the lock.
                        synchronized (LensUtils.class) {
                            if(isCancelled() || pendingIds.isEmpty()) {
                                currentTask = null;
                                return null;
                            }
                        }
                        continue;
                    }

                    // The ninth column is the stored price when above 0, else the foil or regular
                    // price times the exchange rate at query time; for example a regular price of
                    // 2.5 at rate 0.9 gives 2.25. prices must be attached to db.
                    String getCardsString = "SELECT data_cards._id,data_names.name,data_editions.name,data_editions.tl_abb,data_cards.number,data_cards.multiverseid,cards.language,cards.condition,(CASE WHEN cards.price > 0 THEN cards.price ELSE (CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN prices.price.price_foil ELSE prices.price.price END)*" + PriceManager.exchangeRate + " END),data_cards.scryfall_id";
                    getCardsString += " FROM cards JOIN data_cards ON cards.card = data_cards._id LEFT JOIN prices.price ON data_cards._id = prices.price.card JOIN data_names ON data_cards.name = data_names._id JOIN data_editions ON data_cards.edition = data_editions._id";
                    // -1 picks one random row from cards instead of a given id.
                    if(fetchID == -1) {
                        getCardsString += " WHERE cards._id = (SELECT _id FROM cards ORDER BY RANDOM() LIMIT 1)";
                    } else {
                        getCardsString += " WHERE cards._id = " + fetchID;
                    }

                    // A missing price row from the left join gives null columns, which urlEncode
                    // turns into empty strings.
                    Cursor cardsCursor = db.rawQuery(getCardsString, null);
                    if(cardsCursor.getCount() > 0) {
                        cardsCursor.moveToFirst();

                        String fetchUrl = fetch;
                        fetchUrl = fetchUrl.replace("$id", urlEncode(cardsCursor.getString(0)));
                        fetchUrl = fetchUrl.replace("$name", urlEncode(cardsCursor.getString(1)));
                        // $editioncode must be replaced before $edition, since $edition is its
                        // prefix and would otherwise leave the edition name followed by "code".
                        fetchUrl = fetchUrl.replace("$editioncode", urlEncode(cardsCursor.getString(3)));
                        fetchUrl = fetchUrl.replace("$edition", urlEncode(cardsCursor.getString(2)));
                        fetchUrl = fetchUrl.replace("$number", urlEncode(cardsCursor.getString(4)));
                        fetchUrl = fetchUrl.replace("$multiverseid", urlEncode(cardsCursor.getString(5)));
                        fetchUrl = fetchUrl.replace("$language", urlEncode(cardsCursor.getString(6)));
                        fetchUrl = fetchUrl.replace("$condition", urlEncode(cardsCursor.getString(7)));
                        fetchUrl = fetchUrl.replace("$price", urlEncode(cardsCursor.getString(8)));
                        fetchUrl = fetchUrl.replace("$scryfallid", urlEncode(cardsCursor.getString(9)));

                        // reattempt 3 times
                        int attempt = 0;
                        // Only IOException counts as a failed attempt; a malformed URL is one too,
                        // so a bad template uses all three attempts.
                        while(attempt<3) {
                            HttpURLConnection connection = null;
                            BufferedReader reader = null;
                            try {
                                URL url = new URL(fetchUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();

                                String content = "";
                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                String tempLine;
                                while ((tempLine = reader.readLine()) != null) {
                                    content += tempLine;
                                }
                                reader.close();

                                // Reading the whole response body ends the retries as a success.
                                break;

                            } catch (IOException e) {
                                attempt ++;
                            } finally {
                                if(reader != null) {
                                    try { reader.close(); } catch (IOException ignored) { }
                                }
                                if(connection != null) {
                                    connection.disconnect();
                                }
                            }
                        }
                    }
                    // Closed whether or not the card was found, before the next id is taken.
                    cardsCursor.close();
                }
            } catch (InterruptedException e) {
                // ignored
            }

            // Reached after an interrupt; currentTask stays set, but its status is then no longer
            // RUNNING, so the next queueCardFetch starts a new task.
            return null;
        }
    }

    /**
     * Receives the answer of checkSignedIn, which may arrive on a thread other than the caller's.
     */
    public abstract static class SignedInCallback {
        public abstract void onResult(boolean signedIn);
    }

}
