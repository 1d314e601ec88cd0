/*
 * Robolectric tests on a 1080 × 1920 dp mdpi screen for the app's ad views and VideoAdManager.
 * HTTP answers come from serve, and StandInServer records the requests made. Banner and native
 * slots are checked for a duplicate reload and for what they keep when no ad is filled.
 * VideoAdManager is checked for VAST parsing, following a Wrapper, picking media by connection,
 * tracking beacons and refetching. AdView's WebViewClient is checked for which load errors blank
 * it.
 */
package cz.dornetix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cz.dornetix.tools.StandInTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class AdsTest extends StandInTest {
    private static final String HOST = "www.news.example";

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // Robolectric's main looper runs posted callbacks only when idled, so each round runs
            // them before the condition is checked. At most 200 rounds of 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void adSlotsAskAndKeepTheirPlaceholderWithoutFill() throws Exception {
        List<String> heard = new ArrayList<>();
        AdMobView banner = new AdMobView.Builder(context)
                .setAdUnitId("/0000/news/banner")
                .setAdSizes(new AdSize[]{new AdSize(300, 250)})
                .setPlaceholderSize(new AdSize(300, 250))
                .setPlaceHolderColor(android.R.color.darker_gray)
                .setCustomParams(Collections.singletonMap("section", "home"))
                .setEventListener(new AdMobView.EventListener() {
                    public void onAdLoadRequested(String unitId) { heard.add("requested " + unitId); }
                    public void onAdLoaded(String unitId, AdSize adSize) { heard.add("loaded"); }
                    public void onAdImpression(String unitId, AdSize adSize) { heard.add("impression"); }
                    public void onAdFailedToLoad(String unitId, LoadAdError error) { heard.add("failed " + error.getCode()); }
                })
                .build();
        // The first child is the placeholder: 300 dp at mdpi is 300 px.
        View placeholder = banner.getChildAt(0);
        assertEquals(300, placeholder.getLayoutParams().width);

        banner.requestReload();
        // The second reload, made while the first is pending, adds no second request, as the
        // two-entry list below shows.
        banner.requestReload();
        shadowOf(Looper.getMainLooper()).idle();

        // The listener hears one request and then a no-fill failure, and no load or impression.
        assertEquals(List.of("requested /0000/news/banner", "failed " + LoadAdError.ERROR_CODE_NO_FILL), heard);
        assertFalse(banner.isLoaded());
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        banner.reset();
        banner.requestReload();
        // After reset, requestReload reports its request at once, before any idling, which gives 3
        // entries.
        assertEquals(3, heard.size());

        // A native slot asks too, and its views stay as they were.
        NativeAdView layout = new NativeAdView(context);
        TextView title = new TextView(context);
        title.setId(View.generateViewId());
        title.setText("placeholder");
        ImageView image = new ImageView(context);
        image.setId(View.generateViewId());
        layout.addView(title);
        layout.addView(image);
        NativeAdMobView nativeSlot = new NativeAdMobView.Builder(context).setAdUnitId("/0000/news/native")
                .setLayoutView(layout).setTitleViewId(title.getId()).setImageViewId(image.getId()).build();
        nativeSlot.reload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("placeholder", nativeSlot.getTitleView().getText().toString());
        // With no ad filled, the title keeps its text and the image stays without a drawable.
        assertNull(nativeSlot.getImageView().getDrawable());
        nativeSlot.onDestroy();
    }

    private static String inline(String title, String tracking) {
        // Builds a VAST 3.0 InLine ad: a 5 s skip offset, a 15.5 s duration, one start tracking
        // URL and four media files. They are a 640 × 360 mp4, a 1280 × 720 webm, a 1280 × 720 mp4
        // and a 1920 × 1080 mp4. The tests below get the 1080 mp4 on Wi-Fi and the 720 mp4 on LTE.
        return "<VAST version=\"3.0\"><Ad id=\"" + title + "\"><InLine><AdTitle>" + title + "</AdTitle>"
                + "<Impression>https://analytics.example/imp/" + title + "</Impression>"
                + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:15.500</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">" + tracking + "</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>https://www.news.example/offer</ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">https://img.media-portal.example/" + title + "360.mp4</MediaFile>"
                + "<MediaFile type=\"video/webm\" width=\"1280\" height=\"720\" bitrate=\"900\">https://img.media-portal.example/" + title + ".webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"1280\" height=\"720\" bitrate=\"1500\">https://img.media-portal.example/" + title + "720.mp4</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"1920\" height=\"1080\" bitrate=\"4000\">https://img.media-portal.example/" + title + "1080.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** A new manager, set up as the app does, that has fetched its ads from the path over Wi-Fi. */
    private VideoAdManager fetchAds(String path) throws Exception {
        Field instance = VideoAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Drops the singleton so initApp sets up a new manager with this feed URL.
        instance.set(null, null);
        VideoAdManager.initApp((Application) context, "https://" + HOST + path);
        VideoAdManager manager = VideoAdManager.getInstance();
        // The connection is set before updateData, so the media is picked for Wi-Fi.
        setConnection(ConnectivityManager.TYPE_WIFI, 0);
        manager.updateData();
        await("ads", manager::hasNextAd);
        return manager;
    }

    @Test
    public void videoAdsAreFetchedChosenForTheConnectionAndTracked() throws Exception {
        serve(HOST, "/vast/preroll.xml", "<VAST version=\"3.0\">" + inline("first", "https://analytics.example/start/first")
                .replaceAll("</?VAST[^>]*>", "") + "<Ad id=\"w\"><Wrapper><Impression>https://analytics.example/imp/wrapper</Impression>"
                + "<VASTAdTagURI>https://www.news.example/vast/inline.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
        serve(HOST, "/vast/inline.xml", inline("second", "https://analytics.example/start/second"));
        VideoAdManager manager = fetchAds("/vast/preroll.xml");

        VideoAd first = manager.getNextAd();
        assertEquals("first", first.getTitle());
        assertEquals("https://img.media-portal.example/first1080.mp4", first.getVideoUrl());
        // "00:00:15.500" is 15 s plus 500 ms, which gives 15500 ms, and the skip offset "00:00:05"
        // gives 5000 ms.
        assertEquals(15500, first.getDuration());
        assertEquals(5000, first.getSkipOffset());
        VideoAd second = manager.getNextAd();
        assertEquals("https://img.media-portal.example/second1080.mp4", second.getVideoUrl());
        // The wrapped ad carries the Wrapper's impression first, then its own.
        assertEquals(List.of("https://analytics.example/imp/wrapper", "https://analytics.example/imp/second"), second.getImpressions());

        manager.sendEvent(first, VideoAdManager.EVENT_AD_START);
        // A start event fires the ad's start tracking URL. An impression event fires both
        // impression URLs of the wrapped ad.
        manager.sendEvent(second, VideoAdManager.EVENT_IMPRESSION);
        List<String> beacons = new ArrayList<>();
        await("beacons", () -> {
            beacons.clear();
            // Only requests to the tracking host count, compared by path.
            StandInServer.requests().stream().filter(r -> r.host.equals("analytics.example")).forEach(r -> beacons.add(r.target));
            return beacons.containsAll(List.of("/start/first", "/imp/wrapper", "/imp/second"));
        });

        // After a full round the ads are fetched again, now for a 4G connection.
        setConnection(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        manager.updateIfNeeded();
        // Each check calls getNextAd and so moves on through the ads until an LTE pick, the 720
        // mp4, appears.
        await("new ads", () -> manager.hasNextAd() && manager.getNextAd().getVideoUrl().endsWith("first720.mp4"));
    }

    @Test
    public void aRefetchWithFewerAdsStartsFromItsFirst() throws Exception {
        // Two inline ads are merged into one VAST document by stripping their own VAST tags.
        String two = "<VAST version=\"3.0\">" + inline("a", "https://analytics.example/a").replaceAll("</?VAST[^>]*>", "")
                + inline("b", "https://analytics.example/b").replaceAll("</?VAST[^>]*>", "") + "</VAST>";
        serve(HOST, "/vast/ads.xml", two);
        VideoAdManager manager = fetchAds("/vast/ads.xml");
        // Taking a leaves the position on the second of two ads.
        assertEquals("a", manager.getNextAd().getTitle());

        serve(HOST, "/vast/ads.xml", inline("c", "https://analytics.example/c"));
        // hasNextAd is already true because b is left, so the end of the refetch is detected by
        // the private ads list holding one ad.
        Field ads = VideoAdManager.class.getDeclaredField("ads");
        ads.setAccessible(true);
        manager.updateData();
        await("the new ads", () -> {
            try {
                return ((List<?>) ads.get(manager)).size() == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(manager.hasNextAd());
        // The old position would point past the single new ad; the next ad is c, the first.
        assertEquals("c", manager.getNextAd().getTitle());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            // A fixed subresource URL; only isForMainFrame differs between the two requests.
            public Uri getUrl() { return Uri.parse("https://a.publisher.example/zone1/pixel.gif"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void onlyAFailedPageBlanksTheWebAd() {
        FrameLayout parent = new FrameLayout(context);
        AdView ad = new AdView(context);
        parent.addView(ad, new FrameLayout.LayoutParams(300, 250));
        ad.init();
        // init puts the WebView as the first child of the ad.
        WebView web = (WebView) ad.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        client.onReceivedError(web, request(false), error);
        // An error on a subresource loads nothing.
        assertNull(shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, request(true), error);
        // Only a main-frame error replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }
}
