/*
 * Runs one start of the app under a fixed screen configuration and records what it reaches. The
 * test clears settings and the database helper and makes one list, then starts the launcher with
 * the action read from a system property. If the launcher started another activity the test
 * follows it one step; otherwise it stays on the launcher to look at the search dialog. It prints
 * the view tree and saves a screenshot, asserts on the tabs and the list only when no action was
 * given, and ends by calling AppStart.settle. Two recursive helpers walk the views, one collecting
 * the texts and one printing each view.
 */
package quarobex.delverlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the manifest's launcher activity (main.ActivitySplash) under Robolectric. It opens
 * the database, then routes on the intent's action; the screen it reaches is printed as a view
 * tree and drawn to target/screenshots/launch.png.
 *   mvn test -Dtest=LaunchTest                        main screen (a list "Binder" made first)
 *   mvn test -Dtest=LaunchTest -Dlaunch.action=SEARCH advanced search dialog
 *   mvn test -Dtest=LaunchTest -Dlaunch.action=RUN    capture screen on a new quick-capture list
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
    @Test
    public void launch() throws Exception {
        // fresh() runs before newList so that the list goes into a new database with no leftover
        // settings.
        AppStart.fresh();
        AppStart.newList("Binder", 1);
        // When the property is unset the action is empty, and launcher() then leaves the launcher
        // intent's own action in place.
        String action = System.getProperty("launch.action", "");
        Activity shown = AppStart.splash(AppStart.launcher(action));
        // splash() returns either when a next activity was started or when the search dialog
        // fragment was found. Only in the first case is there an activity to follow, and the extra
        // second of idling lets its background loads finish.
        if (org.robolectric.Shadows.shadowOf(shown).peekNextStartedActivity() != null) {
            shown = AppStart.follow(shown);
            AppStart.idle(1000);
        }
        System.out.println("shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        // The dialog draws in its own window, so when it is showing its decor view is dumped and
        // saved in place of the activity's.
        DialogFragment search = (DialogFragment) ((FragmentActivity) shown)
                .getSupportFragmentManager().findFragmentByTag("mainAdSearch");
        if (search != null && search.getDialog() != null) root = search.getDialog().getWindow().getDecorView();
        dump(root, "");
        System.out.println("screenshot: " + Screenshots.save(root, "launch").getAbsolutePath());

        // The tab and list checks apply only to the main screen, which is what the empty action
        // reaches.
        if (action.isEmpty()) {
            TabLayout tabs = shown.findViewById(R.id.mainTabLayout);
            assertEquals(3, tabs.getTabCount());
            assertEquals("Lists", tabs.getTabAt(0).getText().toString());
            assertEquals("Decks", tabs.getTabAt(1).getText().toString());
            assertEquals("Want", tabs.getTabAt(2).getText().toString());
            List<String> texts = new ArrayList<>();
            // The list made at the start must appear somewhere in the texts of the pager's views.
            texts(shown.findViewById(R.id.mainViewPager), texts);
            assertTrue("the list made beforehand is shown: " + texts, texts.contains("Binder"));
        }
        // Background tasks are left to finish, the activities are destroyed, and the helper and
        // settings are reset, so nothing carries into the next test.
        AppStart.settle();
    }

    /**
     * Collects depth-first, each parent before its children, and includes every TextView subclass
     * such as buttons.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /**
     * Each line shows the class, the id's resource name, the laid-out size, any text, and
     * "(hidden)" for any visibility other than VISIBLE. Children are indented two spaces deeper
     * than their parent.
     */
    private static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id
                + " " + v.getWidth() + "x" + v.getHeight() + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * getResourceEntryName throws for ids that have no resource entry, and the id is then printed
     * in hex instead.
     */
    private static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); }
        catch (RuntimeException e) { return Integer.toHexString(v.getId()); }
    }
}
