package cz.dornetix.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that the local stand-in server answers: each test serves its own folder. */
public abstract class StandInTest {
    /**
     * Each test gets a new temporary folder, deleted after it, so served files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File content;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        content = temp.newFolder("content");
        // The server is pointed at this test's own folder before every test.
        StandInServer.start(content);
        StandInServer.reset();
    }

    /**
     * Starts the server on the folder before the app starts (from a @BeforeClass), as a device's
     * servers are up before its app. Its TLS takes Conscrypt first, as Robolectric sets it up for
     * each test.
     */
    public static void startBeforeTheApp(File folder) throws Exception {
        // Position 1 puts Conscrypt ahead of every other provider.
        java.security.Security.insertProviderAt(org.conscrypt.Conscrypt.newProvider(), 1);
        StandInServer.start(folder);
    }

    @After
    public void resetServer() throws InterruptedException {
        // Work that the test started in the background ends here, not in the next test.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        StandInServer.reset();
    }

    /** Lets the main looper and background work run for a while. */
    protected static void settle() throws InterruptedException {
        // 60 rounds of 25 ms, about 1.5 s.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The texts of the visible TextViews under the view, one a line: what the screen shows. */
    protected static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        // Hidden TextViews are left out. ViewGroups are walked either way, and the children of a
        // hidden group fail isShown too.
        if (view instanceof android.widget.TextView && view.isShown()) out.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Serves the text at https://host/target (target may hold a query). */
    public static File serve(String host, String target, String text) throws Exception {
        return serve(host, target, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File serve(String host, String target, byte[] data) throws Exception {
        // Parent folders are created, and an existing file is overwritten. This lets a test serve
        // new content at the same URL, as AppVersionTest does.
        File file = StandInServer.contentFile(host, target);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Sets the device's connection: a network type of ConnectivityManager, or -1 for none. */
    protected void setConnection(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type gives no active network at all; any other type gives a connected
        // network of that type and subtype.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }
}
