package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
