package quarobex.delverlens.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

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

@RunWith(RobolectricTestRunner.class)
public class ActivityImportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    static String rows(SQLiteDatabase db, String sql) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) text.append(i == 0 ? "" : " ").append(c.getString(i));
                text.append(';');
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the import's AsyncTask (on LensUtils.executor) has delivered. */
    static void awaitImport(ActivityImport activity, String before) throws InterruptedException {
        EditText input = activity.findViewById(R.id.importEditText);
        for (int i = 0; i < 200 && !activity.isFinishing() && input.getText().toString().equals(before); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void importsPastedTextIntoANewListAndHandsBackUnknownLines() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        ActivityImport activity = Robolectric.buildActivity(ActivityImport.class,
                new Intent(context, ActivityImport.class).putExtra("quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", 3))
                .setup().get();

        Spinner separators = activity.findViewById(R.id.importSeparatorSpinner);
        separators.setSelection(CardImporter.separators.indexOf(CardImporter.findSeparator("Space")));
        shadowOf(Looper.getMainLooper()).idle();
        String text = "4 Mind Spiral\n2 Plains\n1 Blaze // Rime\n3 Nonexistent Card";
        ((EditText) activity.findViewById(R.id.importEditText)).setText(text);
        activity.findViewById(R.id.importDoneButton).performClick();
        awaitImport(activity, text);

        String list = rows(db, "SELECT _id FROM lists WHERE category = 3").replace(";", "");
        assertEquals("4 4;15 2;21 1;", rows(db, "SELECT card, quantity FROM cards WHERE list = " + list + " ORDER BY _id"));
        assertEquals("3 Nonexistent Card", ((EditText) activity.findViewById(R.id.importEditText)).getText().toString());
        assertTrue(!activity.isFinishing());
    }
}
