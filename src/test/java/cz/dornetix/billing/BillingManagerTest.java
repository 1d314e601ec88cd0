/*
 * Robolectric tests of BillingManager's receipt upload. The tests hand Play's purchase callback to
 * onPurchasesUpdated themselves, and uploads go to AccountServer through StandInServer. setUp
 * resets the singleton and sets up a manager with an app id, an update callback counted in
 * updates, and a supplier of auth headers. It also installs a listener that records started,
 * purchased and finished in order. The tests cover a single upload that is skipped when repeated,
 * a refused upload that stays unsent, and a restore without Play.
 */
package cz.dornetix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.dornetix.tools.StandInTest;
import cz.dornetix.tools.Tools;
import standin.AccountServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest extends StandInTest {
    /**
     * Sent unchanged as the receipt: the server-side purchaseJson must equal it exactly.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"cz.dornetix.blesk\","
            + "\"productId\":\"premium_month\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
            + "\"purchaseToken\":\"token1\",\"autoRenewing\":true,\"acknowledged\":false}";
    private final List<String> events = new ArrayList<>();
    /**
     * Counts calls of the update callback given to initApp: one after a successful upload, none
     * after a refused one.
     */
    private int updates;
    private BillingManager manager;

    @Before
    public void setUp() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the singleton makes initApp build a fresh manager for each test.
        instance.set(null, null);
        manager = BillingManager.initApp((Application) context, "app7", () -> updates++,
                () -> Collections.singletonMap("CNC-Auth-Token", "auth1"));
        manager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchased(String sku, String token) {
                events.add("purchased " + sku);
            }

            @Override
            public void onPurchaseStarted(boolean success) {
                events.add("started");
            }

            @Override
            public void onPurchaseFinished(boolean success) {
                events.add("finished");
            }
        });
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each round. A
        // timeout message lists the events heard and the requests made.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + ", heard " + events + " " + StandInServer.requests());
    }

    /** Play's answer to a purchase, handed in by the test: Play itself is not reached here. */
    private void playReportsPurchase() throws Exception {
        // Response code 0 is the billing library's OK code.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(PURCHASE, "signature")));
    }

    @Test
    public void purchaseIsUploadedOnceAndReported() throws Exception {
        playReportsPurchase();

        await("finished", () -> events.contains("finished"));
        assertEquals(List.of("started", "purchased premium_month", "finished"), events);
        assertEquals(1, updates);
        List<AccountServer.Receipt> receipts = AccountServer.receipts();
        assertEquals(1, receipts.size());
        assertEquals("app7", receipts.get(0).appId);
        // The receipt carries the id from Tools.getDeviceId.
        assertEquals(Tools.getDeviceId(context), receipts.get(0).deviceId);
        assertEquals(PURCHASE, receipts.get(0).purchaseJson);
        assertEquals("auth1", StandInServer.requests().stream().filter(r -> r.target.contains("mobile_app_purchased"))
                .findFirst().get().header("CNC-Auth-Token"));

        // The same receipt again: already sent, not uploaded twice.
        events.clear();
        playReportsPurchase();
        await("finished", () -> events.contains("finished"));
        // The repeated report still finishes, but the server holds one receipt.
        assertEquals(1, AccountServer.receipts().size());
    }

    @Test
    public void failedUploadIsNotMarkedSent() throws Exception {
        AccountServer.refuseUploads(true);
        playReportsPurchase();

        await("finished", () -> events.contains("finished"));
        assertEquals(List.of("started", "finished"), events);
        // A refused upload is tried three times, and no purchased event or update follows.
        assertEquals(3, StandInServer.requests().stream().filter(r -> r.target.contains("mobile_app_purchased")).count());
        assertEquals(0, updates);

        // Not marked as sent, and no upload left flagged as running: the next update sends it again.
        android.content.SharedPreferences receipts = context.getSharedPreferences("cncb_r_gp", android.content.Context.MODE_PRIVATE);
        // The receipt store keeps a per-product entry, empty until sent, and a sending_ flag per
        // product.
        assertEquals("", receipts.getString("premium_month", ""));
        assertEquals(false, receipts.getBoolean("sending_premium_month", false));
    }

    @Test
    public void restoreWithoutPlayFinishesUnpaid() throws Exception {
        // With no Play purchase reported, an update runs started and then finished and uploads
        // nothing.
        manager.updatePurchases();

        await("finished", () -> events.contains("finished"));
        assertEquals(List.of("started", "finished"), events);
        assertTrue(AccountServer.receipts().isEmpty());
    }
}
