/*
 * Tests two paths through the app's data layer. In the first, a VideoDataTask resolves the file
 * URLs of a video that has none. It picks one according to the stored quality setting and starts
 * VideoPlayerActivity from the host, while the test idles the main looper and polls for the
 * started intent. In the second, accounts registered on AccountServer are logged in by email
 * through CNCData. CNCData returns a result code for each account state and keeps a login state
 * that logoutUser clears.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.util.VideoDataTask;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.StandInTest;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAndLoginTest extends StandInTest {

    @Test
    public void videoUrlIsResolvedAndThePlayerOpens() throws Exception {
        // The server answers with two files for video 31, at 360 and 720.
        serve("www.video-portal.example", "/embed/0/getVideoUrl?format=json&ids=31",
                "{\"31\":{\"files\":{\"360\":\"https://img.media-portal.example/31-360.mp4\",\"720\":\"https://img.media-portal.example/31-720.mp4\"}}}");
        // Quality 480 lies between the two served files; the assertion below expects the 360 file
        // to be chosen.
        SettingsManager.setVideoQuality(480, context);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Video video = Video.fromJson(new JSONObject("{\"id\":31,\"title\":\"Clip\",\"premium\":1}"));
        // A video built from this JSON has no files, so the task has to fetch them from the
        // server.
        assertFalse(video.hasVideoFiles());

        new VideoDataTask(video, "101", host).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Intent player = null;
        // Each round runs work posted to the main looper and then checks for a started activity,
        // for up to 100 rounds 50 ms apart.
        for (int i = 0; i < 100 && player == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            player = shadowOf(host).getNextStartedActivity();
        }

        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://img.media-portal.example/31-360.mp4", player.getStringExtra("url"));
    }

    @Test
    public void emailLoginWithTheAccountServer() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument differs per account: 0 for the one that can log in, and two negative
        // values for the accounts expected to return the blocked and the terms results below.
        AccountServer.addAccount(new AccountServer.Account("jan@news.example", "secret", "Jan Novak", 0));
        AccountServer.addAccount(new AccountServer.Account("old@news.example", "secret", "Old Reader", -102));
        AccountServer.addAccount(new AccountServer.Account("new@news.example", "secret", "New Reader", -110));

        // A wrong password, a blocked account and unconfirmed terms each return their own code,
        // and none of them leaves a user logged in.
        assertEquals(DataManager.RESULT_WRONG_PASSWORD, CNCData.emailLogin("jan@news.example", "wrong", host).getResultCode());
        assertEquals(DataManager.RESULT_ACCOUNT_BLOCKED, CNCData.emailLogin("old@news.example", "secret", host).getResultCode());
        DataResponse terms = CNCData.emailLogin("new@news.example", "secret", host);
        assertEquals(DataManager.RESULT_CONFIRM_TERMS, terms.getResultCode());
        assertTrue(terms.getMessage().length() > 0);
        assertFalse(CNCData.isLoggedIn());

        assertTrue(CNCData.emailLogin("jan@news.example", "secret", host).isSuccessful());
        assertTrue(CNCData.isLoggedIn());
        // The initials are derived from the logged-in account's display name.
        assertEquals("JN", CNCData.getUserInitials());
        // After login, the user parameters that CNCData builds carry the CNC-Auth-Token header.
        assertTrue(CNCData.getUserParams(context).containsKey("CNC-Auth-Token"));

        CNCData.logoutUser(host);
        assertFalse(CNCData.isLoggedIn());
    }
}
