package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps one DatabaseHelper for its process, but every Robolectric test runs
 * a new application with new folders in the same class loader. This closes and drops the shared
 * helper so that the next getInstance/initDatabase opens the current test's user.db.
 */
public final class FreshDatabase {
    private FreshDatabase() {}

    public static void reset() {
        try {
            Field field = DatabaseHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            DatabaseHelper helper = (DatabaseHelper) field.get(null);
            if (helper != null) {
                helper.close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first column of the query's first row, or null. */
    public static String text(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
