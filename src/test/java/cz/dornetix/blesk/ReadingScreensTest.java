/*
 * Robolectric tests for the gallery, category, tag-list and live-feed screens, using JSON served
 * for HOST. Each screen is opened the way the app does it: started() lets the screen's static
 * opener start it from a plain host activity, and the activity is then built from the captured
 * intent. The h2000dp qualifier gives a tall screen, so a RecyclerView lays out enough rows as
 * children for rows() to count them. The feed tests also drive filter dialogs through pick() and
 * check a post's cached snapshot on the FeedView card.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import cz.dornetix.blesk.fragment.SelectionFragment;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.ui.GalleryLock;
import cz.dornetix.tools.StandInTest;
import standin.StandInServer;

/** Galleries, category and tag lists and live feeds on their screens, with content the stand-in serves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ReadingScreensTest extends StandInTest {
    /**
     * The server host used for every answer these tests register.
     */
    private static final String HOST = "www.news.example";

    @Before
    public void providers() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
    }

    /**
     * Returns the intent the opener started on a plain host activity, or null if it started none;
     * the click-allowed state is reset first.
     */
    private Intent started(java.util.function.Consumer<Activity> open) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        open.accept(host);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Builds a JSON array of articles titled "Story <id>", all with the same date; a comma is
     * added once the builder holds more than "[". For example, articles(3) gives
     * [{"id":3,"title":"Story 3","date":1765500000}].
     */
    private static String articles(int... ids) {
        StringBuilder out = new StringBuilder("[");
        for (int id : ids) out.append(out.length() > 1 ? "," : "").append("{\"id\":").append(id).append(",\"title\":\"Story ").append(id).append("\",\"date\":1765500000}");
        return out.append(']').toString();
    }

    /**
     * Counts only the rows that are laid out as children, not adapter items, whose title starts
     * with prefix; children without a title view are skipped.
     */
    private static int rows(RecyclerView list, String prefix) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(prefix)) count++;
        }
        return count;
    }

    @Test
    public void galleryShowsItsPhotosAndItsLockLeadsToPurchase() throws Exception {
        // Gallery 401 comes from the files under stubs/sample, which the index checks show holds
        // two photos.
        StandInServer.start(new java.io.File("stubs/sample"));
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                started(host -> PhotoGalleryActivity.openGallery(new PhotoGallery(401, "Park", 0, 0), 0, true, 0, host))).setup().get();
        settle();
        assertEquals(getString(R.string.photo_index, 1, 2), ((TextView) gallery.findViewById(R.id.gallery_photo_index)).getText().toString());
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // Moving one page forward updates the index text from 1 of 2 to 2 of 2.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        assertEquals(getString(R.string.photo_index, 2, 2), ((TextView) gallery.findViewById(R.id.gallery_photo_index)).getText().toString());

        // The server is started again from content, and gallery 402 is then registered directly.
        StandInServer.start(content);
        // Three items are served, yet with this answer the pager holds two pages, the second being
        // a GalleryLock.
        serve(HOST, "/app_export/difflayout/mobilapp5/galerie/402", "{\"id\":402,\"photos\":3,\"lock\":2,\"items\":["
                + "{\"thumb\":\"t1\",\"img\":\"i1\",\"text\":\"Free\"},{\"thumb\":\"t2\",\"img\":\"i2\",\"text\":\"Paid\"},{\"thumb\":\"t3\",\"img\":\"i3\",\"text\":\"Paid\"}]}");
        gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                started(host -> PhotoGalleryActivity.openGallery(new PhotoGallery(402, "Locked", 0, 0), 0, true, 0, host))).setup().get();
        settle();
        pager = gallery.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        settle();
        View lock = null;
        // The lock page is found by scanning the pager's children, because the pager holds views,
        // not page objects.
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i) instanceof GalleryLock) lock = pager.getChildAt(i);
        cz.dornetix.blesk.tools.Tools.resetClickAllowed();
        lock.findViewById(R.id.lock_button).performClick();
        // The lock button opens PurchaseActivity.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    private String getString(int id, Object... args) {
        return context.getString(id, args);
    }

    @Test
    public void categoryPagesAndRefreshes() throws Exception {
        // Pages 2 and 3 are requested with ?page=N; the empty page 3 ends paging, so three stories
        // are shown in all.
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10", articles(1, 2));
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10?page=2", articles(3));
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10?page=3", "[]");
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class,
                started(host -> CategoryActivity.show(new Category(10, "Sport", 1, 0, false), host))).setup().get();
        settle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, rows(list, "Story "));

        // After a refresh, the first page starts with story 4, ahead of the stories already shown.
        serve(HOST, "/app_export/difflayout/mobilapp5/kategorie/10", articles(4, 1, 2));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        // The listener is read from SwipeRefreshLayout's private field, so a refresh runs without
        // a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
        // The first row now shows Story 4, so the refresh replaced the list instead of appending
        // to it.
        assertEquals("Story 4", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tagListLoads() throws Exception {
        // A tag list is fetched from /tag/<tag>/<page>?format=json and not from the category path.
        serve(HOST, "/tag/volby/1?format=json", articles(7, 8));
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class,
                started(host -> CategoryActivity.show(Category.fromTag("volby"), host))).setup().get();
        settle();
        assertEquals(2, rows(activity.findViewById(R.id.recycler_view), "Story "));
    }

    @Test
    public void liveFeedLoadsPostsAndFiltersThem() throws Exception {
        // Category 8401 returns the feed's title and its commentator and flag definitions; 8402
        // returns pages of posts.
        serve(HOST, "/kategorie/8401?online-report=7", "{\"title\":\"Election night\",\"commentator\":[{\"id\":3,\"name\":\"Eva\",\"icon\":\"https://img.media-portal.example/eva.png\"}],"
                + "\"flag\":[{\"id\":\"important\",\"text\":\"Important\"}]}");
        // Post template: %d is the id and %s the paragraph text; every post is by commentator 3
        // and flagged important.
        String post = "{\"id\":%d,\"html\":\"<p>%s</p>\",\"time\":1700000000,\"commentator\":3,\"flag\":[\"important\"]}";
        // The three answers are the unfiltered page, the page filtered to important posts, and
        // that filter combined with commentator 3, which returns no posts.
        serve(HOST, "/kategorie/8402?online-report=7&reportPage=1", "[" + String.format(post, 1, "First") + "," + String.format(post, 2, "Second") + "]");
        serve(HOST, "/kategorie/8402?online-report=7&reportPage=1&filter=important", "[" + String.format(post, 2, "Second") + "]");
        serve(HOST, "/kategorie/8402?online-report=7&reportPage=1&filter=important&commentator[0]=3", "[]");
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class,
                started(host -> FeedActivity.show(new Feed.Info(7, 1, null), host))).setup().get();
        settle();
        assertEquals("Election night", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RecyclerView posts = activity.findViewById(R.id.recycler_view);
        // The check asks for at least two items, so it also holds if the adapter counts rows
        // beyond the two posts.
        assertTrue(posts.getAdapter().getItemCount() >= 2);

        // One flagged post, and with a single post no row to load more, also while the next
        // unfiltered page was still loading.
        pick(activity, R.id.selector_flag, () -> ((FeedActivity.RecyclerAdapter) posts.getAdapter()).onLoadMoreData());
        assertEquals(1, posts.getAdapter().getItemCount());

        pick(activity, R.id.selector_commentator, () -> { });
        // The commentator filter returns an empty list, so the empty-filter view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_filter).getVisibility());
    }

    @Test
    public void feedCardLoadsTheFeedItShowsAndUncoversALoadedPost() throws Exception {
        serve(HOST, "/kategorie/8401?online-report=7", "{\"title\":\"Election night\"}");
        serve(HOST, "/kategorie/8401?online-report=9", "{\"title\":\"Match day\"}");
        // Both feeds get the same first page of posts, so only the title tells them apart.
        for (int feed : new int[]{7, 9}) serve(HOST, "/kategorie/8402?online-report=" + feed + "&reportPage=1", "[{\"id\":1,\"html\":\"<p>Kick-off</p>\",\"time\":1700000000}]");
        // The card is inflated with the app theme, because the bare context does not carry it.
        android.content.Context themed = new android.view.ContextThemeWrapper(context, R.style.AppTheme);
        cz.dornetix.blesk.ui.FeedView card = cz.dornetix.blesk.ui.FeedView.create(themed, new android.widget.FrameLayout(themed));
        card.initFeed(new Feed.Info(7, 1, null), 0xFF00AA00);
        card.reload();
        // The article page shows another feed while the first one still loads.
        card.initFeed(new Feed.Info(9, 1, null), 0xFF00AA00);
        // Feed 9 is set and reloaded before feed 7's load has settled; the title must be feed 9's,
        // so feed 7's late answer does not overwrite it.
        card.requestReload();
        settle();
        assertEquals("Match day", ((TextView) card.findViewById(R.id.title)).getText().toString());

        // A loaded post bound again shows the snapshot cached at recycling only until its WebView repaints.
        Feed.Post post = new Feed.Post();
        post.id = 5;
        post.webView = new android.webkit.WebView(themed);
        post.isLoaded = true;
        // The bitmap's cache key "Feed.Post:5" matches the post's id.
        cz.dornetix.tools.Image.getInstance().addBitmapToMemoryCache("Feed.Post:5", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        cz.dornetix.blesk.holder.FeedPostViewHolder holder = cz.dornetix.blesk.holder.FeedPostViewHolder.create(
                android.view.LayoutInflater.from(themed), new android.widget.FrameLayout(themed));
        // The holder's view is set as an activity's content, so it is attached to a window while
        // it is bound.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(holder.itemView);
        holder.setPost(post, Feed.from(new Feed.Info(9, 1, null)));
        View thumb = holder.itemView.findViewById(R.id.webview_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // Running the main looper's tasks for one second lets the WebView's repaint hide the
        // snapshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, thumb.getVisibility());
    }

    /** Opens a filter's selection dialog and picks its first entry, after what happens meanwhile. */
    private void pick(FeedActivity activity, int selector, Runnable meanwhile) throws InterruptedException {
        // The selector's text view must be clickable before it is clicked to open the dialog.
        View text = activity.findViewById(selector).findViewById(R.id.selector_text);
        assertTrue(text.isClickable());
        text.performClick();
        settle();
        // The selection dialog is looked up by its "fr_slct" tag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_slct");
        RecyclerView items = dialog.getDialog().findViewById(R.id.recycler_view);
        // meanwhile runs after the dialog is open and before its first entry is picked, so the
        // test can start other work in between.
        meanwhile.run();
        items.getChildAt(0).performClick();
        settle();
    }
}
