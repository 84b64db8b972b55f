package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import app.database.DatabaseHelper;
import app.database.FreshDatabase;
import app.share.ShareDialog;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import quarobex.delverlens.R;

/** The subscription gate in front of the share dialog's exports. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;
    private ClipboardManager clipboard;

    @Before
    public void setUp() throws Exception {
        // The IP-country lookup goes through a proxy on a closed loopback port, so it fails here
        // as it does offline and never leaves this machine.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        FreshDatabase.reset();
        SQLiteDatabase db = DatabaseHelper.initDatabase(context).getWritableDatabase();
        db.execSQL("INSERT INTO lists(_id, name, creation, category) VALUES (7, 'Binder', 1, 1)");
        // 100 cards in rows 1 and 2; row 3 (quantity 0) counts as one more.
        db.execSQL("INSERT INTO cards(_id, card, list, creation, quantity) VALUES (1, 2, 7, 1, 60), (2, 8, 7, 1, 40), (3, 12, 7, 1, 0)");
        activity = Robolectric.setupActivity(Activity.class);
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TestPurchases.clear();
        FreshDatabase.reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void clipboardExportOf(String ids) {
        ShareDialog share = new ShareDialog(activity, ids, "Binder", 0, 1);
        share.show();
        shadowOf(Looper.getMainLooper()).idle();
        share.findViewById(R.id.dialogShareDoneButton).performClick();
    }

    @Test
    public void upToHundredCardsExportFreely() throws Exception {
        clipboardExportOf("(1,2)");
        await(clipboard::hasPrimaryClip);
        assertTrue(clipboard.hasPrimaryClip());
    }

    @Test
    public void moreThanHundredCardsAskBillingWhichAnswersUnpaid() throws Exception {
        clipboardExportOf("(1,2,3)");
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.subsYearlyButton) != null);
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertTrue(purchase.isShowing());
        TextView yearly = purchase.findViewById(R.id.subsYearlyButton);
        assertTrue(((TextView) purchase.findViewById(R.id.subsTryOutButton)).getText().toString().startsWith("Monthly ("));
        assertTrue(yearly.getText().toString().startsWith("Yearly ("));

        yearly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isShowing());
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void heldSubscriptionExportsAndIsAcknowledged() throws Exception {
        Purchase purchase = TestPurchases.hold("yearlysub");
        clipboardExportOf("(1,2,3)");
        await(clipboard::hasPrimaryClip);
        assertTrue(clipboard.hasPrimaryClip());
        assertTrue(purchase.isAcknowledged());
    }
}
