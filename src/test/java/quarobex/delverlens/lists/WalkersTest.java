/*
 * Opens a list with two cards, taps a service in its share dialog and checks what follows. The
 * buylist and eBay buttons open a step-by-step walker dialog over a web view, and the TCGplayer
 * and Card Kingdom buttons start a browser cart. walk() polls because a gate on other threads
 * decides whether the walker or a subscription offer appears. The eBay sign-in redirect is handed
 * straight to EbayAuthHelper. Tests that change the static exchange rate or held purchases restore
 * them in finally blocks.
 */
package quarobex.delverlens.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import app.prices.PriceManager;
import ebay.sell.EbayAuthHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.preferences.PreferenceHelper;

/** The buylist and eBay listing walkers, reached from the list's share dialog, and the eBay sign-in redirect. */
@RunWith(RobolectricTestRunner.class)
public class WalkersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private int listId;

    @Before
    public void setUp() {
        FreshDatabase.reset();
        db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        // Prices are never refreshed, so the only prices are those a test writes itself.
        PreferenceHelper.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefDontRefreshPrices), true).commit();
        ContentValues list = new ContentValues();
        list.put("name", "Binder");
        list.put("creation", 1);
        listId = (int) db.insert("lists", null, list);
        // Searing Bolt is card 8 with quantity 2 and creation 2; Dawnguard Sentry is card 1 with
        // quantity 1 and creation 3.
        card(8, 2, 2);  // Searing Bolt
        card(1, 1, 3);  // Dawnguard Sentry
    }

    @After
    public void tearDown() {
        FreshDatabase.reset();
    }

    /**
     * Takes the card, its quantity and its creation value; every row goes on the list made in
     * setUp().
     */
    private int card(int dataId, int quantity, long creation) {
        ContentValues values = new ContentValues();
        values.put("card", dataId);
        values.put("list", listId);
        values.put("quantity", quantity);
        values.put("creation", creation);
        return (int) db.insert("cards", null, values);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void share(ActivityList activity, int button) {
        // Opens the share dialog from the list menu, then clicks the given service button in it.
        shadowOf(activity).clickMenuItem(R.id.listActionsShare);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    /** The gate asks the network and billing on other threads, so the dialog may come later. */
    private DialogFragment walk(ActivityList activity, int button, String tag) throws InterruptedException {
        share(activity, button);
        // Up to 100 tries of 50 ms, about five seconds. It returns the walker once it exists, or
        // null as soon as the newest dialog is the subscription offer (it has the yearly button),
        // or null after the last try.
        for (int i = 0; i < 100; i++) {
            idle();
            Fragment walker = activity.fragmentList.getChildFragmentManager().findFragmentByTag(tag);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (walker != null || latest.findViewById(R.id.subsYearlyButton) != null) {
                return (DialogFragment) walker;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Kept so the rotation test can recreate the same screen.
     */
    private ActivityController<ActivityList> controller;

    private ActivityList open() {
        Intent intent = new Intent(context, ActivityList.class)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_LISTID", listId)
                .putExtra("quarobex.delverlens.ACTIVITYLIST_CATEGORY", 1);
        controller = Robolectric.buildActivity(ActivityList.class, intent).setup();
        ActivityList activity = controller.get();
        idle();
        return activity;
    }

    @Test
    public void buylistWalkerStepsThroughTheCardsToTheSellCart() throws Exception {
        ActivityList activity = open();
        DialogFragment walker = walk(activity, R.id.activityCaptureBuylist, "BuyListDialog");
        WebView web = walker.getDialog().findViewById(R.id.buylistWebView);
        TextView text = walker.getDialog().findViewById(R.id.buylistCardText);

        assertTrue(text.getText().toString().startsWith("(1/2) - 2x Searing Bolt"));
        // The name sits in an encoded filter[name] query parameter, with the space as "+".
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("filter%5Bname%5D=Searing+Bolt"));
        walker.getDialog().findViewById(R.id.buylistNextButtom).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("filter%5Bname%5D=Dawnguard+Sentry"));
        walker.getDialog().findViewById(R.id.buylistNextButtom).performClick();
        // Next past the second and last card loads the sell cart instead of another search.
        assertEquals("http://www.cardkingdom.com/sellcart", shadowOf(web).getLastLoadedUrl());

        // Tapping the card line opens the card view read-only.
        text.performClick();
        Intent cardView = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCardView.class.getName(), cardView.getComponent().getClassName());
        assertTrue(cardView.getBooleanExtra("quarobex.delverlens.ACTIVITYCARDVIEW_READONLY", false));
    }

    @Test
    public void buylistWalkerKeepsItsCardOverRotation() throws Exception {
        DialogFragment walker = walk(open(), R.id.activityCaptureBuylist, "BuyListDialog");
        walker.getDialog().findViewById(R.id.buylistNextButtom).performClick();
        // One Next has moved to card 2, so after recreation the fragment found again by its tag
        // must still show card 2.
        controller.recreate();
        idle();

        walker = (DialogFragment) controller.get().fragmentList.getChildFragmentManager().findFragmentByTag("BuyListDialog");
        TextView text = walker.getDialog().findViewById(R.id.buylistCardText);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("(2/2) - 1x Dawnguard Sentry"));
    }

    @Test
    public void ebayWalkerListsEachCardAndUploadsItsPhoto() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 60 × 84 JPEG becomes the stored image of every Bolt row (card = 8).
        Bitmap.createBitmap(60, 84, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues image = new ContentValues();
        image.put("image", jpeg.toByteArray());
        db.update("cards", image, "card = 8", null);
        ActivityList activity = open();

        // The walker sits behind the subscription gate, and billing here answers unpaid: the
        // subscription offer shows instead.
        assertNull(walk(activity, R.id.activityCaptureEBay, "eBayDialog"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // With the subscription held, the gate lets the walker open on the next try.
        TestPurchases.hold("yearlysub");
        // A market price of 1.50 shows as 3.00 at an exchange rate of 2.
        db.execSQL("INSERT OR REPLACE INTO prices.price (card, price, price_foil) VALUES (8, 1.5, 4)");
        // Saved so the finally block can put back the static rate.
        float rate = PriceManager.exchangeRate;
        PriceManager.exchangeRate = 2f;
        try {
            DialogFragment walker = walk(activity, R.id.activityCaptureEBay, "eBayDialog");
            WebView web = walker.getDialog().findViewById(R.id.buylistWebView);
            assertEquals("https://www.ebay.com/sl/node?title=Searing+Bolt+Core+Sample&caty=38292",
                    shadowOf(web).getLastLoadedUrl());
            // The expected price text is built with the app's own formatter, so the test does not
            // depend on currency formatting.
            assertEquals("(1/2) - 2x Searing Bolt\n" + new PriceManager.PriceFormatter(activity).format(3f)
                    + " - Core Sample", ((TextView) walker.getDialog().findViewById(R.id.buylistCardText)).getText().toString());

            // The page's photo picker gets the card's stored image.
            Uri[] picked = new Uri[1];
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris[0], null);
            // The picker returns a temp.jpg file rather than the stored bytes themselves.
            assertTrue(picked[0].toString().endsWith("/temp.jpg"));
            byte[] upload = Files.readAllBytes(new File(picked[0].getPath()).toPath());
            // The upload decodes to a width of 745 from a 60-wide stored image, so the walker
            // rescales the photo before handing it over.
            assertEquals(745, BitmapFactory.decodeByteArray(upload, 0, upload.length).getWidth());
        } finally {
            PriceManager.exchangeRate = rate;
            TestPurchases.clear();
        }
    }

    @Test
    public void ebayRedirectKeepsTheCodeAndDropsOldTokens() {
        PreferenceHelper.getPreferences(context).edit()
                .putString(context.getString(R.string.prefEBayAccessToken), "old").commit();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("delverlens://ebay?code=v^1"));

        // What the main screen's onNewIntent hands a delverlens:// intent to.
        assertTrue(EbayAuthHelper.handleRedirect(open(), redirect));

        // The part after the scheme, "ebay?code=v^1", is stored percent-encoded: ? becomes %3F, =
        // becomes %3D and ^ becomes %5E.
        assertEquals("ebay%3Fcode%3Dv%5E1", PreferenceHelper.getPreferences(context)
                .getString(context.getString(R.string.prefEBayCodeToken), null));
        // The old access token is overwritten with an empty string, not removed.
        assertEquals("", PreferenceHelper.getPreferences(context)
                .getString(context.getString(R.string.prefEBayAccessToken), null));
    }

    @Test
    public void cartsOpenWithNamesAndQuantities() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
        ActivityList activity = open();

        share(activity, R.id.activityCaptureTCGplayer);
        String tcgplayer = shadowOf(activity).getNextStartedActivity().getDataString();
        share(activity, R.id.activityCaptureCK);
        String cardKingdom = shadowOf(activity).getNextStartedActivity().getDataString();

        assertTrue(tcgplayer.startsWith("https://store.tcgplayer.com/massentry?"));
        assertTrue(cardKingdom.startsWith("https://www.cardkingdom.com/builder/beta/?"));
        for (String cart : new String[] {tcgplayer, cardKingdom}) {
            // Both carts list quantity and name per card, joined by "||" (encoded %7C%7C), in the
            // order Bolt then Sentry.
            assertTrue(cart, cart.endsWith("&c=2+Searing+Bolt%7C%7C1+Dawnguard+Sentry"));
        }
    }
}
