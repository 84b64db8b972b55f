/*
 * Runs a SuggestionTask on a fresh database and checks the order of its suggestions, that they
 * reach the AutoCompleteTextView's adapter, and that the finish callback runs.
 */
package quarobex.delverlens.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTaskTest {

    @Test
    public void suggestsNamesStartingWithTheTextThenWordsStartingWithIt() throws Exception {
        FreshDatabase.reset();
        Activity activity = Robolectric.setupActivity(Activity.class);
        DatabaseHelper.initDatabase(activity);
        AutoCompleteTextView text = new AutoCompleteTextView(activity);
        activity.setContentView(text);
        AtomicBoolean finished = new AtomicBoolean();

        SuggestionTask task = new SuggestionTask(activity, text,
                "SELECT name FROM data_names WHERE name LIKE ? ORDER BY name", () -> finished.set(true), null);
        // get() blocks until the background work on LensUtils.executor is done. The result step is
        // posted to the main looper, so idling that looper is what fills the adapter and runs the
        // callback.
        task.executeOnExecutor(LensUtils.executor, "s").get();
        shadowOf(Looper.getMainLooper()).idle();

        // With text "s", names starting with it come first in name order; after them come names
        // where only a later word starts with it.
        assertEquals("[Searing Bolt, Skyforge Compass, Soul Harvest, Sunken Reliquary, Swamp, Dawnguard Sentry, Mind Spiral]",
                task.results.toString());
        assertEquals(task.results.size(), text.getAdapter().getCount());
        assertEquals(true, finished.get());
    }
}
