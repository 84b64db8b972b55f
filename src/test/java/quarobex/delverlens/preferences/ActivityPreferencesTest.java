/*
 * Exercises the preferences screen under Robolectric by driving each preference the way the UI
 * does, then checking the stored value, the global night mode, the prices database file or the
 * images in the cards table. A preference is driven either through its change listener or by
 * opening its dialog and choosing a spinner entry. Before every test, start resets the database,
 * builds the activity, takes its preference fragment from the content view and clears the
 * preferences, so tests see none of each other's values. The find, change and pick helpers all go
 * through that fragment, so start must have run first.
 */
package quarobex.delverlens.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import quarobex.delverlens.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesTest {
    private ActivityPreferences activity;
    private PreferenceFragment fragment;
    private SharedPreferences prefs;
    private SQLiteDatabase db;

    @Before
    public void start() {
        // The database is reset before the activity is created and before db is opened below, so
        // both work on the state of this test.
        FreshDatabase.reset();
        activity = Robolectric.setupActivity(ActivityPreferences.class);
        // The fragment is the one the activity placed in android.R.id.content; if it were null,
        // every find would fail with a NullPointerException.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        prefs = PreferenceHelper.getPreferences(activity);
        // Clearing comes after setupActivity, so it also wipes values written while the screen was
        // being created. commit is synchronous, so the test body starts with empty preferences.
        prefs.edit().clear().commit();
        db = DatabaseHelper.getInstance(activity).getWritableDatabase();
    }

    /**
     * The assertion makes a wrong key resource fail here, at the lookup, instead of as a
     * NullPointerException later.
     */
    private Preference find(int key) {
        Preference p = fragment.findPreference(activity.getString(key));
        assertNotNull(p);
        return p;
    }

    /** What the screen does when the user sets a new value. */
    private boolean change(int key, Object value) {
        Preference p = find(key);
        // Calling the listener directly returns its verdict (true accepts the value, false refuses
        // it) and stores nothing by itself; anything persisted is written by the listener.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    /** Opens a dialog preference as a tap on it does, and picks an entry of its spinner. */
    private Dialog pick(int key, String entry) throws Exception {
        DialogPreference p = (DialogPreference) find(key);
        // DialogPreference.onClick is protected, so reflection with setAccessible is how the test
        // reaches the same path a tap takes to show the dialog.
        Method onClick = DialogPreference.class.getDeclaredMethod("onClick");
        onClick.setAccessible(true);
        onClick.invoke(p);
        // Idling runs the work that showing the dialog posted, so getDialog and its views are
        // ready to read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = p.getDialog();
        Spinner spinner = dialog.findViewById(R.id.localeSpinner);
        // Every item equal to entry gets selected. With a null entry, equals never matches, so the
        // spinner keeps the position the dialog opened with.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) spinner.setSelection(i);
        }
        // A second idle delivers the posted selection callback, so its effect on the preferences
        // can be checked when pick returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private File pricesFile() throws Exception {
        File f = activity.getDatabasePath("prices.db");
        // The file must exist so that a later assertFalse(exists) proves something deleted it;
        // createNewFile returns false for an existing file, which the exists check already covers.
        assertTrue(f.exists() || f.createNewFile());
        return f;
    }

    @Test
    public void switchesAndValuesTakeEffect() throws Exception {
        assertTrue(change(R.string.prefDarkTheme, true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(change(R.string.prefDarkTheme, false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // An empty threshold is refused and "2.5" is accepted.
        assertFalse(change(R.string.prefPriceNotificationThreshold, ""));
        assertTrue(change(R.string.prefPriceNotificationThreshold, "2.5"));

        // The prices file is created before the minimum price changes, so its absence afterwards
        // comes from that change.
        File prices = pricesFile();
        assertTrue(change(R.string.prefMinimumPrice, "0.5"));
        assertFalse(prices.exists());
    }

    @Test
    public void currencyDialogStoresTheCodeAndResetsPrices() throws Exception {
        File prices = pricesFile();
        Dialog dialog = pick(R.string.prefCurrency, "EUR");
        // The code is checked while the dialog is still open, right after the spinner selection.
        assertEquals("EUR", prefs.getString(activity.getString(R.string.prefCurrency), ""));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prices.exists());
    }

    @Test
    public void currencyDialogOpenedAgainAndClosedKeepsPrices() throws Exception {
        // The first pick stores EUR. The prices file is then created afresh, so only the second
        // opening could delete it.
        pick(R.string.prefCurrency, "EUR").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        File prices = pricesFile();
        // opened again and closed without a pick
        pick(R.string.prefCurrency, null).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prices.exists());
    }

    @Test
    public void priceSourceLabelsAreThePriceManagerOnes() throws Exception {
        Dialog dialog = pick(R.string.prefPriceSource, "MCM/MKM Trend");
        Spinner spinner = dialog.findViewById(R.id.localeSpinner);
        String key = activity.getString(R.string.prefPriceSource);
        assertEquals("MCM/MKM Trend", prefs.getString(key, ""));
        // Each label the spinner offers is stored and followed by a price update with false; the
        // assertion below shows the update kept the label unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            String label = (String) spinner.getItemAtPosition(i);
            prefs.edit().putString(key, label).commit();
            app.prices.PriceManager.updatePrices(db, activity, false);
            // an unknown label would be rewritten to "TCG Mid"
            assertEquals(label, prefs.getString(key, ""));
        }
    }

    /**
     * Builds a solid-colour bitmap of the given size and compresses it as a JPEG at quality 90,
     * giving the bytes stored in cards.image.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Decodes every stored image in _id order and writes "WxH" for each, separated by spaces;
     * three 312x445 rows give "312x445 312x445 312x445", and trim drops the trailing space.
     */
    private String sizes() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT image FROM cards ORDER BY _id", null)) {
            while (c.moveToNext()) {
                Bitmap b = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
                s.append(b.getWidth()).append('x').append(b.getHeight()).append(' ');
            }
        }
        return s.toString().trim();
    }

    @Test
    public void imageSizeDialogResizesStoredImagesAndCancelRollsBack() throws Exception {
        // The list row comes first so that the cards rows can name list 1.
        db.execSQL("INSERT INTO lists(_id, name, creation) VALUES (1, 'Binder', 1)");
        for (int i = 0; i < 3; i++) {
            // Three identical 312x445 images are what the resize steps below work on.
            db.execSQL("INSERT INTO cards(card, list, creation, image) VALUES (1, 1, 1, ?)", new Object[] {jpeg(312, 445)});
        }
        pick(R.string.prefStorageImageRes, "110x152").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("110x152", prefs.getString(activity.getString(R.string.prefStorageImageRes), ""));
        DialogImageSize preference = (DialogImageSize) find(R.string.prefStorageImageRes);

        // cancelled while the second image is being made: the first one is rolled back too
        ResizeConfirmListener cancelled = new ResizeConfirmListener(preference, "223x310", activity);
        // run() is called directly instead of start(), so the work runs on the test thread. The
        // overridden setProgress then cancels at a fixed point, when progress reaches 1, before
        // the next image is made.
        new ResizeWorker(cancelled, new ProgressDialog(activity) {
            @Override
            public void setProgress(int value) {
                super.setProgress(value);
                if (value == 1) new ResizeCancelListener(cancelled).onCancel(this);
            }
        }).run();
        // All three images keep their original size, so the image already resized when the cancel
        // came was undone as well.
        assertEquals("312x445 312x445 312x445", sizes());

        // "Yes" in the dialog's question resizes every stored image
        new ResizeConfirmListener(preference, "110x152", activity).onClick(null, 0);
        // ResizeWorker is a Thread, so any live instance is found among all threads and joined for
        // up to 20 seconds each; the sizes are then read after the resize has ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ResizeWorker) t.join(20000);
        }
        assertEquals("110x152 110x152 110x152", sizes());
    }
}
