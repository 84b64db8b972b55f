/*
 * Drives ShareDialog through its own views (buttons, switches and spinners) for the clipboard, a
 * site preset, a download and card images. Setup reuses CardExporterTest's binder list of rows 1
 * and 2 and its chooser registration, then builds a plain activity to host the dialog. Each test
 * shows the dialog, idles the main looper so its views are ready, acts on the views, and then
 * waits through CardExporterTest.await for the clipboard, a toast or a started activity. The
 * fourth constructor argument chooses the kind of output each test expects: 0 for the clipboard
 * and the site, 1 for the download and 2 for images.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.database.FreshDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quarobex.delverlens.R;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The helper is dropped before binder() calls initDatabase, so the rows go into this
        // test's database.
        FreshDatabase.reset();
        CardExporterTest.binder(context);
        // shareSheet also clears the FileProvider cache, so shared image URIs point into this
        // activity's cache folder.
        CardExporterTest.shareSheet(context);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Closing the helper after each test keeps its database from staying open into the next
        // test.
        FreshDatabase.reset();
    }

    /**
     * Runs the tasks already queued on the main looper, such as the dialog's own setup after
     * show().
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This assumes every child of the switch layout is a Switch, since the cast fails otherwise.
     * It clicks the first switch whose label matches exactly, and fails the test if none does.
     */
    private static void toggle(ShareDialog dialog, String label) {
        LinearLayout switches = dialog.findViewById(R.id.dialogShareSwitchLayout);
        for (int i = 0; i < switches.getChildCount(); i++) {
            Switch s = (Switch) switches.getChildAt(i);
            if (s.getText().toString().equals(label)) {
                s.performClick();
                return;
            }
        }
        throw new AssertionError("no switch " + label);
    }

    /**
     * Items are matched by equals(). Idling after setSelection lets the selection work posted to
     * the main looper run before the next step.
     */
    private static void select(ShareDialog dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void chosenFieldsInTheirOrderWithTheSeparatorGoToTheClipboard() throws Exception {
        ShareDialog dialog = new ShareDialog(activity, "(1,2)", "Binder", 0, 1);
        dialog.show();
        idle();
        // Clearing first leaves no field chosen, so the order shown comes only from the two
        // toggles: Name, then Quantity.
        dialog.findViewById(R.id.dialogShareClearButton).performClick();
        toggle(dialog, "Name");
        toggle(dialog, "Quantity");
        select(dialog, R.id.dialogShareSeparatorSpinner, "Vertical bar");
        // The Vertical bar separator shows as " | " between the chosen fields in order.
        assertEquals("Name | Quantity", ((TextView) dialog.findViewById(R.id.dialogShareOrderText)).getText().toString());

        dialog.findViewById(R.id.dialogShareDoneButton).performClick();
        // The wait ends once the clipboard has a primary clip.
        CardExporterTest.await(() -> ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());

        assertFalse(dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each card becomes one line of name, then quantity, with Moonlit Wanderer first.
        assertEquals("Moonlit Wanderer // Howling Packlord | 1\nRadiant Archon | 3\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sitePresetOpensItsImportPageWithTheCards() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, view);

        ShareDialog dialog = new ShareDialog(activity, "(1,2)", "Binder", 0, 1);
        dialog.show();
        idle();
        // The site preset fills the URL with values indexed per card. Index 0 is Moonlit Wanderer
        // (q 1, foilq 0), and index 1 is Radiant Archon, whose 3 foil copies give q 0 and foilq 3
        // along with its condition and language.
        select(dialog, R.id.dialogSharePresetSpinner, "Site - MTGStand");
        dialog.findViewById(R.id.dialogShareDoneButton).performClick();
        CardExporterTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String url = opened.getDataString();
        assertTrue(url, url.startsWith("https://www.mtgstand.com/delverlensimport.php?scryfallid[0]="));
        assertTrue(url, url.contains("&q[0]=1&foilq[0]=0&"));
        assertTrue(url, url.contains("&q[1]=0&foilq[1]=3&cond[1]=Near Mint&language[1]=English&"));
    }

    @Test
    public void downloadWritesTheCsvToDownloads() throws Exception {
        // The storage permission is granted up front so that the download can write to the public
        // Downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareDialog dialog = new ShareDialog(activity, "(1,2)", "Binder", 1, 1);
        dialog.show();
        idle();

        dialog.findViewById(R.id.dialogShareDownloadButton).performClick();
        CardExporterTest.await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(context.getString(R.string.shareSaved), ShadowToast.getTextOfLatestToast());
        // The file is named after the list passed to the dialog: "Binder" becomes Binder.csv.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Binder.csv");
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).contains("Radiant Archon"));
    }

    @Test
    public void cardImagesAreSharedAsPngs() throws Exception {
        // Mode 2 shares images of the cards in rows 1 and 2.
        ShareDialog dialog = new ShareDialog(activity, "(1,2)", "Binder", 2, 1);
        dialog.show();
        idle();

        dialog.findViewById(R.id.dialogShareDoneButton).performClick();
        CardExporterTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One stream is expected for each of the two cards.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The PNG files are written under the cache's images folder, and this one must not be
        // empty.
        assertTrue(new File(activity.getCacheDir(), "images/delverlens_O_000001.png").length() > 0);
    }
}
