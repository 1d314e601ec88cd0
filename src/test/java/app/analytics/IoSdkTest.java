/*
 * Robolectric tests of the analytics SDK. Events go in through IoSdk.trackEvent and become request
 * strings of the form "?k[]=project:event[fields]&s=key". With the network flag off these land in
 * DeferredRequestStore, which awaitStored drains. setUp clears every static the SDK keeps, so no
 * test sees another's state. With the network on, answer puts a recording proxy in place of
 * ApiHelper's static apiService, and each such test puts the real one back in finally.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class IoSdkTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SDK keeps its instance, store and page state in statics; each test starts afresh.
        for (Class<?> type : new Class<?>[]{IoSdk.class, DeferredRequestStore.class}) {
            // Both classes hold their singleton in a private static field named instance. Nulling
            // it lets the next getInstance build a fresh one.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PageData.setPreviousUrl("");
        PageData.setCurrentUrl("");
        SdkFlags.networkEnabled = false;
        // Removes settings saved by an earlier test, since a rebuilt instance reads them back, as
        // the restart step in the first test shows.
        ApiHelper.clearSavedData(context);
    }

    /** Waits until the deferred store holds a request that starts with the prefix; returns all it held. */
    private List<String> awaitStored(String prefix) throws InterruptedException {
        DeferredRequestStore store = DeferredRequestStore.getInstance(context);
        List<String> stored = new ArrayList<>();
        // Up to 200 rounds of 50 ms, about ten seconds, because requests reach the store
        // asynchronously.
        for (int i = 0; i < 200; i++) {
            String request;
            // pollDeferred removes what it returns, so every request read is kept in stored across
            // rounds. Callers then get the whole list, including unrelated requests, and match
            // exact strings with contains.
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
        // LinkedHashMap keeps url before page, the order in which the expected request strings
        // list them.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", url);
        data.put("page", title);
        return data;
    }

    @Test
    public void pageViewWaitsInDeferredStoreWithoutNetwork() throws Exception {
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        Map<String, Object> data = page("https://www.news.example/a b", "Title");
        // The expected string shows this key written as section and the array joined with a bar:
        // home and top become section:home%7Ctop.
        data.put("sec_tion", new String[]{"home", "top"});

        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, data);

        List<String> stored = awaitStored("?k[]=proj:pageviews");
        // The space in the URL becomes %20, and colons and slashes are percent-encoded. The fixed
        // fields pr, platform, referrer and domain come first, and the list ends with ",]&s=key".
        assertTrue(stored.toString(), stored.contains("?k[]=proj:pageviews[pr:,platform:Android,referrer:app,"
                + "domain:news.example,url:https%3A%2F%2Fwww.news.example%2Fa%20b,page:Title,section:home%7Ctop,]&s=key"));
        assertEquals("https://www.news.example/a b", PageData.currentUrl);
        // The settings survive a restart of the process: a new instance is rebuilt from them.
        Field instance = IoSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Only the IoSdk instance is dropped, and initialize is not called again, so proj and key
        // in the read_top string must come from the saved settings.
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
        // No page entry, so the event is reported as "page title is null" instead of being sent.
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, noTitle);
        assertTrue(awaitStored("?k[]=proj:error_script").contains("?k[]=proj:error_script[title:page%20title%20is%20null]&s=key"));

        Map<String, Object> badValue = page("https://www.news.example/", "Home");
        // An Integer value is neither a string nor a string array, so the whole event is replaced
        // by an error_script request.
        badValue.put("count", 3);
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, badValue);
        assertTrue(awaitStored("?k[]=proj:error_script").contains("?k[]=proj:error_script[title:additional%20fields%20invalid"
                + "%20params.%20Should%20be%20string%20or%20array%20of%20string]&s=key"));

        // A null data map is reported as a missing url.
        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, null);
        assertTrue(awaitStored("?k[]=proj:error_script").contains("?k[]=proj:error_script[title:url%20is%20null]&s=key"));
    }

    @Test
    public void tooLongUrlIsRefused() throws Exception {
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        StringBuilder longUrl = new StringBuilder("https://www.news.example/");
        // Grows in ten-character steps from the 25-character prefix: 25 + 598 × 10 gives 6005
        // characters.
        while (longUrl.length() < 6000) {
            longUrl.append("abcdefghij");
        }

        IoSdk.getInstance(context).trackEvent(EventType.PAGE_VIEWS_EVENT, page(longUrl.toString(), "Long"));

        List<String> stored = awaitStored("?k[]=proj:error_script");
        assertTrue(stored.contains("?k[]=proj:error_script[title:url%20length%20is%20too%20long]&s=key"));
        // The refused event must leave no page view request behind, only the error.
        for (String s : stored) {
            assertFalse(s, s.contains(":pageviews["));
        }
    }

    /** Answers the SDK's requests in place of the server, with success while the flag is set; returns the URLs it got. */
    private List<String> answer(AtomicBoolean success) throws Exception {
        // A copy-on-write list, because the proxy adds URLs from whichever threads run the calls
        // while the test thread reads the list in await.
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Every method invoked on the proxied Call records url and returns a Response. On failure
        // it sleeps 20 ms first and returns a 500 with an empty body.
        RequestApi api = url -> (Call<Void>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Call.class}, (proxy, method, args) -> {
            sent.add(url);
            if (success.get()) return Response.success(null);
            Thread.sleep(20);
            return Response.error(500, ResponseBody.create(null, ""));
        });
        useApi(api);
        return sent;
    }

    /** Makes the SDK's senders use this service; null brings back the real one. */
    private static void useApi(RequestApi api) throws Exception {
        Field service = ApiHelper.class.getDeclaredField("apiService");
        service.setAccessible(true);
        // apiService is static, so set takes a null target object.
        service.set(null, api);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks again after the loop so that the assertion message names what timed out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    @Test
    public void storedRequestsWaitAfterAFailedBatchAndGoOutInBatches() throws Exception {
        AtomicBoolean success = new AtomicBoolean(false);
        List<String> sent = answer(success);
        try {
            IoSdk.initialize(context, "proj", "key", "news.example", null, false);
            DeferredRequestStore store = DeferredRequestStore.getInstance(context);
            // The requests are submitted only once the store reports it has loaded.
            await("the store", store::isLoaded);
            // Six stored page views; two fill a batch.
            String pad = String.join("", Collections.nCopies(2500, "x"));
            // Each request is 24 + 1 + 2500 + 8 = 2533 characters.
            for (String page : new String[]{"a", "b", "c", "d", "e", "f"}) store.submitRequest("?k[]=proj:pageviews[url:" + page + pad + ",]&s=key");
            // Turned on only after all six are stored, so none of them is sent on submission.
            SdkFlags.networkEnabled = true;

            // The server fails: the first batch is retried, then the stored requests wait and the event goes on.
            IoSdk.getInstance(context).trackEvent(EventType.READ_TOP_EVENT, page("https://www.news.example/b", "B"));
            await("the event after the failed batch", () -> sent.stream().anyMatch(u -> u.startsWith("?k[]=proj:read_top")));
            // The failed batch comes back: the store again holds at least the six requests.
            await("the stored requests", () -> store.isLoaded() && store.getDeferredCount() >= 6);

            // The server answers: every batch starts with its separator.
            success.set(true);
            // Cleared so that only the sends made after the server starts succeeding are counted.
            sent.clear();
            IoSdk.getInstance(context).trackEvent(EventType.READ_TOP_EVENT, page("https://www.news.example/c", "C"));
            await("the event after the batches", () -> sent.stream().anyMatch(u -> u.contains("www.news.example%2Fc")));
            List<String> batches = new ArrayList<>();
            // Batches are told apart by the padding, which the read_top event URLs lack.
            for (String url : sent) if (url.contains(pad)) batches.add(url);
            // Six requests, two per batch, make three batches. They start with a, c and e, the
            // order in which the requests were stored.
            assertEquals(sent.toString(), 3, batches.size());
            assertTrue(batches.get(0), batches.get(0).startsWith("&/?k[]=proj:pageviews[url:a") && batches.get(0).contains("&/?k[]=proj:pageviews[url:b"));
            assertTrue(batches.get(1), batches.get(1).startsWith("&/?k[]=proj:pageviews[url:c"));
            assertTrue(batches.get(2), batches.get(2).startsWith("&/?k[]=proj:pageviews[url:e"));
        } finally {
            // Restores the flag and the real service even when an assertion fails, for the tests
            // that follow.
            SdkFlags.networkEnabled = false;
            useApi(null);
        }
    }

    @Test
    public void rotationKeepsTheSettingsAndLeavingClearsThem() throws Exception {
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        SessionTracker first = IoSdk.getInstance(context).getTracker();
        // A second initialize replaces the tracker taken from the first.
        IoSdk.initialize(context, "proj", "key", "news.example", null, false);
        // The replaced tracker's timer is stopped.
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer has been
            // cancelled, so reaching the next line means the timer still runs.
            first.timer.schedule(new java.util.TimerTask() { public void run() { } }, 1000);
            throw new AssertionError("the first tracker's timer still runs");
        } catch (IllegalStateException expected) {
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("shared_pref_io_sdk_data", Context.MODE_PRIVATE);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        // recreate is a configuration change such as rotation: the saved project id stays.
        screen.recreate();
        assertEquals("proj", prefs.getString("shared_key_project_id", null));
        // Ending the activity without recreating it clears the saved project id.
        screen.pause().stop().destroy();
        assertEquals(null, prefs.getString("shared_key_project_id", null));
    }
}
