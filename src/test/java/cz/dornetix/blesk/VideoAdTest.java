/*
 * Checks that the preroll ad the app fetches at start-up plays before a requested video, and that
 * its impression is reported. The class does not extend StandInTest. Instead, class-level setup
 * starts the server before the app and serves a VAST document at the host and path of
 * App.URL_VIDEO_AD_DEF, and the served file is deleted after the tests. The test waits for
 * VideoAdManager to hold an ad, then opens the player. It checks that the ad's media file plays
 * and its impression URL is requested, then completes the ad and checks that the same view
 * switches to the video.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import cz.dornetix.ads.VideoAdManager;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.tools.StandInTest;
import standin.StandInServer;

/** The VAST preroll that the app fetches at its start plays before a video. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * The file the served response is stored in, kept so the class teardown can delete it.
     */
    private static File preroll;

    /** Before the app starts, the stand-in serves a preroll at the address the app asks. */
    @BeforeClass
    public static void servePreroll() throws Exception {
        // The content directory is a fresh temporary one, so this class does not depend on the
        // stub directories other tests use.
        StandInTest.startBeforeTheApp(Files.createTempDirectory("content").toFile());
        // URL.getFile gives the path together with the query, so the served entry matches the
        // app's request for the default ad URL exactly.
        URL url = new URL(App.URL_VIDEO_AD_DEF);
        preroll = StandInTest.serve(url.getHost(), url.getFile(), "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdTitle>Preroll</AdTitle>"
                + "<Impression>https://pubads.g.doubleclick.net/pcs/view?imp=1</Impression><Creatives><Creative>"
                + "<Linear skipoffset=\"00:00:05\"><Duration>00:00:15</Duration><MediaFiles><MediaFile type=\"video/mp4\" "
                + "width=\"640\" height=\"360\" bitrate=\"500\">https://img.media-portal.example/ad360.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
    }

    @AfterClass
    public static void dropPreroll() {
        preroll.delete();
    }

    @Test
    public void prerollFetchedAtTheStartPlaysBeforeTheVideo() throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), for the ad fetched at start-up. On
        // timeout the loop ends silently and the assertions below then fail.
        for (int i = 0; i < 100 && !VideoAdManager.getInstance().hasNextAd(); i++) Thread.sleep(50);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.openVideo(new Video("", "https://img.media-portal.example/31.mp4"), host);
        // openVideo only starts an intent from the host activity; the player is built from the
        // intent the host's shadow recorded.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The VideoView is the first child of the first child of the content view, which ties this
        // lookup to the player's layout.
        ViewGroup screen = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        VideoView view = (VideoView) screen.getChildAt(0);

        assertEquals("https://img.media-portal.example/ad360.mp4", shadowOf(view).getVideoURIString());
        // The impression is requested asynchronously, so the server's request log is polled for
        // its path and query before the assertion.
        for (int i = 0; i < 100 && StandInServer.requests().stream().noneMatch(r -> r.target.equals("/pcs/view?imp=1")); i++) Thread.sleep(50);
        assertTrue(StandInServer.requests().toString(), StandInServer.requests().stream().anyMatch(r -> r.target.equals("/pcs/view?imp=1")));

        // Ending the ad, with a null player, must switch the same view to the requested video's
        // URL.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals("https://img.media-portal.example/31.mp4", shadowOf(view).getVideoURIString());
    }
}
