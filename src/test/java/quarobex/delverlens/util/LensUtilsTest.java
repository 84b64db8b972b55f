package quarobex.delverlens.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LensUtilsTest {

    @Test
    public void clearCacheDeletesOnlyFilesOlderThanThreeHours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long fourHoursAgo = System.currentTimeMillis() - 4 * 3600 * 1000L;
        File images = new File(context.getCacheDir(), "images");
        assertTrue(images.mkdirs());
        File[] young = {new File(context.getCacheDir(), "a_young.db"), new File(images, "a_young.png")};
        File[] old = {new File(context.getCacheDir(), "b_old.db"), new File(images, "b_old.png"), new File(images, "z_old.png")};
        for (File f : young) assertTrue(f.createNewFile());
        for (File f : old) assertTrue(f.createNewFile() && f.setLastModified(fourHoursAgo));

        LensUtils.clearCache(context);

        for (File f : young) assertTrue(f.getName(), f.exists());
        for (File f : old) assertFalse(f.getName(), f.exists());
    }
}
