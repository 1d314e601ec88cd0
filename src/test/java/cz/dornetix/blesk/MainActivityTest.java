package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    @org.junit.Before
    public void startProviders() {
        // What the device does at process start: the Facebook SDK's init provider runs.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
    }

    @Test
    public void startShowsTheServedHomePageWithItsTabs() throws Exception {
        serve("www.news.example", "/app_export/difflayout/mobilapp5", "{\"articles\":[{\"id\":1,\"title\":\"Top story\",\"date\":1700000000,\"img\":\"https://img.media-portal.example/1.jpg\"}],"
                + "\"categories\":[{\"id\":10,\"name\":\"Sport\",\"color\":\"00AA00\",\"articles\":[]}]}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertTrue(tabs.getTabCount() >= 2);
        assertEquals("Sport", String.valueOf(tabs.getTabAt(1).getText()));
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    @Test
    public void terminatedVersionShowsItsScreenWithTheServedTexts() throws Exception {
        setConnection(ConnectivityManager.TYPE_WIFI, 0);
        serve("img.media-portal.example", "/static/data/sport/app-branding/_ver2.json", "{\"And\":{\"cz.dornetix.blesk\":"
                + "[{\"<=95\":3,\"title\":\"App ended\",\"text\":\"Please use our new app.\",\"button\":\"Get it\",\"url\":\"https://www.news.example/app\"}]}}");

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        android.view.View screen = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof cz.dornetix.blesk.fragment.AppUpdateFragment).findFirst().get().getView();
        assertEquals("App ended", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Please use our new app.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        assertEquals("Get it", ((TextView) screen.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("newsapp://clanek/101")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/premium/")));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineDownloadFromTheMenu() throws Exception {
        standin.StandInServer.start(new java.io.File("stubs/sample"));
        cz.dornetix.blesk.tools.SettingsManager.setOfflineDialogDisplayed(true, context);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        shadowOf(activity).clickMenuItem(R.id.action_download);
        assertTrue(App.getDataManager().isDownloadingOffline());
        for (int i = 0; i < 200 && App.getDataManager().isDownloadingOffline(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(!App.getDataManager().isDownloadingOffline());
        for (int id : new int[]{101, 102, 201, 301}) {
            assertTrue("article " + id, App.getDataManager().getArticleCache().get(new cz.dornetix.blesk.model.Article(id, 1)) != null);
        }
    }
}
