/*
 * Exercises CNCData against AccountServer and StandInServer. It covers subscription checks and how
 * their status sets premium, ad and archive access, promo codes, push token registration and one
 * analytics event. CNCData keeps the last subscription state it read, and the getters report that
 * state, so each checkSubscription result depends on what AccountServer holds for the device id at
 * that moment. Where a step needs the device offline, the test calls setConnection(-1, 0) first.
 */
package cz.dornetix.blesk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.analytics.EventType;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.tools.StandInTest;
import cz.dornetix.tools.Tools;
import standin.AccountServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CNCDataTest extends StandInTest {

    @Test
    public void subscriptionGatesPremiumAdsAndArchive() {
        // The device id is the key AccountServer stores subscriptions and push tokens under.
        String device = Tools.getDeviceId(context);
        CNCData.checkSubscription(context);
        // With nothing stored for the device, the subscription is not active and ads stay enabled.
        assertFalse(CNCData.isSubscriptionActive(context));
        assertTrue(CNCData.adsEnabled(context));
        // The subscription request carries the device id in its CNC-Device-ID header.
        // findFirst().get() throws if no request under that path was made.
        assertEquals(device, StandInServer.requests().stream().filter(r -> r.target.startsWith("/app_export/subscription/"))
                .findFirst().get().header("CNC-Device-ID"));

        AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_ACTIVE, "premium_month", "2030-01-31", false);
        CNCData.checkSubscription(context);
        assertTrue(CNCData.isSubscriptionActive(context));
        // An active monthly subscription turns ads off but does not grant the archive.
        assertFalse(CNCData.adsEnabled(context));
        assertFalse(CNCData.isArchiveSubscriptionActive(context));
        assertEquals("premium_month", CNCData.getSubscriptionId());

        // On hold: not active; kept for the next start, read back offline.
        AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_ON_HOLD, "premium_month", "2030-01-31", true);
        CNCData.checkSubscription(context);
        assertFalse(CNCData.isSubscriptionActive(context));
        // An in-grace yearly subscription, with the last flag set as for the on-hold one.
        AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_IN_GRACE, "premium_year", "2030-02-28", true);
        CNCData.checkSubscription(context);
        setConnection(-1, 0);
        CNCData.checkSubscription(context);
        // After the connection change, the stored in-grace yearly state is read back offline. It
        // grants the archive, and its status is kept.
        CNCData.checkSubscriptionOffline(context);
        assertTrue(CNCData.isArchiveSubscriptionActive(context));
        assertEquals(CNCData.SUBSCRIPTION_IN_GRACE, CNCData.getSubscriptionStatus());
    }

    @Test
    public void promoCodeIsAcceptedOnceAndRefusedOtherwise() {
        AccountServer.addPromoCode("SUMMER");

        // Return codes as traced here: -1 for a code the server does not know, 2 when the code is
        // accepted, and 1 when the same code is sent again.
        assertEquals(-1, CNCData.sendPromoCode("WINTER", context));
        assertEquals(2, CNCData.sendPromoCode("SUMMER", context));
        assertEquals(1, CNCData.sendPromoCode("SUMMER", context));
        // An accepted code shows up as an active subscription on the next check.
        CNCData.checkSubscription(context);
        assertTrue(CNCData.isSubscriptionActive(context));
        setConnection(-1, 0);
        // After setConnection(-1, 0), sending returns -2.
        assertEquals(-2, CNCData.sendPromoCode("SUMMER", context));
    }

    @Test
    public void pushTokenIsSentAndDeleted() {
        String device = Tools.getDeviceId(context);

        // Sending stores the token on the server under the device id and records in the settings
        // that it was sent; deleting reverses both.
        CNCData.sendPushTokenToServer("token-1", context);
        assertEquals("token-1", AccountServer.pushToken(device));
        assertTrue(SettingsManager.wasPushTokenSent(context));

        CNCData.deletePushToken("token-1", context);
        assertNull(AccountServer.pushToken(device));
        assertFalse(SettingsManager.wasPushTokenSent(context));
    }

    @Test
    public void articleEventReachesTheAudienceServer() throws Exception {
        // The device's network comes up: the analytics SDK hears it through its network callback.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        // Only callbacks registered by this point are told that the network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        Article article = new Article(21, 1);
        article.setTitle("Long read");

        Analytics.ioSdkArticleEvent(article, EventType.READ_TOP_EVENT);

        // The event is sent in the background, so the log is polled up to 100 times, idling the
        // main looper each round, for the event's marker.
        for (int i = 0; i < 100 && StandInServer.requests().stream().noneMatch(r -> r.target.contains(":read_top[")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The match checks the analytics host, the event name and the article's URL-encoded
        // address in the target, with the request list as the failure message.
        assertTrue(StandInServer.requests().toString(), StandInServer.requests().stream().anyMatch(r -> r.host.equals("analytics.example")
                && r.target.contains(":read_top[") && r.target.contains("url:https%3A%2F%2Fwww.news.example%2Fclanek%2F21")));
    }
}
