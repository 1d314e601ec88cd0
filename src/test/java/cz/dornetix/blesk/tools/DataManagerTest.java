/*
 * Checks how DataManager parses and caches the news feeds served under the news host. It covers
 * the home page with its sections, category and tag pages with paging, an article's data and body
 * with saving and the premium lock, and a photo gallery. Each test registers its responses with
 * serve before calling the data manager, and 0 is asserted as the success result throughout. setUp
 * initialises the data and image helpers and loads the stored subscription state before building a
 * fresh DataManager for each test.
 */
package cz.dornetix.blesk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.HomePage;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.tools.DataUtil;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest extends StandInTest {
    /**
     * The host that the article, category, tag and gallery paths in these tests are served under.
     */
    private static final String HOST = "www.news.example";
    private DataManager dataManager;

    @Before
    public void setUp() {
        // The helpers are initialised and the subscription state is read before the DataManager is
        // built from the same context.
        DataUtil.initApp((Application) context);
        Image.initApp((Application) context, new Image.CacheOptions());
        CNCData.checkSubscriptionOffline(context);
        dataManager = new DataManager(context);
    }

    /**
     * Builds one article list item as JSON. The perex is derived from the id, both dates share one
     * fixed timestamp, category and colour are fixed, and the image URL ends in the id. For
     * example, article(2, "Second", 4) gives id 2, title Second and flag 4.
     */
    static String article(int id, String title, int flag) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"perex\":\"Perex " + id + "\",\"date\":1700000000,\"lastdate\":1700000000,"
                + "\"catname\":\"News\",\"catcolor\":\"00AA00\",\"flag\":" + flag + ",\"img\":\"https://img.media-portal.example/" + id + ".jpg\"}";
    }

    @Test
    public void homePageWithItsParts() throws Exception {
        // One home-page document holds every section. There are two top articles, the second with
        // flag 4, plus a visible and a hidden category and breaking news. Special section 0 has a
        // menu and a live feed, and flash news, a gallery and one video with a single 360 file
        // complete it.
        serve(HOST, "/app_export/difflayout/mobilapp5", "{\"articles\":[" + article(1, "First", 0) + "," + article(2, "Second", 4) + "],"
                + "\"categories\":[{\"id\":10,\"name\":\"Sport\",\"color\":\"00AA00\",\"articles\":[" + article(3, "Match", 0) + "]},"
                + "{\"id\":11,\"name\":\"Hidden\",\"hidden\":1,\"articles\":[]}],"
                + "\"breaking\":{\"title\":\"Breaking\",\"article\":" + article(4, "Alarm", 0) + "},"
                + "\"special0\":{\"color\":\"0000FF\",\"menuItems\":[{\"title\":\"Live\",\"url\":\"https://www.news.example/live\"}],"
                + "\"articles\":[" + article(5, "Special", 0) + "],\"feed\":{\"title\":\"Live feed\",\"feedId\":7,\"articleId\":5,\"magazineId\":1}},"
                + "\"flash\":[{\"id\":6,\"title\":\"Flash\",\"date\":1700000000,\"updated\":1700000000,\"lastdate\":1700000000}],"
                + "\"gallery\":{\"id\":8,\"title\":\"Photos\",\"photos\":2,\"thumbs\":[\"https://img.media-portal.example/t1.jpg\",\"https://img.media-portal.example/t2.jpg\"]},"
                + "\"video\":[{\"id\":9,\"title\":\"Clip\",\"img\":\"https://img.media-portal.example/v.jpg\",\"premium\":0,\"files\":{\"360\":\"https://img.media-portal.example/v360.mp4\"}}]}");

        assertEquals(0, dataManager.updateHomePage(true));

        HomePage home = dataManager.getHomePage();
        assertEquals("First", home.getArticles().get(0).getTitle());
        // Flag 4 on the second article is what the assertion expects to mark it premium.
        assertTrue(home.getArticles().get(1).isPremium());
        assertEquals("Sport", home.getCategoryWithId(10).getName());
        assertEquals("Alarm", home.getBreakingNews().getTitle());
        // The colour 0000FF is read as opaque ARGB: alpha 0xFF is added to the RGB value, giving
        // 0xFF0000FF.
        assertEquals(0xFF0000FF, home.getSpecial(0).getColor());
        assertEquals("Special", home.getSpecial(0).getArticles().get(0).getTitle());
        assertEquals(7, home.getSpecial(0).getFeed().feedId);
        assertEquals("Flash", home.getFlashNews().get(0).getTitle());
        assertEquals("Photos", home.getGallery().getTitle());
        // Index 0 returns the video's only file, the 360 one.
        assertEquals("https://img.media-portal.example/v360.mp4", home.getVideos().get(0).getVideoUrl(0));
    }

    @Test
    public void categoryPagesAndTags() throws Exception {
        // Page 1 of a category uses the bare path, and page 2 adds ?page=2. A tag page puts the
        // tag name and the page number in the path.
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10", "[" + article(1, "One", 0) + "," + article(2, "Two", 0) + "]");
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10?page=2", "[" + article(3, "Three", 0) + "]");
        serve(HOST, "/tag/zpravy/1?format=json", "[" + article(4, "Tagged", 0) + "]");
        Category category = new Category(10, "News", 1, 0, false);
        ArrayList<Article> articles = new ArrayList<>();

        assertEquals(0, dataManager.updateCategory(category, true, articles));
        assertEquals(2, articles.size());
        ArrayList<Article> more = new ArrayList<>();
        // Asks for page 2, which matches the ?page=2 entry served above.
        assertEquals(0, dataManager.getMoreArticlesForCategory(category, more, 2));
        assertEquals("Three", more.get(0).getTitle());

        ArrayList<Article> tagged = new ArrayList<>();
        // A tag is passed as a Category with id -1 whose name becomes the tag segment of the path,
        // requested here at page 1.
        assertEquals(0, dataManager.getArticlesForTag(new Category(-1, "zpravy", 0, 0, false), tagged, 1));
        assertEquals("Tagged", tagged.get(0).getTitle());
    }

    @Test
    public void articleDataBodyAndPremiumLock() throws Exception {
        // Article 21's data has flag 2, one video, one linked article and one related article.
        serve(HOST, "/app_export/difflayout/mobilapp5/clanek/21", "{\"title\":\"Long read\",\"perex\":\"Intro\",\"author\":\"Jan\",\"flag\":2,"
                + "\"date\":1700000000,\"lastdate\":1700000000,\"img\":\"https://img.media-portal.example/21.jpg\","
                + "\"video\":[{\"id\":31,\"title\":\"Clip\",\"img\":\"https://img.media-portal.example/31.jpg\",\"text\":\"A clip\",\"files\":{\"720\":\"https://img.media-portal.example/31.mp4\"}}],"
                + "\"linked\":[" + article(22, "Linked story", 0) + "],\"related\":[" + article(23, "Related story", 0) + "]}");
        // The body holds a marker for linked article 22 and one for video 31.
        serve(HOST, "/app_export/difflayout/mobilapp5body/clanek/21", "<p>Start</p><!--cnc-article:22--><p>Middle</p><!--cnc-video:31--><p>End</p>");
        Article article = new Article(21, 1);

        // initDataForArticle fills the passed Article in place from the served data.
        assertEquals(0, dataManager.initDataForArticle(article, false, context));

        assertEquals("Long read", article.getTitle());
        assertEquals("Jan", article.getAuthor());
        String body = dataManager.getBodyForArticle(article, context);
        // The linked article's marker yields content with its title, while the video marker is
        // still in the body.
        assertTrue(body, body.contains("Linked story"));
        assertTrue(body, body.contains("cnc-video:31"));
        assertNotNull(dataManager.getArticleCache().get(article));
        // Saved: its file moves to the saved articles and it is listed there.
        assertTrue(dataManager.saveArticle(article, context));
        ArrayList<Article> saved = new ArrayList<>();
        dataManager.getSavedArticles(saved);
        assertEquals(21, saved.get(0).getId());

        // A premium article without a subscription gets the locked preview.
        serve(HOST, "/app_export/difflayout/mobilapp5/clanek/25", "{\"title\":\"Premium\",\"flag\":4,\"date\":1700000000,\"lastdate\":1700000000}");
        // The premium article is served with flag 4, and its body ends in the lock marker.
        serve(HOST, "/app_export/difflayout/mobilapp5body/clanek/25", "<p>Teaser</p><!--cnc-lock-->");
        Article premium = new Article(25, 1);
        assertEquals(0, dataManager.initDataForArticle(premium, false, context));
        assertTrue(premium.isPremium());
        // Without a subscription, the article is marked premium but holds no premium data.
        assertFalse(premium.hasPremiumData());

        // Subscribed now: the locked copy in the cache is fetched again, whole.
        standin.AccountServer.setSubscription(cz.dornetix.tools.Tools.getDeviceId(context), CNCData.SUBSCRIPTION_ACTIVE, "premium_month", "2030-01-31", false);
        CNCData.checkSubscription(context);
        // The body is served again, now whole, in place of the locked one.
        serve(HOST, "/app_export/difflayout/mobilapp5body/clanek/25", "<p>The whole story</p>");
        // A fresh Article built from list JSON with flag 4, as a list item would arrive.
        Article again = Article.fromJson(new org.json.JSONObject(article(25, "Premium", 4)));
        assertEquals(0, dataManager.initDataForArticle(again, false, context));
        assertTrue(again.hasPremiumData());
        assertTrue(dataManager.getBodyForArticle(again, context).contains("The whole story"));
    }

    @Test
    public void photoGallery() throws Exception {
        // A gallery of two items whose lock value is 1.
        serve(HOST, "/app_export/difflayout/mobilapp5/galerie/8", "{\"id\":8,\"photos\":2,\"lock\":1,\"items\":["
                + "{\"thumb\":\"https://img.media-portal.example/t1.jpg\",\"img\":\"https://img.media-portal.example/p1.jpg\",\"text\":\"One\"},"
                + "{\"thumb\":\"https://img.media-portal.example/t2.jpg\",\"img\":\"https://img.media-portal.example/p2.jpg\",\"text\":\"Two\"}]}");
        PhotoGallery gallery = new PhotoGallery(8, "Photos", 2, 0);

        assertEquals(0, dataManager.initDataForPhotoGallery(gallery));

        assertEquals(2, gallery.getItems().size());
        // Lock value 1 is read as a locked gallery.
        assertTrue(gallery.isLocked());
    }
}
