/*
 * One Robolectric test drives list 7 of a fresh database through the share menu, the .dlens option
 * and the image-option dialog. It then waits for the chooser intent and reads the exported file
 * back as an SQLite database. The seeded data puts an image on one of list 7's rows and adds a row
 * in list 8, so the counts show both that images were dropped and that only the page was exported.
 */
package quarobex.delverlens.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import app.share.FreshFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The list's share dialog exports the page as a .dlens file and shares it. */
@RunWith(RobolectricTestRunner.class)
public class DlensExportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resets both database and file provider before and after, so the file count below is not
     * raised by an earlier run.
     */
    @Before
    @After
    public void reset() throws Exception {
        FreshDatabase.reset();
        FreshFileProvider.reset();
    }

    /**
     * Depth-first search in child-index order; returns the first CheckBox found, or null when the
     * tree has none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = checkBox(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pageIsExportedWithoutImagesAndShared() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // Set before the activity opens, as in the list-screen tests.
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        // List 8 ("Box") exists only to hold a row that must stay out of the export.
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1), (8, 'Box', 1, 1)");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 60x84 JPEG, just large enough to make the row's image column non-null.
        Bitmap.createBitmap(60, 84, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues withImage = new ContentValues();
        withImage.put("card", 8);
        withImage.put("list", 7);
        withImage.put("quantity", 2);
        withImage.put("creation", 1);
        withImage.put("image", jpeg.toByteArray());
        // ContentValues binds the byte array as a BLOB, which the plain execSQL strings below
        // cannot.
        db.insert("cards", null, withImage);
        // List 7 now has rows of 2 and 3 copies; list 8 has one row of 1 copy.
        db.execSQL("INSERT INTO cards(card, list, quantity, creation) VALUES (1, 7, 3, 2), (12, 8, 1, 3)");

        Intent open = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", 7)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1);
        // The extras carry the same keys ActivityList reads when the app opens a list.
        ActivityList activity = Robolectric.buildActivity(ActivityList.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.listActionsShare);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.activityCaptureShareDLens).performClick();
        AlertDialog images = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the dialog's only checkbox; the assertions below expect the export to then carry
        // no images.
        checkBox(images.getWindow().getDecorView()).performClick();
        images.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Export and sharing finish asynchronously, so this polls for up to about 5 s until an
        // intent is recorded.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, whose EXTRA_STREAM must point at the
        // file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Exactly one file ending in _exported.dlens is expected in cache/images.
        File[] exports = new File(activity.getCacheDir(), "images").listFiles((dir, name) -> name.endsWith("_exported.dlens"));
        assertEquals(1, exports.length);
        SQLiteDatabase export = SQLiteDatabase.openDatabase(exports[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = export.rawQuery("SELECT count(*), sum(quantity), count(image) FROM cards", null)) {
            c.moveToFirst();
            // Rows 2 + 3 copies give 5; count(image) counts only non-null values, so the image
            // dropped from the first row gives 0.
            assertEquals("2 cards of the page, 5 copies, no image", "2 5 0", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        } finally {
            export.close();
        }
    }
}
