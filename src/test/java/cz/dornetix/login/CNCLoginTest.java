/*
 * Tests CNCLogin's OpenID sign-in through AppAuth against OpenIdProvider, without a real browser.
 * The login helper catches LoginActivity's authorization intent, builds the response the redirect
 * would carry with a code the provider issued, and returns it as the activity result. The tests
 * check the listener's Login and Logout actions, the stored user and token, and logout through
 * LogoutActivity. They also check a logout when a forced token refresh fails on return to the
 * foreground, and that a LoginActivity given a second request answers with the second payload
 * only.
 */
package cz.dornetix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.dornetix.tools.StandInTest;
import standin.OpenIdProvider;

@RunWith(RobolectricTestRunner.class)
public class CNCLoginTest extends StandInTest {
    /**
     * Actions in the order the listener reports them; the user argument is ignored.
     */
    private final List<CNCLogin.UserAction> actions = new ArrayList<>();
    private final CNCLogin.Listener listener = (user, action) -> actions.add(action);

    @Before
    public void setUp() throws Exception {
        // Resets SessionManager's static instance to null and initialized to false by reflection,
        // so no session carries over from an earlier test; each test then calls initApp again.
        for (String name : new String[]{"instance", "initialized"}) {
            Field field = SessionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : false);
        }
        // The ANDROID_ID set here is the same as the cid passed to LoginActivity in the second
        // test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        installBrowser();
    }

    /** The device has a web browser, which AppAuth opens the login page in. */
    private void installBrowser() {
        // Both are set up: an installed package with a signature, and a resolve entry for a
        // browsable VIEW intent on http, registered for an http URI with empty parts.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(context.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "org.example.browser.Main";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        Intent browse = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(browse, info);
    }

    /**
     * Polls a condition up to 300 times, 50 ms apart (about 15 s), running queued main-looper work
     * before each check, and fails with the given description on timeout.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private void login(Activity host, OpenIdProvider.User user) throws Exception {
        CNCLogin.login(host);
        Intent loginIntent;
        // Started intents are drained until LoginActivity's appears; any others are skipped.
        do {
            loginIntent = shadowOf(host).getNextStartedActivity();
        } while (!loginIntent.getComponent().getClassName().equals(LoginActivity.class.getName()));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        // The login page opens in the browser once the provider's configuration has come.
        Intent[] auth = new Intent[1];
        await("the login page", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            // Each for-result intent started so far is checked in turn; only the one carrying
            // authRequest is kept.
            while ((next = shadowOf(login.get()).getNextStartedActivityForResult()) != null) {
                if (next.intent.hasExtra("authRequest")) {
                    auth[0] = next.intent;
                    return true;
                }
            }
            return false;
        });
        Intent authIntent = auth[0];
        // The request is rebuilt from the authRequest extra, both to check the client id and to
        // build a matching response.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(authIntent.getStringExtra("authRequest"));
        assertEquals(OpenIdProvider.CLIENT_ID, request.clientId);
        // What AppAuth's redirect hands back after the user signed in on the page.
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setAuthorizationCode(OpenIdProvider.issueCode(user)).setState(request.getState()).build();
        // The result is delivered between pause and resume, the order in which a returning result
        // reaches an activity.
        login.pause();
        shadowOf(login.get()).receiveResult(authIntent, Activity.RESULT_OK, response.toIntent());
        login.resume();
        // LoginActivity finishes once it has handled the result, so the activity is then torn
        // down.
        await("the login result", () -> login.get().isFinishing());
        login.pause().stop().destroy();
    }

    @Test
    public void loginLogoutAndForegroundRefresh() throws Exception {
        CNCLogin.initApp((Application) context, false);
        CNCLogin.setListener(listener);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(CNCLogin.isLoggedIn());

        login(host.get(), new OpenIdProvider.User("u1", "jan@news.example", "Jan", "Novak", "https://img.media-portal.example/jan.png"));

        // Login is reported to the listener asynchronously, so the test waits for the action
        // before checking the stored user.
        await("Login", () -> actions.contains(CNCLogin.UserAction.Login));
        assertTrue(CNCLogin.isLoggedIn());
        assertEquals("u1", CNCLogin.getUserId());
        assertEquals("jan@news.example", CNCLogin.getUserEmail());
        assertNotNull(CNCLogin.getAuthToken());

        // Logout clears the user and the tokens.
        CNCLogin.logout(host.get());
        // logout starts LogoutActivity from the host; it is built from the host's next started
        // intent.
        ActivityController<LogoutActivity> logout = Robolectric.buildActivity(LogoutActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        await("Logout", () -> actions.contains(CNCLogin.UserAction.Logout));
        logout.pause().stop().destroy();
        assertFalse(CNCLogin.isLoggedIn());
        assertNull(CNCLogin.getAuthToken());

        // Back in the foreground with an expired token that the server no longer refreshes: logged out.
        login(host.get(), new OpenIdProvider.User("u2", "eva@news.example", "Eva", "Mala", null));
        await("second Login", () -> CNCLogin.isLoggedIn());
        // The stored state is read, marked as needing a refresh and written back, so the next
        // start has to refresh it, while revokeAll makes that refresh fail.
        AuthState state = AuthStateStore.getInstance(context).getState();
        state.setNeedsTokenRefresh(true);
        AuthStateStore.getInstance(context).setState(state);
        OpenIdProvider.revokeAll();
        // Clearing the earlier Logout means only a new one can end the wait below.
        actions.clear();
        host.pause().stop();
        // Stopping and restarting the host brings the app back to the foreground, which starts the
        // refresh.
        host.start();
        await("Logout after refresh", () -> actions.contains(CNCLogin.UserAction.Logout));
        assertFalse(CNCLogin.isLoggedIn());
    }

    @Test
    public void aSecondLoginRequestIsAnsweredWithItsOwnPayload() throws Exception {
        CNCLogin.initApp((Application) context, false);
        List<String> payloads = new ArrayList<>();
        // Records the pld value from the cnd bundle of each login broadcast.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context receiver, Intent answer) {
                payloads.add(((android.os.Bundle) answer.getParcelableExtra("cnd")).getString("pld"));
            }
        }, new IntentFilter(context.getString(R.string.broadcast_event_login)));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("cid", "device1").putExtra("pld", "first")).setup();

        // The second request reaches the same activity through newIntent.
        login.pause().newIntent(new Intent(context, LoginActivity.class).putExtra("cid", "device1").putExtra("pld", "second")).resume();
        // The user comes back from the login page without signing in.
        login.pause().resume();
        await("the answer", () -> !payloads.isEmpty());
        // Exactly one answer arrives, and it carries the second payload.
        assertEquals(List.of("second"), payloads);
    }
}
