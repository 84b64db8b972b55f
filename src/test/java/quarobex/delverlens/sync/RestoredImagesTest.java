/*
 * Backs up one card to the cloud and deletes it, then restores it through the main screen's
 * confirmRestore and accepts the offer to download images. It then waits until the card row has an
 * image marked downloaded_img = 1 and checks that image's size and content. The images come from a
 * local PriceServer on a free port, which the image URL preference points to. start sets the
 * don't-refresh-prices flag and the stored version before the main screen is built. stop tears
 * down the activity, the process state, the server and the preferences.
 */
package quarobex.delverlens.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.WorkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.DatabaseHelper;
import priceserver.PriceServer;
import quarobex.delverlens.R;
import quarobex.delverlens.lists.CardImagesTest;
import quarobex.delverlens.main.ActivityMain;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

/** "Download images" after a restore from the cloud backup stores the image server's pictures. */
@RunWith(RobolectricTestRunner.class)
public class RestoredImagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WorkerUploadDBTest process = new WorkerUploadDBTest();
    private ActivityController<ActivityMain> controller;

    @Before
    public void start() throws Exception {
        process.freshProcess();
        CardImagesTest.imagesAsStreams();
        // Port 0 lets the server take any free port; the port it returns goes into the image URL.
        int port = PriceServer.start(0);
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefImageURL), "http://127.0.0.1:" + port + "/img/%04d/%06d.jpg")
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true)
                .putInt("version", 100000497).commit();  // past the main screen's first start, which clears the settings
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        process.cleanUp();
        PriceServer.stop();
        PreferenceHelper.getPreferences(context).edit().clear().commit();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityLoginTest.idle();
    }

    private static byte[] image(SQLiteDatabase db) {
        // Returns the blob only once row 120 exists with downloaded_img = 1, and null before that;
        // the wait loop below polls it.
        try (Cursor c = db.rawQuery("SELECT image FROM cards WHERE _id = 120 AND downloaded_img = 1", null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    @Test
    public void restoredCardsGetTheServersImages() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (7, 'Binder', 1, 1, 'u7')");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (120, 20, 7, 1, 1)");
        ActivityLoginTest.signUpAndSignIn("images@example.com");
        // A forced upload, waited for until it ends, puts the one card into the cloud copy.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkerUploadDBTest.run(context, WorkerUploadDB.class, true));
        // Deleting the row means that only the restore can bring it back.
        db.execSQL("DELETE FROM cards WHERE _id = 120");

        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The restore question is asked, and confirm accepts it.
        controller.get().confirmRestore();
        confirm();
        // Waits up to about five seconds of idle and sleep rounds for the "Download images?"
        // dialog before accepting it.
        for (int i = 0; i < 500 && !"Download images?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())); i++) {
            ActivityLoginTest.idle();
            Thread.sleep(10);
        }
        confirm();
        for (int i = 0; i < 500 && image(db) == null; i++) {
            ActivityLoginTest.idle();
            Thread.sleep(10);
        }

        byte[] stored = image(db);
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The expected size comes from resizing a blank 292x425 bitmap with the app's own
        // resizeBitmap, so it follows the current resize settings rather than a fixed number.
        Bitmap expected = LensUtils.resizeBitmap(Bitmap.createBitmap(292, 425, Bitmap.Config.ARGB_8888), context);
        assertEquals(expected.getWidth() + "x" + expected.getHeight(), image.getWidth() + "x" + image.getHeight());
        // The image is checked as the picture of card 20, the card value of row 120.
        assertTrue(CardImagesTest.shows(20, image));
    }
}
