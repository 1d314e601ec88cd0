/*
 * Robolectric tests for the purchase screen and the drawer's promo-code entry, run against
 * AccountServer and HTTP answers registered with serve(); they check what the screen shows, when
 * it closes and whether CNCData then reports an active subscription. The offer comes from the "pd"
 * intent extra, or from remote config when the extra is absent. Play's answer to a purchase is
 * handed straight to BillingManager.onPurchasesUpdated. Tests that can change the subscription
 * reset it in finally blocks: they set the device back to SUBSCRIPTION_NONE on AccountServer and
 * re-check through CNCData, so later tests in the same process start unpaid.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.tools.StandInTest;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends StandInTest {

    @Test
    public void offerFromTheExtraAndTermsBeforeBuying() throws Exception {
        // The offer's first product has a price and a button, and the second has only a label. The
        // assertions below rely on the panel keeping the array's order: child 0 is the monthly
        // product and child 1 the yearly one.
        Intent intent = new Intent(context, PurchaseActivity.class).putExtra("pd", "{\"label\":\"Premium\",\"title\":\"Read everything\","
                + "\"products\":[{\"id\":\"premium_month\",\"title\":\"Monthly\",\"price\":\"99 CZK\",\"duration\":\"month\",\"button\":\"Buy\"},"
                + "{\"id\":\"premium_year\",\"title\":\"Yearly\",\"label\":\"Best value\"}]}");
        // setup() takes the activity through create, start and resume, so its views exist before
        // the checks.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        settle();

        // The text under the decor view is gathered into one string, so a contains check does not
        // depend on which view holds a value; the same string is the failure message.
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Read everything"));
        assertTrue(screen, screen.contains("99 CZK"));
        // Only the labelled product shows its label in the tag; the restore button has its own text.
        ViewGroup products = activity.findViewById(R.id.product_panel);
        assertFalse(products.getChildAt(0).findViewById(R.id.featured_tag).isShown());
        assertTrue(products.getChildAt(1).findViewById(R.id.featured_label).isShown());
        assertEquals("Best value", ((TextView) products.getChildAt(1).findViewById(R.id.featured_label)).getText().toString());
        assertEquals(context.getString(R.string.purchase_restore), ((TextView) activity.findViewById(R.id.restore_purchases)).getText().toString());

        // Buying shows the terms first.
        products.getChildAt(0).findViewById(R.id.button).performClick();
        settle();
        // The buy click opened this dialog, so it is the latest one shown.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Agreeing starts the Play subscription, which Play (not reached here) never completes: the screen stays, unpaid.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Agreeing closes the terms, yet the activity neither finishes nor marks the subscription
        // active, because no purchase result arrives.
        assertFalse(terms.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(CNCData.isSubscriptionActive(context));

    }

    @Test
    public void offerFromRemoteConfigAfterARetry() throws Exception {
        // Remote config serves no offer: fetched, this also drops what earlier tests fetched in this process.
        java.net.URL config = new java.net.URL(com.google.firebase.remoteconfig.FirebaseRemoteConfig.FETCH_URL);
        // Host and path are taken from Firebase's own fetch URL, so the empty answer matches the
        // request Remote Config makes.
        serve(config.getHost(), config.getPath(), "{}");
        cz.dornetix.blesk.tools.ConfigManager.forceUpdate(null);
        settle();
        // No "pd" extra here, so the offer must come from the empty config, and the screen shows
        // the purchase-data error.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, new Intent(context, PurchaseActivity.class)).setup().get();
        settle();
        assertEquals(context.getString(R.string.error_purchase_data), ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

        // Remote config serves the offer; the retry fetches it.
        serve(config.getHost(), config.getPath(), "{\"purchase_screen_android\":{\"title\":\"Read on\","
                + "\"products\":[{\"id\":\"premium_year\",\"title\":\"Yearly\",\"price\":\"990 CZK\"}]}}");
        // The error button retries, and this time the served config contains
        // purchase_screen_android.
        activity.findViewById(R.id.error_button).performClick();
        settle();
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("990 CZK"));
    }

    @Test
    public void restoreFindsNothingAndAnUploadedPurchaseClosesTheScreen() throws Exception {
        // The billing manager is a process-wide single instance: here it starts with this test's application.
        java.lang.reflect.Field instance = cz.dornetix.billing.BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field before the activity is built makes the next getInstance create
        // a fresh manager.
        instance.set(null, null);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, new Intent(context, PurchaseActivity.class)
                .putExtra("pd", "{\"products\":[{\"id\":\"premium_month\",\"title\":\"Monthly\"}]}")).setup().get();
        settle();
        // The click-allowed state is reset right before the restore click, as before the other
        // guarded clicks in these files.
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        activity.findViewById(R.id.restore_purchases).performClick();
        settle();
        // With no purchase to restore, the screen stays open and a dialog reports that nothing was
        // found.
        assertFalse(activity.isFinishing());
        String message = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(message, message.contains(context.getString(R.string.purchase_restore_not_found)));

        // Play's answer to a purchase, handed in by the test: Play itself is not reached here.
        com.android.billingclient.api.BillingResult ok = com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(0).build();
        // The Purchase is built from its JSON and a signature string; acknowledged is false and
        // the product is the one offered in the extra.
        java.util.List<com.android.billingclient.api.Purchase> bought = java.util.List.of(new com.android.billingclient.api.Purchase(
                "{\"orderId\":\"GPA.2\",\"packageName\":\"cz.dornetix.blesk\",\"productId\":\"premium_month\",\"purchaseTime\":1700000000000,"
                        + "\"purchaseState\":0,\"purchaseToken\":\"token2\",\"autoRenewing\":true,\"acknowledged\":false}", "signature"));
        // The device id is read before the try, so finally can reset this device's subscription
        // even when an assertion fails.
        String device = cz.dornetix.tools.Tools.getDeviceId(context);
        try {
            // The receipt does not reach the server: the screen stays, unpaid.
            AccountServer.refuseUploads(true);
            cz.dornetix.billing.BillingManager.getInstance(activity).onPurchasesUpdated(ok, bought);
            // Several settle() rounds pass before checking that the refused upload left the screen
            // open and the subscription inactive.
            for (int i = 0; i < 4; i++) settle();
            assertFalse(activity.isFinishing());
            assertFalse(CNCData.isSubscriptionActive(context));

            AccountServer.refuseUploads(false);
            // The same purchase is handed in again, now with uploads accepted.
            cz.dornetix.billing.BillingManager.getInstance(activity).onPurchasesUpdated(ok, bought);
            // The loop stops as soon as the activity finishes, or after 20 rounds, so the
            // assertion after it fails only if no round closed the screen.
            for (int i = 0; i < 20 && !activity.isFinishing(); i++) settle();
            assertTrue(activity.isFinishing());
            // A successful upload ends the screen with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        } finally {
            // The subscription is reset on the server and re-checked locally, so no later test in
            // this process starts subscribed.
            AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_NONE, null, null, false);
            CNCData.checkSubscription(context);
        }
    }

    @Test
    public void promoCodeFromTheDrawerAnswersThroughTheAccountServer() throws Exception {
        // The Facebook init provider is registered under the app's authority before MainActivity
        // is built.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);

        // Without a login the drawer asks for one first.
        nav.getMenu().performIdentifierAction(R.id.menu_promocode, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(context.getString(R.string.promocode_login_text)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the prompt starts LoginActivity, which is read back from the shadow's started
        // intents.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AccountServer.addAccount(new AccountServer.Account("jan@news.example", "secret", "Jan Novak", 0));
        AccountServer.addPromoCode("SUMMER26");
        // The login result is checked as soon as emailLogin returns.
        assertTrue(CNCData.emailLogin("jan@news.example", "secret", main).isSuccessful());
        String device = cz.dornetix.tools.Tools.getDeviceId(context);
        try {
            // codes and answers are read pairwise: an unknown code is invalid, the first SUMMER26
            // is accepted, and the second is reported as already used.
            String[] codes = {"WRONG", "SUMMER26", "SUMMER26"};
            int[] answers = {R.string.promocode_invalid, R.string.promocode_accepted, R.string.promocode_used};
            for (int i = 0; i < codes.length; i++) {
                cz.dornetix.blesk.tools.Tools.resetClickAllowed();
                nav.getMenu().performIdentifierAction(R.id.menu_promocode, 0);
                // Each round opens a new entry dialog from the drawer, and the code is typed into
                // its dialog_promocode field.
                AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
                ((android.widget.EditText) enter.findViewById(R.id.dialog_promocode)).setText(codes[i]);
                enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                settle();
                String answer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                assertTrue(codes[i] + ": " + answer, answer.contains(context.getString(answers[i])));
                // The answer dialog is closed before the next round opens the entry dialog again.
                ShadowDialog.getLatestDialog().dismiss();
            }
            // Only the accepted round can have activated the subscription.
            assertTrue(CNCData.isSubscriptionActive(context));
        } finally {
            // Logging out and resetting the subscription keep the login and the promo result from
            // reaching later tests.
            CNCData.logoutUser(main);
            AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_NONE, null, null, false);
            CNCData.checkSubscription(context);
        }
    }
}
