/*
 * Drives ArticleActivity through Robolectric against content served by StandInServer, either from
 * the stubs/sample tree loaded before each test or from the tests' own serve calls. Each test
 * opens the screen through ArticleActivity.openArticle from a bare host activity and builds the
 * activity from the Intent that call started. It then fires onPageFinished on every article
 * WebView so that the pages count as loaded. The visible page is found by matching its Integer tag
 * to the ViewPager's current item, and body links are handed to the WebView client's
 * shouldOverrideUrlLoading. Tests that subscribe put back the no-subscription state in a finally
 * block, so that later tests start unsubscribed.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.ui.ArticlePageView;
import cz.dornetix.blesk.ui.FeedView;
import cz.dornetix.tools.StandInTest;
import standin.AccountServer;
import standin.StandInServer;

/** The reading screen: article pages with their header, body, lock, gallery strip, feed card and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ArticleActivityTest extends StandInTest {

    @Before
    public void sample() throws Exception {
        // Every test starts with the files under stubs/sample being served; serveArticle601
        // restarts the server on content instead.
        StandInServer.start(new File("stubs/sample"));
        // Registers the Facebook SDK's init provider under the app's authority before any activity
        // is built.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
    }

    /**
     * Builds an Article from the minimal JSON the model reads: the id, the title "t" plus the id,
     * a fixed Unix date and the given link. The tests pass an empty link for articles served here
     * and an outside URL for articles that openArticle is expected to leave out of the list.
     */
    private static Article article(int id, String link) throws Exception {
        return Article.fromJson(new JSONObject("{\"id\":" + id + ",\"title\":\"t" + id + "\",\"date\":1765500000,\"link\":\"" + link + "\"}"));
    }

    /**
     * Starts the screen the way the app does and returns the started Intent without running it;
     * the tests read the list from "rel" and the index from "art". resetClickAllowed is called
     * first, as it is before every click whose started Intent these tests check.
     */
    private Intent opened(int index, ArrayList<Article> list) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        ArticleActivity.openArticle(index, list, host);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Collects, depth first with each parent before its children, every view at or under view that
     * is an instance of type. The same out list is filled and returned, so callers pass a fresh
     * one.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** Opens the screen on the articles and lets each page's body finish loading, as the WebView reports it. */
    private ArticleActivity show(int index, int... ids) throws Exception {
        ArrayList<Article> list = new ArrayList<>();
        for (int id : ids) list.add(article(id, ""));
        // The activity is built from the Intent openArticle started, so its extras arrive exactly
        // as openArticle packed them.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, opened(index, list)).setup().get();
        settle();
        // Only the body WebViews, identified by R.id.article_webview, are told that the page
        // finished; every page gets the same fixed URL.
        for (WebView web : views(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>())) {
            if (web.getId() == R.id.article_webview) shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.tabloid.example");
        }
        // A second settle lets whatever the finished loads start run before the tests look at the
        // views.
        settle();
        return activity;
    }

    private static ArticlePageView currentPage(ArticleActivity activity) {
        // The ViewPager keeps neighbouring pages attached, so the visible page is the one whose
        // tag, an Integer position, equals getCurrentItem(). Returns null when no page matches,
        // and a page whose tag is not an Integer fails the cast.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (ArticlePageView page : views(pager, ArticlePageView.class, new ArrayList<>())) {
            if ((int) page.getTag() == pager.getCurrentItem()) return page;
        }
        return null;
    }

    /** A link tapped in the current article's body, as its WebView hands it on. */
    private static Intent tapLink(ArticleActivity activity, String url) {
        WebView web = currentPage(activity).findViewById(R.id.article_webview);
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        // The client must take over the URL by returning true rather than let the WebView load it;
        // the URL is the failure message, so a failure names the link.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // This is the screen the client started for the link, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pageShowsHeaderBodyAndRelatedAndPagesToTheNext() throws Exception {
        // Opens articles 101 and 102 on 101. Its page must show its own title and also the title
        // of 102, "Storm expected tonight".
        ArticleActivity activity = show(0, 101, 102);
        String page = texts(currentPage(activity));
        assertTrue(page, page.contains("City opens a new library"));
        assertTrue(page, page.contains("Storm expected tonight"));
        // A free article has no lock button anywhere in the window.
        assertNull(activity.findViewById(R.id.lock_button));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Moving the pager on by one makes 102's page the current one, so its title view shows
        // 102's title.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        assertEquals("Storm expected tonight", ((TextView) currentPage(activity).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void droppedLinksBeforeTheTappedArticleKeepItsPlace() throws Exception {
        ArrayList<Article> list = new ArrayList<>();
        // Three articles with outside links come ahead of article 101, which sits at index 3.
        for (int i = 0; i < 3; i++) list.add(article(900 + i, "https://www.news.example/elsewhere"));
        list.add(article(101, ""));
        list.add(article(102, ""));

        Intent intent = opened(3, list);

        // The list sent under "rel" may be shorter than the one passed in, so "art" has to index
        // that list and still name 101. For example, if all three outside links were left out,
        // "art" would be 0, not 3.
        ArrayList<Article> kept = intent.getParcelableArrayListExtra("rel");
        assertEquals(101, kept.get(intent.getIntExtra("art", -1)).getId());
    }

    @Test
    public void premiumArticleIsLockedUntilTheTestSubscribes() throws Exception {
        // Article 103 shows a lock whose button opens PurchaseActivity, next to a login button
        // that opens LoginActivity.
        ArticleActivity activity = show(0, 103);
        activity.findViewById(R.id.lock_button).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.button_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        String device = cz.dornetix.tools.Tools.getDeviceId(context);
        // Marks this device's subscription as active on AccountServer, and checkSubscription then
        // makes the app read it, so the article opened next shows no lock and shows its text.
        AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_ACTIVE, "premium_month", "2030-01-31", false);
        CNCData.checkSubscription(context);
        try {
            activity = show(0, 103);
            assertNull(activity.findViewById(R.id.lock_button));
            assertTrue(texts(currentPage(activity)).contains("Interview with the mayor"));
        } finally {
            // Restores no subscription and makes the app read it again even if an assertion
            // failed, so that later tests find article 103 locked.
            AccountServer.setSubscription(device, CNCData.SUBSCRIPTION_NONE, null, null, false);
            CNCData.checkSubscription(context);
        }
    }

    /** Article 601: a gallery, a live feed, a free and a premium video, and the given extra fields. */
    private int serveArticle601(String extra) throws Exception {
        // Serves article 601's JSON and its separate body. extra is spliced in right after "flag",
        // so it must be empty or end with a comma, as the callers' strings do.
        StandInServer.start(content);
        serve("www.news.example", "/app_export/difflayout/mobilapp5/clanek/601", "{\"id\":601,\"title\":\"Photos and live\",\"flag\":11," + extra
                + "\"gallery\":{\"id\":401,\"photos\":2,\"items\":[{\"thumb\":\"t1\",\"img\":\"i1\",\"text\":\"One\"},{\"thumb\":\"t2\",\"img\":\"i2\",\"text\":\"Two\"}]},"
                + "\"video\":[{\"id\":31,\"title\":\"Clip\",\"files\":{\"360\":\"https://img.media-portal.example/31.mp4\"}},"
                + "{\"id\":32,\"title\":\"Paid\",\"premium\":1,\"files\":{\"360\":\"https://img.media-portal.example/32.mp4\"}}],"
                + "\"online\":{\"id\":7,\"title\":\"Live from the derby\"}}");
        serve("www.news.example", "/app_export/difflayout/mobilapp5body/clanek/601", "<p>Body</p>");
        return 601;
    }

    @Test
    public void galleryStripAndFeedCardOpenTheirScreens() throws Exception {
        // serveArticle601 returns 601, so show opens a single page for that article.
        ArticleActivity activity = show(0, serveArticle601(""));

        // Clicking the gallery strip opens PhotoGalleryActivity with the article id under "aid".
        currentPage(activity).findViewById(R.id.gallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(601, gallery.getIntExtra("aid", 0));

        // The feed card is the first FeedView on the page and must be visible; its button opens
        // FeedActivity.
        FeedView card = views(currentPage(activity), FeedView.class, new ArrayList<>()).get(0);
        assertTrue(card.isShown());
        // The click state is reset again because the gallery click came just before.
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        card.findViewById(R.id.button).performClick();
        assertEquals(FeedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagRowOpensTheTagListAndKeepsItsTagsInTheCacheFile() throws Exception {
        // Adds an author and two tags whose URLs end in the segments volby and praha.
        ArticleActivity activity = show(0, serveArticle601("\"author\":\"Jan\",\"tags\":[{\"title\":\"Elections\",\"url\":\"https://www.news.example/tag/volby\"},"
                + "{\"title\":\"Prague\",\"url\":\"https://www.news.example/tag/praha\"}],"));
        ViewGroup row = currentPage(activity).findViewById(R.id.tag_content);
        assertTrue(row.isShown());
        // texts ends each text with a newline, so the two tags read "Elections\nPrague\n" in the
        // order they were served.
        assertEquals("Elections\nPrague\n", texts(row));

        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        // Child 1 is the second tag. The Category sent under "ctg" is named after the last path
        // segment of the tag URL, here "praha", not after the title "Prague".
        row.getChildAt(1).performClick();
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("praha", ((cz.dornetix.blesk.model.Category) tag.getParcelableExtra("ctg")).getName());

        // The article cache's entry for 601 points at a file; reading it back must give the tags
        // with their URLs, checked here for tag 1.
        Article cached = new Article(601, 1);
        assertTrue(Article.readFromFile(cached, new File(App.getDataManager().getArticleCache().get(cached).getFile())));
        assertEquals("https://www.news.example/tag/praha", cached.getTags().get(1).getUrl());
    }

    @Test
    public void menuChangesTextSizeSharesAndSaves() throws Exception {
        // The size starts at 1, so one plus gives 2 and two minus steps give 0, which shows that
        // each press moves the size by exactly one.
        SettingsManager.setTextSize(1, context);
        ArticleActivity activity = show(0, 101);
        // Opens the screen's own menu panel, whose entries are views looked up by id.
        shadowOf(activity).clickMenuItem(R.id.action_menu);

        activity.findViewById(R.id.menu_size_plus).performClick();
        assertEquals(2, SettingsManager.getTextSize(context));
        activity.findViewById(R.id.menu_size_minus).performClick();
        activity.findViewById(R.id.menu_size_minus).performClick();
        assertEquals(0, SettingsManager.getTextSize(context));

        activity.findViewById(R.id.menu_share).performClick();
        // Sharing starts a chooser that wraps the ACTION_SEND Intent in EXTRA_INTENT; the shared
        // text ends with the article id 101.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("101"));

        activity.findViewById(R.id.menu_save).performClick();
        // Saving stores the article so that isArticleSaved finds it, and a newly built
        // SavedActivity lists its title.
        assertTrue(App.getDataManager().isArticleSaved(new Article(101, 1)));
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class).setup().get();
        settle();
        assertTrue(texts(saved.getWindow().getDecorView()).contains("City opens a new library"));
    }

    @Test
    public void linksInTheBodyOpenTheirScreens() throws Exception {
        ArticleActivity activity = show(0, 101);

        // A link to article 102 opens a new ArticleActivity whose "art" index names 102 in the
        // list it sends.
        Intent linked = tapLink(activity, "cnc-article:102");
        assertEquals(ArticleActivity.class.getName(), linked.getComponent().getClassName());
        ArrayList<Article> list = linked.getParcelableArrayListExtra("rel");
        assertEquals(102, list.get(linked.getIntExtra("art", -1)).getId());

        // For article 301 the test checks the first entry of the list that is sent.
        Intent other = tapLink(activity, "cnc-article:301");
        assertEquals(301, ((Article) other.getParcelableArrayListExtra("rel").get(0)).getId());

        // A youtube: link opens YouTubeActivity, and the site's /premium/ page opens
        // PurchaseActivity.
        assertEquals(YouTubeActivity.class.getName(), tapLink(activity, "youtube:abc123").getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), tapLink(activity, "https://www.news.example/premium/").getComponent().getClassName());
        // A link to another site leaves the app: the Intent carries the URL as its data and names
        // no component of this package.
        Intent outside = tapLink(activity, "https://elsewhere.example/page");
        assertEquals(Uri.parse("https://elsewhere.example/page"), outside.getData());
        assertFalse(outside.getComponent() != null && outside.getComponent().getPackageName().equals(context.getPackageName()));
    }

    @Test
    public void videosOpenTheirPlayers() throws Exception {
        // Article 601 also gets a top video URL, which is what the image panel opens.
        ArticleActivity activity = show(0, serveArticle601("\"topvideo_url\":\"https://www.video-portal.example/embed/5\","));

        // Video 31 opens the app's player with the file listed under "360". Video 32 is marked
        // premium and opens PurchaseActivity instead.
        Intent player = tapLink(activity, "cnc-video:31");
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://img.media-portal.example/31.mp4", player.getStringExtra("url"));
        assertEquals(PurchaseActivity.class.getName(), tapLink(activity, "cnc-video:32").getComponent().getClassName());

        currentPage(activity).findViewById(R.id.image_panel).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebVideoPlayerActivity.class.getName(), web.getComponent().getClassName());

        // The web player shows the page's full-screen video in its panel until back is pressed.
        WebVideoPlayerActivity webPlayer = Robolectric.buildActivity(WebVideoPlayerActivity.class, web).setup().get();
        // The web player loads the article's top video URL in the first WebView of its window.
        WebView page = views(webPlayer.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertEquals("https://www.video-portal.example/embed/5", shadowOf(page).getLastLoadedUrl());
        View video = new View(webPlayer);
        // The test hands in a plain View as the full-screen video, with a callback that does
        // nothing.
        shadowOf(page).getWebChromeClient().onShowCustomView(video, () -> { });
        assertTrue(video.isShown());
        assertFalse(page.isShown());
        webPlayer.onBackPressed();
        // Back must not finish the player while the full-screen view is up.
        assertFalse(webPlayer.isFinishing());
        assertTrue(page.isShown());

        // The Intent from a youtube: link, when run, loads an embed URL that contains the video id
        // abc123.
        YouTubeActivity youTube = Robolectric.buildActivity(YouTubeActivity.class, tapLink(activity, "youtube:abc123")).setup().get();
        WebView tube = views(youTube.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(shadowOf(tube).getLastLoadedUrl().contains("/embed/abc123"));
    }
}
