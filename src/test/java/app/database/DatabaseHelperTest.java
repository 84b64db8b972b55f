package app.database;

import static app.database.FreshDatabase.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import quarobex.delverlens.R;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        FreshDatabase.reset();
    }

    @Test
    public void freshInstallLoadsTheBundledCardData() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();

        assertEquals("30", text(db, "SELECT count(*) FROM data_cards"));
        assertEquals("25", text(db, "SELECT count(*) FROM data_names"));
        assertEquals("3", text(db, "SELECT count(*) FROM data_editions"));
        assertEquals("Moonlit Wanderer // Howling Packlord", text(db,
                "SELECT n.name || ' // ' || a.name FROM data_names n JOIN data_names a ON a._id = n.alt WHERE n._id = 20"));
        assertEquals("4.97", text(db, "SELECT value FROM delverlens WHERE key = 'version'"));

        byte[] model;
        try (InputStream in = context.getResources().openRawResource(R.raw.model)) {
            model = in.readAllBytes();
        }
        File written = context.getDatabasePath("model.dat");
        assertEquals(new String(model), new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void exportedCollectionImportsIntoAFreshDatabase() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (5, 'Trade binder', 1, 1, 'list-uuid')");
        db.execSQL("INSERT INTO cards(card, list, creation, quantity, foil, note) VALUES (2, 5, 1, 3, 1, 'mint'), (22, 5, 1, 1, 0, '')");
        File export = DatabaseHelper.exportCollection(context, "", false, "test.dlens");
        assertNotNull(export);

        FreshDatabase.reset();
        assertTrue(context.getDatabasePath("user.db").delete());
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        assertEquals("0", text(db, "SELECT count(*) FROM cards"));

        Activity activity = Robolectric.setupActivity(Activity.class);
        try (InputStream in = new FileInputStream(export)) {
            assertTrue(DatabaseHelper.importDatabase(activity, in));
        }
        assertEquals("Trade binder|list-uuid", text(db, "SELECT name || '|' || uuid FROM lists"));
        assertEquals("2:3:1:mint,22:1:0:", text(db,
                "SELECT group_concat(card || ':' || quantity || ':' || foil || ':' || note) FROM (SELECT * FROM cards WHERE list = 5 ORDER BY card)"));
    }

    @Test
    public void failedImportLetsTheNextImportIn() throws Exception {
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category, uuid) VALUES (5, 'Trade binder', 1, 1, 'list-uuid')");
        db.execSQL("INSERT INTO cards(card, list, creation) VALUES (2, 5, 1)");
        File export = DatabaseHelper.exportCollection(context, "", false, "test.dlens");
        File unreadable = new File(context.getCacheDir(), "unreadable.dlens");
        Files.copy(export.toPath(), unreadable.toPath());
        SQLiteDatabase file = SQLiteDatabase.openDatabase(unreadable.getPath(), null, 0);
        file.execSQL("ALTER TABLE cards RENAME COLUMN note TO comment");
        file.close();

        Activity activity = Robolectric.setupActivity(Activity.class);
        try (InputStream in = new FileInputStream(unreadable)) {
            assertFalse(DatabaseHelper.importDatabase(activity, in));
        }
        try (InputStream in = new FileInputStream(export)) {
            assertTrue(DatabaseHelper.importDatabase(activity, in));
        }
    }

    @Test
    public void importFileWithoutVersionIsRefused() {
        File file = new File(context.getCacheDir(), "noversion.dlens");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        DatabaseHelper.createTables(db);
        db.close();

        assertFalse(DatabaseHelper.validateImportFile(context, file.getAbsolutePath()));
        assertFalse(file.exists());
    }
}
