package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IoSdkTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SDK keeps its instance, store and page state in statics; each test starts afresh.
        for (Class<?> type : new Class<?>[]{IoSdk.class, DeferredRequestStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PageData.setPreviousUrl("");
        PageData.setCurrentUrl("");
        SdkFlags.networkEnabled = false;
        ApiHelper.clearSavedData(context);
    }

    /** Waits until the deferred store holds a request that starts with the prefix; returns all it held. */
    private List<String> awaitStored(String prefix) throws InterruptedException {
        DeferredRequestStore store = DeferredRequestStore.getInstance(context);
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            String request;
            while ((request = store.pollDeferred()) != null) {
                stored.add(request);
            }
            for (String s : stored) {
                if (s.startsWith(prefix)) {
                    return stored;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing stored starting with " + prefix + ", only " + stored);
    }

    private Map<String, Object> page(String url, String title) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", url);
        data.put("page", title);
        return data;
    }

    @Test
    public void pageViewWaitsInDeferredStoreWithoutNetwork() throws Exception {
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        Map<String, Object> data = page("https://www.news.example/a b", "Title");
        data.put("sec_tion", new String[]{"home", "top"});

        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, data);

        List<String> stored = awaitStored("?k[]=proj:pageviews");
        assertTrue(stored.toString(), stored.contains("?k[]=proj:pageviews[pr:,platform:Android,referrer:app,"
                + "domain:news.example,url:https%3A%2F%2Fwww.news.example%2Fa%20b,page:Title,section:home%7Ctop,]&s=key"));
        assertEquals("https://www.news.example/a b", PageData.currentUrl);
        // The settings survive a restart of the process: a new instance is rebuilt from them.
        Field instance = IoSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IoSdk.getInstance(context).trackEvent(EventType.READ_TOP_EVENT, page("https://www.news.example/b", "B"));
        assertTrue(awaitStored("?k[]=proj:read_top").contains("?k[]=proj:read_top[pr:,platform:Android,referrer:app,domain:news.example,url:https%3A%2F%2Fwww.news.example%2Fb,page:B,]&s=key"));
    }

    @Test
    public void invalidEventsBecomeErrorScriptEvents() throws Exception {
        // Not initialised: the placeholder credentials report it.
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, page("https://www.news.example/", "Home"));
        assertTrue(awaitStored("?k[]=YOUR_PROJECT_ID").contains(
                "?k[]=YOUR_PROJECT_ID:error_script[title:IoSdk%20is%20not%20initialized]&s=YOUR_KEY_ID"));

        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        Map<String, Object> noTitle = new LinkedHashMap<>();
        noTitle.put("url", "https://www.news.example/");
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, noTitle);
        assertTrue(awaitStored("?k[]=proj:error_script").contains("?k[]=proj:error_script[title:page%20title%20is%20null]&s=key"));

        Map<String, Object> badValue = page("https://www.news.example/", "Home");
        badValue.put("count", 3);
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, badValue);
        assertTrue(awaitStored("?k[]=proj:error_script").contains("?k[]=proj:error_script[title:additional%20fields%20invalid"
                + "%20params.%20Should%20be%20string%20or%20array%20of%20string]&s=key"));
    }

    @Test
    public void tooLongUrlIsRefused() throws Exception {
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        StringBuilder longUrl = new StringBuilder("https://www.news.example/");
        while (longUrl.length() < 6000) {
            longUrl.append("abcdefghij");
        }

        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, page(longUrl.toString(), "Long"));

        List<String> stored = awaitStored("?k[]=proj:error_script");
        assertTrue(stored.contains("?k[]=proj:error_script[title:url%20length%20is%20too%20long]&s=key"));
        for (String s : stored) {
            assertFalse(s, s.contains(":pageviews["));
        }
    }
}
