package cz.dornetix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest extends StandInTest {
    private static final String HOST = "img.media-portal.example";
    private static final String PATH = "/static/data/sport/app-branding/_ver2.json";
    private static final String APP = "cz.dornetix.blesk";

    @Before
    public void setUp() {
        DataUtil.initApp((Application) context);
        // Every case but the last runs on Wi-Fi. The last one switches to mobile with subtype 0
        // (NETWORK_TYPE_UNKNOWN).
        setConnection(ConnectivityManager.TYPE_WIFI, 0);
    }

    /**
     * Wraps the package rules under "And" before serving them. For example, "[{\">=95\":0}]" gives
     * APP_STATUS_OK because 95 >= 95.
     */
    private int status(String versions) throws Exception {
        serve(HOST, PATH, "{\"And\":" + versions + "}");
        return CNCData.getAppVersionStatus(APP, 95, context);
    }

    @Test
    public void servedVersionRulesGiveTheStatus() throws Exception {
        assertEquals(CNCData.APP_STATUS_OK, status("{\"" + APP + "\":[{\">=95\":0}]}"));
        assertFalse(CNCData.canDisplayAppUpdateRecommendation(context));

        // Recommended, shown every third time.
        assertEquals(CNCData.APP_STATUS_UPDATE_RECOMMENDED,
                status("{\"" + APP + "\":[{\">=96\":0},{\"<96\":1,\"freq\":3}]}"));
        // A freq of 3 gives a cycle. The first call allows the recommendation, the second and
        // third refuse it, and the fourth allows it again.
        assertTrue(CNCData.canDisplayAppUpdateRecommendation(context));
        assertFalse(CNCData.canDisplayAppUpdateRecommendation(context));
        assertFalse(CNCData.canDisplayAppUpdateRecommendation(context));
        assertTrue(CNCData.canDisplayAppUpdateRecommendation(context));

        // Version 95 matches "<=95", so code 2, the required update, applies. The ">95" rule would
        // not match.
        assertEquals(CNCData.APP_STATUS_UPDATE_REQUIRED, status("{\"" + APP + "\":[{\"<=95\":2},{\">95\":0}]}"));

        // Terminated, with the texts that the screen shows; the entry is reached through an alias.
        assertEquals(CNCData.APP_STATUS_TERMINATED, status("{\"old\":[{\"=95\":3,\"title\":\"Ended\",\"text\":\"Use the new app\","
                + "\"button\":\"Get it\",\"url\":\"https://www.news.example/app\"}],\"" + APP + "\":\"old\"}"));
        // The texts come back in a fixed order: title, text, button, url.
        assertArrayEquals(new String[]{"Ended", "Use the new app", "Get it", "https://www.news.example/app"},
                CNCData.getAppTerminationData(context));

        // Offline (or on a slow connection) the saved rules still hold.
        setConnection(ConnectivityManager.TYPE_MOBILE, 0);
        // The newly served rule ">0":0 would give OK, so TERMINATED shows that the earlier status
        // is kept.
        assertEquals(CNCData.APP_STATUS_TERMINATED, status("{\"" + APP + "\":[{\">0\":0}]}"));
    }
}
