/*
 * Wraps a Google Play Billing client: it connects on construction, reconnects on demand, reads
 * owned purchases and product details, and launches purchase flows. Purchases from a refresh and
 * purchases from a completed flow both go through handlePurchase. handlePurchase hands each
 * purchase to an overridable activation hook and acknowledges it once the hook calls back. A
 * counter per batch turns these per-purchase callbacks into one onPurchaseFinished call, which
 * pairs with the earlier onPurchaseStarted. The billingClient field and the isConnecting flag are
 * shared state, and only connect and release replace or clear the client.
 */
package cz.dornetix.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class StoreBase implements PurchasesUpdatedListener {

    public static final String PREFERENCES_RECEIPT_FILE = "cncb_r_gp";
    public static final String PREFERENCES_INFO_FILE = "cncb_i_gp";
    /**
     * Set while startConnection is in flight, so repeated connect calls do not start a second
     * connection; both setup callbacks clear it.
     */
    private boolean isConnecting = false;

    private BillingClient billingClient;

    /**
     * Application context, so the billing client and SharedPreferences access do not hold on to an
     * activity.
     */
    public Context context;

    /**
     * Starts connecting at once without a listener; updatePurchases and getProductsInfo wait for
     * or retry the connection themselves.
     */
    public StoreBase(Application application) {
        context = application.getApplicationContext();
        connect();
    }

    public void connect() {
        connect(null);
    }

    /**
     * Returns without calling the listener when already connected or connecting. Otherwise it ends
     * any old client first so only one is live, then builds a new one with this object as purchase
     * listener. Pending purchases are enabled, so a purchase can arrive in a non-purchased state.
     */
    public void connect(BillingManager.OnConnectedListener listener) {

        if (isConnected() || isConnecting) return;

        isConnecting = true;
        if (billingClient != null) {
            release();
        }

        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is cleared on every setup outcome.
                isConnecting = false;
                // Response code 0 is OK; on success, owned purchases are synced at once with
                // refreshAll false.
                if (billingResult.getResponseCode() == 0) {
                    // The billing client is ready. You can query purchases here.
                    if (billingClient.isReady()) {
                        updatePurchasesSafe(false);
                    }
                }
                // The listener runs in a later message on this thread's looper, after isConnecting
                // is cleared, and gets the real ready state rather than assuming success.
                new Handler().post(() -> {
                    if (listener != null) listener.onConnected(isConnected());
                });
            }
            @Override
            public void onBillingServiceDisconnected() {
                isConnecting = false;
                new Handler().post(() -> {
                    if (listener != null) listener.onConnected(false);
                });
            }
        });
    }

    public boolean isConnected() {
        return (billingClient != null && billingClient.isReady());
    }

    /**
     * A purchase counts as a subscription only when its JSON has an autoRenewing key; JSON that
     * fails to parse falls to the product branch.
     */
    public boolean isSubscription(Purchase purchase) {
        try {
            JSONObject jObject = new JSONObject(purchase.getOriginalJson());
            return jObject.has("autoRenewing");
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The billing client calls this after a purchase flow. Only an OK result with a non-empty
        // list is handled; other results and empty lists produce no start or finish callbacks.
        if (result.getResponseCode() == 0 && purchases != null) {
            // User completed the purchase.
            if (purchases.size() > 0) {
                onPurchaseStarted(true);

                // Counts completed purchases; the callback that brings the count up to the list
                // size, e.g. the third of three, fires onPurchaseFinished once. The counter is
                // atomic because several callbacks update it.
                final AtomicInteger atomicInteger = new AtomicInteger();

                for (Purchase p : purchases) {
                    handlePurchase(p, () -> {
                        if (atomicInteger.incrementAndGet() >= purchases.size()) {
                            onPurchaseFinished(true);
                        }
                    });
                }
            }
        } else {
            result.getResponseCode();
        }
    }

    /**
     * If the client is not ready, a reconnect is attempted and the sync runs only once it reports
     * ready.
     */
    public void updatePurchases(boolean refreshAll) {
        // onPurchaseStarted fires before the connection check; a failed reconnect finishes it.
        onPurchaseStarted(refreshAll);

        if (isConnected()) {
            updatePurchasesSafe(refreshAll);
        } else {
            connect((connected) -> {
                if (connected) {
                    updatePurchasesSafe(refreshAll);
                } else {
                    onPurchaseFinished(refreshAll);
                }
            });
        }
    }

    /**
     * Needs a ready client. It reads owned subscriptions, then one-time products, synchronously. A
     * type whose outer or inner response code is not 0 adds nothing, so a failed query looks like
     * no purchases of that type.
     */
    private void updatePurchasesSafe(boolean refreshAll) {
        List<Purchase> subsPurchases = null;
        List<Purchase> iapPurchases = null;

        Purchase.PurchasesResult purchasesResult;

        purchasesResult  = billingClient.queryPurchases("subs");
        if ((purchasesResult.getResponseCode() == 0) && (purchasesResult.getBillingResult().getResponseCode() == 0)) {
            subsPurchases = purchasesResult.getPurchasesList();
        }
        purchasesResult  = billingClient.queryPurchases("inapp");
        if ((purchasesResult.getResponseCode() == 0) && (purchasesResult.getBillingResult().getResponseCode() == 0)) {
            iapPurchases = purchasesResult.getPurchasesList();
        }

        List<Purchase> purchases = new ArrayList<>();
        if (subsPurchases != null) purchases.addAll(subsPurchases);
        if (iapPurchases != null) purchases.addAll(iapPurchases);

        if (purchases.size() > 0) {
            final AtomicInteger atomicInteger = new AtomicInteger();

            for (Purchase p : purchases) {
                handlePurchase(p, () -> {
                    if (atomicInteger.incrementAndGet() >= purchases.size()) {
                        onPurchaseFinished(refreshAll);
                    }
                });
            }
        } else {
            // Nothing owned still finishes, so the earlier onPurchaseStarted is matched.
            onPurchaseFinished(refreshAll);
        }
    }

    public void getProductsInfo(List<String> skuIds, BillingManager.ProductInfoListener listener) {
        getProductsInfo(skuIds, 0, listener);
    }

    /**
     * deep counts retries while another connection attempt is in progress. Each retry waits 500
     * ms, and after 10 retries (about 5 s) the request is dropped without calling the listener.
     * When nothing is connecting, it connects itself and queries only if that succeeds.
     */
    private void getProductsInfo(List<String> skuIds, int deep, BillingManager.ProductInfoListener listener) {
        if (isConnected()) {
            getProductsInfoSafe(skuIds, listener);
        } else if (!isConnecting) {
            connect((connected) -> {
                if (connected) {
                    getProductsInfoSafe(skuIds, listener);
                }
            });
        } else {
            if (deep < 10) {
                new Handler().postDelayed(() -> {
                    getProductsInfo(skuIds, deep + 1, listener);
                }, 500);
            }
        }
    }

    /**
     * Queries details for the given IDs as subscriptions only, and caches each item's original
     * JSON in the info preferences file keyed by its SKU, replacing any older entry. The listener
     * is told only on an OK result, after apply() has queued the write, so readers of the same
     * SharedPreferences already see the new values.
     */
    private void getProductsInfoSafe(List<String> skuIds, final BillingManager.ProductInfoListener listener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuIds).setType("subs");
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == 0) {
                if (skuDetailsList != null) {
                    SharedPreferences file = context.getSharedPreferences(PREFERENCES_INFO_FILE, 0);
                    SharedPreferences.Editor prefsEditor = file.edit();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String key = skuDetails.getSku(); // sku
                        skuDetails.getPrice();
                        skuDetails.getType();
                        String value = skuDetails.getOriginalJson();
                        prefsEditor.putString(key, value);
                    }
                    prefsEditor.apply();
                }
                if (listener != null) listener.onProductsInfoReceived();
            }
        });
    }

    public void purchase(String sku, Activity activity) {
        purchaseProduct(sku, "inapp", activity);
    }

    public void subscribe(String sku, Activity activity) {
        purchaseProduct(sku, "subs", activity);
    }

    /**
     * Looks up the SKU's details of the given type, takes the entry whose SKU matches exactly and
     * opens the Play purchase screen with it; an unknown SKU or a null list launches nothing. The
     * outcome arrives later through onPurchasesUpdated.
     */
    private void purchaseProduct(String sku, String productType, Activity activity) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Collections.singletonList(sku));
        params.setType(productType);

        billingClient.querySkuDetailsAsync(
                params.build(),
                (BillingResult billingResult, List<SkuDetails> skuDetailsList) -> {
                    if (skuDetailsList != null) {
                        SkuDetails skuDetails = null;
                        for (SkuDetails s : skuDetailsList) {
                            if (s.getSku().equals(sku)) {
                                skuDetails = s;
                                break;
                            }
                        }
                        if (skuDetails != null) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                        }
                    }
                });
    }

    /**
     * Called only after the activation hook has called back, so a purchase is acknowledged only
     * once the app has granted it.
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Acknowledge the purchase unless it has been acknowledged already
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> result.getResponseCode());
        }
    }

    /**
     * Only purchased-state items are activated, as a subscription or a product according to
     * isSubscription, passing the first SKU and the raw purchase JSON. The completion listener
     * runs only after the hook calls its callback; a hook that never calls back leaves the
     * purchase unacknowledged and the batch counter short.
     */
    public void handlePurchase(Purchase purchase, BillingManager.CompletionListener completionListener) {
        // 1 = purchased state
        if (purchase.getPurchaseState() == 1) {
            if (isSubscription(purchase)) {
                activateSubscription(purchase.getSkus().get(0), purchase.getOriginalJson(), () -> {
                    acknowledgePurchase(purchase);
                    if (completionListener != null) completionListener.onCompleted();
                });
            } else {
                activateProduct(purchase.getSkus().get(0), purchase.getOriginalJson(), () -> {
                    acknowledgePurchase(purchase);
                    if (completionListener != null) completionListener.onCompleted();
                });
            }
        } else if (completionListener != null) {
            // A pending purchase is not activated, but it counts as handled.
            completionListener.onCompleted();
        }
    }

    /**
     * Overridable hook: handlePurchase passes the SKU as the first argument plus the purchase
     * JSON, and waits for listener.onCompleted().
     */
    public void activateSubscription(String token, String response, BillingManager.CompletionListener listener) {
        // TODO: override
    }

    public void activateProduct(String token, String response, BillingManager.CompletionListener listener) {
        // TODO: override
    }

    public void onPurchased(String id, String response, BillingManager.CompletionListener listener) {
        // TODO: override
    }

    /**
     * Receives the refreshAll flag, or true for purchases from a completed flow, before a batch;
     * onPurchaseFinished ends the batch.
     */
    public void onPurchaseStarted(boolean refreshAll) {
        // TODO: override
    }

    public void onPurchaseFinished(boolean refreshAll) {
        // TODO: override
    }

    /**
     * Ends the connection, ignoring any exception, and nulls the client so isConnected reports
     * false and the next connect builds a fresh client.
     */
    public void release() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
        }
        billingClient = null;
    }

}
