package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import quarobex.delverlens.R;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private Activity activity;
    private SQLiteDatabase db;
    private final AtomicInteger runs = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The IP-country lookup goes through a proxy on a closed loopback port, so it fails here
        // as it does offline and never leaves this machine.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY, quantity INTEGER)");
        db.execSQL("INSERT INTO cards VALUES (1, 60), (2, 40), (3, 0)");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        TestPurchases.clear();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upToHundredCardsRunFreely() {
        // 60 + 40 + MAX(0,1) = 101 would be gated; the first two alone make 100.
        BillingHelper.runWithSubscriptionGate(runs::incrementAndGet, true, "(1,2)", db, activity);
        assertEquals(1, runs.get());
    }

    @Test
    public void moreThanHundredCardsAskBillingWhichAnswersUnpaid() throws Exception {
        BillingHelper.runWithSubscriptionGate(runs::incrementAndGet, true, "(1,2,3)", db, activity);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView monthly = dialog.findViewById(R.id.subsTryOutButton);
        TextView yearly = dialog.findViewById(R.id.subsYearlyButton);
        assertTrue(monthly.getText().toString().startsWith("Monthly ("));
        assertTrue(yearly.getText().toString().startsWith("Yearly ("));

        yearly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, runs.get());
    }

    @Test
    public void heldSubscriptionRunsTheActionAndIsAcknowledged() throws Exception {
        Purchase purchase = TestPurchases.hold("yearlysub");
        BillingHelper.runWithSubscriptionGate(runs::incrementAndGet, true, null, db, activity);
        await(() -> runs.get() > 0);
        assertEquals(1, runs.get());
        assertTrue(purchase.isAcknowledged());
    }
}
