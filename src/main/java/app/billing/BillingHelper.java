/*
 * Gates an action behind a Play Billing subscription check. runWithSubscriptionGate first lets
 * small collections through by summing card quantities in SQLite. It then asks a geolocation
 * endpoint for the device's country and, on the UI thread, either runs the action directly or
 * hands off to the billing path. That path lazily builds and connects one shared BillingClient;
 * runIfSubscribed then looks for either subscription SKU and acknowledges it if needed, and
 * otherwise showSubscriptionDialog offers both SKUs for purchase. The static client and connection
 * flag persist across calls, so later gates reuse an open connection.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import quarobex.delverlens.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * Created lazily on the first billing check and kept for the life of the process. Every
     * billing call in this class goes through it, so it must be non-null before runIfSubscribed or
     * showSubscriptionDialog run.
     */
    private static BillingClient billingClient = null;
    /**
     * Set only after a successful setup callback and cleared on disconnect, so the next gate
     * reconnects instead of querying a dead client.
     */
    private static boolean connected = false;

    /**
     * Requires a connected client. The purchase query returns synchronously, so the decision is
     * made on the calling thread; the first purchase whose SKU matches either subscription runs
     * the action and ends the scan.
     */
    private static void runIfSubscribed(Runnable runnable, boolean showSubscriptionDialog, Activity activity) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getPurchasesList() != null) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase.getSku().equals("yearlysub") || purchase.getSku().equals("commonsub")) {
                    // Unacknowledged subscriptions are acknowledged here. The acknowledgement is
                    // asynchronous and the action runs at once without waiting for it, so a failed
                    // acknowledgement only shows a toast.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                        billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Toast.makeText(activity, billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    runnable.run();
                    return;
                }
            }
        }

        // With no matching purchase, the action is dropped unless the caller asked for the
        // purchase dialog.
        if (showSubscriptionDialog)
            showSubscriptionDialog(activity, runnable);
    }

    /**
     * cardIdList is appended verbatim after "IN", so it must already be a parenthesised SQL list
     * such as "(4,7,9)". Passing null skips the size check and always goes on to the country and
     * subscription checks.
     */
    public static void runWithSubscriptionGate(Runnable runnable, boolean showSubscriptionDialog, String cardIdList, SQLiteDatabase database, Activity activity) {

        if (cardIdList != null) {
            // Each row counts at least once even when its quantity is 0 or below; quantities 0, 5
            // and 3 sum to 1+5+3 = 9.
            Cursor cursor = database.rawQuery("SELECT SUM(MAX(quantity,1)) FROM cards WHERE _id IN "+cardIdList, null);
            cursor.moveToFirst();
            int quantity = cursor.getInt(0);
            cursor.close();
            // A total of exactly 100 still runs freely; 101 goes on to the checks below.
            if (quantity <= 100) {
                // Don't check if you have 100 cards or fewer
                runnable.run();
                return;
            }
        }

        // Wrapped in a Runnable so every network outcome can post it to the UI thread. It builds
        // the client on first use, with a purchase listener that ignores updates.
        Runnable connectBilling = () -> {
            if (billingClient == null)
                billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((billingResult, list) -> { }).build();

            if (connected)
                runIfSubscribed(runnable, showSubscriptionDialog, activity);
            else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            connected = true;
                            runIfSubscribed(runnable, showSubscriptionDialog, activity);
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                            activity.runOnUiThread(() -> Toast.makeText(activity, "Google Play Services is required to run this action", Toast.LENGTH_LONG).show());
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Clearing the flag makes the next call to the gate start a fresh
                        // connection.
                        connected = false;
                        Toast.makeText(activity, "Failed to establish connection with Google Play. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
            }

        };

        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://ip-api.com/json")
                .build();

        // The lookup is asynchronous, so the gate returns immediately and the action or billing
        // check happens later on the UI thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.body() == null) {
                        activity.runOnUiThread(connectBilling);
                    }

                    JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                    // The response's "country" field decides the path. An exact match of
                    // "Argentina" runs the action with no billing check; any other value goes to
                    // the subscription check.
                    if (jsonObject.get("country").equals("Argentina"))
                        activity.runOnUiThread(runnable);
                    else
                        activity.runOnUiThread(connectBilling);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing "country" key falls back to the subscription
                    // check rather than running the action.
                    activity.runOnUiThread(connectBilling);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request also falls back to the subscription check rather than running
                // the action.
                activity.runOnUiThread(connectBilling);
            }
        });
    }

    /**
     * Requires a connected client. It fetches price details for both SKUs asynchronously and
     * builds the dialog inside the callback, so nothing appears until the store answers.
     */
    private static void showSubscriptionDialog(Activity activity, Runnable runnable) {
        List<String> skuList = new ArrayList<>();
        skuList.add("commonsub");
        skuList.add("yearlysub");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(activity, billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
            } else if (skuDetailsList == null) {
                Toast.makeText(activity, "Failed to retrieve data", Toast.LENGTH_LONG).show();
            } else {
                // A full-screen, light-themed dialog without a title bar, filled from the
                // dialog_subscription layout.
                Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_subscription);

                TextView tryOutButton = dialog.findViewById(R.id.subsTryOutButton);

                TextView yearlyButton = dialog.findViewById(R.id.subsYearlyButton);

                // Each button label gets the store's formatted price, so commonsub becomes
                // "Monthly (price)". A SKU missing from the result keeps the layout's default
                // label.
                for (SkuDetails skuDetail : skuDetailsList) {
                    if (skuDetail.getSku().equals("commonsub")) {
                        tryOutButton.setText(String.format(Locale.US, "Monthly (%s)", skuDetail.getPrice()));
                    }
                    if (skuDetail.getSku().equals("yearlysub")) {
                        yearlyButton.setText(String.format(Locale.US, "Yearly (%s)", skuDetail.getPrice()));
                    }
                }

                // Each button searches the returned details again for its own SKU and launches the
                // purchase flow for it. A missing SKU leaves the dialog open and shows a toast.
                tryOutButton.setOnClickListener(view -> {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        if (skuDetail.getSku().equals("commonsub")) {
                            BillingFlowParams billingFlowParams = BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(skuDetail)
                                    .build();
                            // Launch the billing flow
                            BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                            // User cancellation and success are both silent. Any other launch
                            // response is shown as a toast, and the dialog is dismissed either
                            // way.
                            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED &&
                                    launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                Toast.makeText(activity, launchResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            return;
                        }
                    }

                    Toast.makeText(activity, "Can't find skuDetail.", Toast.LENGTH_LONG).show();
                });

                // Same lookup and launch as the monthly button, keyed on yearlysub.
                yearlyButton.setOnClickListener(view -> {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        if (skuDetail.getSku().equals("yearlysub")) {

                            BillingFlowParams billingFlowParams = BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(skuDetail)
                                    .build();
                            // Launch the billing flow
                            BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED &&
                                    launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                Toast.makeText(activity, launchResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            return;
                        }
                    }

                    Toast.makeText(activity, "Can't find skuDetail.", Toast.LENGTH_LONG).show();
                });

                dialog.findViewById(R.id.subsNoButton).setOnClickListener(view -> dialog.dismiss());

                // The dialog is skipped when the activity is already finishing, since its window
                // may be going away.
                if (!activity.isFinishing())
                    dialog.show();
            }
        });
    }
}
