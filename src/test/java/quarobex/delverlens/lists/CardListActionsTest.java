/*
 * Robolectric tests that run two static CardListActions entry points against a database reset
 * before and after every test: taking a photo for a card row, and setting its acquired price. Each
 * test inserts list 7 holding card row 1 and passes a callback that sets an AtomicBoolean. It then
 * plays the part of the camera or the user by hand and checks both that the callback ran and what
 * was stored in the row.
 */
package quarobex.delverlens.lists;

import static app.database.FreshDatabase.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import app.share.FreshFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardListActionsTest {
    /**
     * Application context; used to open the database and to reach the shadow package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    @Test
    public void photoOfTheCardBecomesItsImage() throws Exception {
        // Only the photo test resets the file provider, because the capture target is handed out
        // as a content URI.
        FreshFileProvider.reset();
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // Card row 1 sits in list 7 with one copy; its card column holds data id 2.
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 1)");
        // The permission plus an activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT
        // category let the capture intent resolve. startActivity adds CATEGORY_DEFAULT to implicit
        // intents, so without it the intent would not match.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Activity activity = Robolectric.setupActivity(Activity.class);
        AtomicBoolean done = new AtomicBoolean();

        CardListActions.takeCardPhoto(1, activity, () -> done.set(true));
        // Robolectric records started intents without launching them, so the test writes the photo
        // itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // the camera app writes its photo there
        Bitmap photo = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888);
        // A solid 400x560 colour has nothing a card recognizer could pick up.
        photo.eraseColor(Color.rgb(200, 40, 40));
        // The test writes straight to cache/images/temp.jpg rather than through the output URI.
        // This path must be the file behind that URI, or onCardPhotoTaken reads nothing.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "images/temp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        CardListActions.onCardPhotoTaken(activity);
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper each pass. It stops
        // once the latest dialog exists and is not a ProgressDialog, so a progress dialog alone
        // does not end the wait.
        for (int i = 0; i < 200 && !(ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // no card recognised in a plain red photo: it is kept as the image when asked
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle so the work posted by the button runs before the callback and the row are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.get());
        assertEquals("1", text(db, "SELECT image IS NOT NULL FROM cards WHERE _id = 1"));
    }

    @Test
    public void aDecimalPointAloneSetsTheAcquiredPriceToZero() {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        // price_acquired starts at 3, so reading 0 afterwards proves the dialog wrote it.
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity, price_acquired) VALUES (1, 2, 7, 1, 1, 3)");
        Activity activity = Robolectric.setupActivity(Activity.class);
        AtomicBoolean done = new AtomicBoolean();

        CardListActions.setAcquiredPriceDialog(1, activity, () -> done.set(true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(".");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(done.get());
        // The SQL comparison yields 1 or 0, which text() returns as a string.
        assertEquals("1", text(db, "SELECT price_acquired = 0 FROM cards WHERE _id = 1"));
    }
}
