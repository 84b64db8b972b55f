package app.share;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: FileProvider keeps the folders of the first app that asked in a static cache, but
 * each Robolectric test runs a new app with its own folders in the same class loader.
 */
public final class FreshFileProvider {
    private FreshFileProvider() {}

    public static void reset() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
