/*
 * Tests two DataManager features served from the news host. The first is a live feed (online
 * report) with its commentators, flags, paged posts and filtered posts. The second is the e-paper
 * issue list, with downloading, listing and deleting an issue's pages. Feed metadata and posts
 * come from different category paths, and each page or filter adds its own query parameter to the
 * posts path. The issue test downloads page images from the image host, then checks the result
 * when the pages response is not an issue document.
 */
package cz.dornetix.blesk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.Issue;
import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class FeedAndIssuesTest extends StandInTest {
    private static final String HOST = "www.news.example";

    @Test
    public void liveFeedWithFilters() throws Exception {
        // Feed 7's metadata has one commentator with id 3 and one flag with id important.
        serve(HOST, "/kategorie/8401?online-report=7", "{\"title\":\"Election night\",\"commentator\":[{\"id\":3,\"name\":\"Eva\",\"icon\":\"https://img.media-portal.example/eva.png\"}],"
                + "\"flag\":[{\"id\":\"important\",\"text\":\"Important\"}]}");
        // Post template: an id, the HTML text, commentator 3 and the important flag.
        String post = "{\"id\":%d,\"html\":\"<p>%s</p>\",\"time\":1700000000,\"commentator\":3,\"flag\":[\"important\"]}";
        // Page 0 has no page parameter and page 1 adds reportPage=1. A flag filter adds filter
        // with the flag's id, and a commentator filter adds commentator[0] with the commentator's
        // id.
        serve(HOST, "/kategorie/8402?online-report=7", "[" + String.format(post, 1, "First") + "," + String.format(post, 2, "Second") + "]");
        serve(HOST, "/kategorie/8402?online-report=7&reportPage=1", "[" + String.format(post, 0, "Older") + "]");
        serve(HOST, "/kategorie/8402?online-report=7&filter=important", "[" + String.format(post, 2, "Second") + "]");
        serve(HOST, "/kategorie/8402?online-report=7&commentator[0]=3", "[" + String.format(post, 1, "First") + "]");
        DataManager dataManager = App.getDataManager();
        Feed feed = Feed.from(7, 1, null);

        assertEquals(0, dataManager.updateFeedData(feed));
        assertEquals("Election night", feed.getTitle());
        assertEquals("Eva", feed.getCommentators().get(0).getName());
        ArrayList<Feed.Post> posts = new ArrayList<>();
        // Posts are appended to the passed list: page 0 adds two, and page 1 adds the older one,
        // for three in all.
        assertEquals(0, dataManager.getPostsForFeed(feed, 0, posts, null, null));
        assertEquals(2, posts.size());
        assertEquals(0, dataManager.getPostsForFeed(feed, 1, posts, null, null));
        assertEquals(3, posts.size());

        ArrayList<Feed.Post> flagged = new ArrayList<>();
        // Filtering by the first flag returns only post 2, and filtering by the first commentator
        // returns only post 1, matching the served responses.
        assertEquals(0, dataManager.getPostsForFeed(feed, 0, flagged, feed.getFlags().get(0), null));
        assertEquals(2, flagged.get(0).id);
        ArrayList<Feed.Post> byCommentator = new ArrayList<>();
        assertEquals(0, dataManager.getPostsForFeed(feed, 0, byCommentator, null, feed.getCommentators().get(0)));
        assertEquals(1, byCommentator.get(0).id);
    }

    @Test
    public void ePaperListDownloadAndDelete() throws Exception {
        // The list holds one issue: id 501, number 280, with its year.
        serve(HOST, "/kategorie/3464?mode=list&idtitul=29&limit=14", "<list><vydani id=\"501\" date_unix=\"2026-12-01 06:00:00\" vydani_cislo=\"280\" vydani_rok=\"2026\""
                + " thumb=\"https://img.media-portal.example/501.jpg\" image=\"https://img.media-portal.example/501b.jpg\"/></list>");
        // The content path is built from the title id 29, the same as idtitul in the list request,
        // followed by the issue's year and number.
        serve(HOST, "/archiv-vydani/fpf/29/2026/280/0?content", "<issue><page src=\"https://img.media-portal.example/p1.jpg\"/>"
                + "<page src=\"https://img.media-portal.example/p2.jpg\"/></issue>");
        // The two pages are served as 3 and 4 bytes of image data.
        serve("img.media-portal.example", "/p1.jpg", new byte[]{1, 2, 3});
        serve("img.media-portal.example", "/p2.jpg", new byte[]{4, 5, 6, 7});
        DataManager dataManager = App.getDataManager();
        ArrayList<Issue> issues = new ArrayList<>();

        assertEquals(0, dataManager.getIssueList(true, issues, context));
        Issue issue = issues.get(0);
        assertEquals("280", issue.getNumber());
        assertFalse(issue.isDownloaded());

        assertEquals(0, dataManager.downloadIssue(issue, context));
        // Downloading sets the page count from the issue document and marks the issue downloaded;
        // it is then listed by id among the downloaded issues.
        assertEquals(2, issue.getPagesCount());
        assertTrue(issue.isDownloaded());
        assertEquals("501", dataManager.getDownloadedIssues(context).get(0).getId());

        dataManager.deleteIssue(issue);
        // Deleting clears the downloaded flag and removes the issue from the downloaded list.
        assertFalse(issue.isDownloaded());
        assertTrue(dataManager.getDownloadedIssues(context).isEmpty());

        // Pages that the user may not open.
        serve(HOST, "/archiv-vydani/fpf/29/2026/280/0?content", "No access to this issue");
        // A plain-text answer in place of the issue document yields RESULT_AUTHORIZE_ERROR.
        assertEquals(DataManager.RESULT_AUTHORIZE_ERROR, dataManager.downloadIssue(issue, context));
    }
}
