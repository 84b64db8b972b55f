package app.database;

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
}
