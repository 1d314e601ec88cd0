/*
 * Starts MainActivity in Robolectric and checks what it builds from served data: the home page and
 * its category tabs, version rules, deep links, the drawer, offline download and the rating
 * prompt. start() builds the activity and then alternates idling the main looper with short sleeps
 * for about three seconds, so that work done on other threads is posted back before the assertions
 * run. Served data comes from serve calls inside a test or from the stubs/sample tree. Tests that
 * sign in or subscribe undo this in a finally block.
 */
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
        // Home JSON with one article and one category; the category becomes tab 1, right after the
        // home tab.
        serve("www.news.example", "/app_export/difflayout/mobilapp5", "{\"articles\":[{\"id\":1,\"title\":\"Top story\",\"date\":1700000000,\"img\":\"https://img.media-portal.example/1.jpg\"}],"
                + "\"categories\":[{\"id\":10,\"name\":\"Sport\",\"color\":\"00AA00\",\"articles\":[]}]}");
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertTrue(tabs.getTabCount() >= 2);
        assertEquals("Sport", String.valueOf(tabs.getTabAt(1).getText()));

        // An update puts the second home page where the category tab was.
        serve("www.news.example", "/app_export/difflayout/mobilapp5", "{\"articles\":[{\"id\":1,\"title\":\"Top story\",\"date\":1700000000}],"
                + "\"categories\":[{\"id\":305,\"name\":\"Magazine\",\"articles\":[]},{\"id\":10,\"name\":\"Sport\",\"color\":\"00AA00\",\"articles\":[]}]}");
        // The first HomePageFragment reloads from the new JSON, and the tabs are rebuilt in the
        // served order.
        activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof cz.dornetix.blesk.fragment.HomePageFragment)
                .map(f -> (cz.dornetix.blesk.fragment.HomePageFragment) f).findFirst().get().onReloadData();
        settle();
        assertEquals("Magazine", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("Sport", String.valueOf(tabs.getTabAt(2).getText()));
    }

    @Test
    public void breakingNewsTickerScrollsOnlyATitleTooLongForTheScreen() {
        // The ticker row is inflated through a context wrapped with AppTheme.
        android.content.Context themed = new android.view.ContextThemeWrapper(context, R.style.AppTheme);
        cz.dornetix.blesk.holder.BreakingNewsViewHolder ticker = cz.dornetix.blesk.holder.BreakingNewsViewHolder.create(
                android.view.LayoutInflater.from(themed), new android.widget.FrameLayout(themed));
        android.view.View panel = ticker.itemView.findViewById(R.id.content);
        cz.dornetix.blesk.model.Article article = new cz.dornetix.blesk.model.Article(1, 1);
        // Forty copies of the 28-character phrase joined by spaces make 40 × 28 + 39 = 1159
        // characters, far wider than the row, so the panel must get an animation.
        ticker.setArticle(article, String.join(" ", java.util.Collections.nCopies(40, "Breaking news from the night")));
        assertTrue(panel.getAnimation() != null);
        // The recycled row gets a title that fits.
        ticker.setArticle(article, "Short");
        // setArticle must clear the animation that the long title left on the recycled row.
        assertEquals(null, panel.getAnimation());
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        // Builds and sets up the activity, then runs 60 rounds of idling the main looper and
        // sleeping 50 ms, about 3 seconds, so background loads can post their results.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return activity;
    }

    @Test
    public void terminatedVersionShowsItsScreenWithTheServedTexts() throws Exception {
        // The version check runs on a Wi-Fi connection here.
        setConnection(ConnectivityManager.TYPE_WIFI, 0);
        // The version rules sit under "And" and then the app's package name; this rule carries its
        // own title, text, button label and URL.
        serve("img.media-portal.example", "/static/data/sport/app-branding/_ver2.json", "{\"And\":{\"cz.dornetix.blesk\":"
                + "[{\"<=95\":3,\"title\":\"App ended\",\"text\":\"Please use our new app.\",\"button\":\"Get it\",\"url\":\"https://www.news.example/app\"}]}}");

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // The AppUpdateFragment's view must show the served texts in its title, text and button
        // views.
        android.view.View screen = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof cz.dornetix.blesk.fragment.AppUpdateFragment).findFirst().get().getView();
        assertEquals("App ended", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Please use our new app.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        assertEquals("Get it", ((TextView) screen.findViewById(R.id.button)).getText().toString());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        // A newsapp link to clanek/101 opens ArticleActivity.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("newsapp://clanek/101")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/premium/")));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each link is paired with the screen it must open, and the link itself is the assertion
        // message.
        String[][] links = {{"newsapp://prihlaseni", LoginActivity.class.getName()}, {"https://www.news.example/online/7", FeedActivity.class.getName()},
                {"newsapp://tag/volby", CategoryActivity.class.getName()}};
        for (String[] link : links) {
            // Each link gets a new MainActivity, with the click state reset first.
            cz.dornetix.blesk.tools.Tools.resetClickAllowed();
            activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            assertEquals(link[0], link[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void offlineDownloadFromTheMenu() throws Exception {
        standin.StandInServer.start(new java.io.File("stubs/sample"));
        // The offline dialog is marked as already shown before the activity starts.
        cz.dornetix.blesk.tools.SettingsManager.setOfflineDialogDisplayed(true, context);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        shadowOf(activity).clickMenuItem(R.id.action_download);
        // Choosing download from the menu sets isDownloadingOffline right away.
        assertTrue(App.getDataManager().isDownloadingOffline());
        // Polls for up to 200 rounds of 50 ms, about 10 seconds, until the download ends.
        for (int i = 0; i < 200 && App.getDataManager().isDownloadingOffline(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(!App.getDataManager().isDownloadingOffline());
        // Each of these stubs/sample articles must then have an entry in the article cache.
        for (int id : new int[]{101, 102, 201, 301}) {
            assertTrue("article " + id, App.getDataManager().getArticleCache().get(new cz.dornetix.blesk.model.Article(id, 1)) != null);
        }
    }

    @Test
    public void categoryTabLoadsItsArticles() throws Exception {
        standin.StandInServer.start(new java.io.File("stubs/sample"));
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("Sport", String.valueOf(tabs.getTabAt(1).getText()));
        // Selecting tab 1 must move the pager to item 1 as well.
        tabs.getTabAt(1).select();
        settle();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The home page lists one sport story; the tab loads the category's own list.
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Coach signs a new contract"));
    }

    @Test
    public void drawerOpensItsScreensAndShowsTheAccount() throws Exception {
        com.google.android.material.navigation.NavigationView nav;
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        nav = activity.findViewById(R.id.nav_view);
        android.view.View header = nav.getHeaderView(0);
        // When signed out, the header hides the user panel and shows premium_get, and the menu
        // offers login.
        assertEquals(android.view.View.GONE, header.findViewById(R.id.user_panel).getVisibility());
        assertEquals(activity.getString(R.string.premium_get), ((TextView) header.findViewById(R.id.menu_purchase)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.menu_login).isVisible());
        int[][] items = {{R.id.menu_saved}, {R.id.menu_settings}, {R.id.menu_login}, {R.id.menu_purchase}};
        String[] screens = {SavedActivity.class.getName(), SettingsActivity.class.getName(), LoginActivity.class.getName(), PurchaseActivity.class.getName()};
        // Each menu item is performed by its id and must start the screen at the same index in
        // screens.
        for (int i = 0; i < items.length; i++) {
            cz.dornetix.blesk.tools.Tools.resetClickAllowed();
            nav.getMenu().performIdentifierAction(items[i][0], 0);
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Signed in, with a subscription that includes the archive (both set by the test's own calls).
        standin.AccountServer.addAccount(new standin.AccountServer.Account("jan@news.example", "secret", "Jan Novak", 0));
        String device = cz.dornetix.tools.Tools.getDeviceId(context);
        standin.AccountServer.setSubscription(device, cz.dornetix.blesk.tools.CNCData.SUBSCRIPTION_ACTIVE, "premium_year", "2030-01-31", true);
        // emailLogin returns its result directly, and that result must be successful before the
        // screen is restarted.
        assertTrue(cz.dornetix.blesk.tools.CNCData.emailLogin("jan@news.example", "secret", activity).isSuccessful());
        try {
            // A new MainActivity builds its header from the signed-in state and the subscription.
            activity = start(new Intent(Intent.ACTION_MAIN));
            nav = activity.findViewById(R.id.nav_view);
            header = nav.getHeaderView(0);
            assertEquals("Jan Novak", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
            // The subscription's end date, given as 2030-01-31, must appear in subscription_valid.
            assertTrue(((TextView) header.findViewById(R.id.subscription_valid)).getText().toString().contains("2030"));
            assertEquals(android.view.View.GONE, header.findViewById(R.id.menu_purchase).getVisibility());
            assertTrue(nav.getMenu().findItem(R.id.menu_logout).isVisible());
            assertTrue(nav.getMenu().findItem(R.id.menu_issues).isVisible());
        } finally {
            // Signs out and puts back no subscription even if an assertion failed.
            cz.dornetix.blesk.tools.CNCData.logoutUser(activity);
            standin.AccountServer.setSubscription(device, cz.dornetix.blesk.tools.CNCData.SUBSCRIPTION_NONE, null, null, false);
            cz.dornetix.blesk.tools.CNCData.checkSubscription(context);
        }
    }

    private void serveVersions(String rules) throws Exception {
        // Wraps the rules in the JSON shape the version check reads: a list under "And" and then
        // the package name.
        serve("img.media-portal.example", "/static/data/sport/app-branding/_ver2.json", "{\"And\":{\"cz.dornetix.blesk\":" + rules + "}}");
    }

    @Test
    public void versionCheckShowsTheUpdateDialogOrTheForcedScreen() throws Exception {
        setConnection(ConnectivityManager.TYPE_WIFI, 0);
        // Two rules split at 96. The assertions expect the running build to match the second rule,
        // so the dialog with update_recommended_text must show.
        serveVersions("[{\">=96\":0},{\"<96\":1,\"freq\":1}]");
        start(new Intent(Intent.ACTION_MAIN));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context.getString(R.string.update_recommended_text)));
        dialog.dismiss();

        // A single rule for builds up to 95 now brings up the forced AppUpdateFragment screen
        // titled update_required_title.
        serveVersions("[{\"<=95\":2}]");
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        android.view.View screen = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof cz.dornetix.blesk.fragment.AppUpdateFragment).findFirst().get().getView();
        assertEquals(context.getString(R.string.update_required_title), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Its button starts an Intent whose data names this app's package.
        assertTrue(store.getDataString(), store.getDataString().contains(context.getPackageName()));
    }

    @Test
    public void ratingPromptLeadsToTheSupportMail() throws Exception {
        // The rating time is set 6 days back, that is 6 × 24 × 3600 × 1000 = 518,400,000 ms before
        // now, so the prompt shows on start.
        cz.dornetix.blesk.tools.SettingsManager.setRatingTime(System.currentTimeMillis() - 6L * 24 * 3600 * 1000, context);
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        android.app.Dialog rating = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // Answering no replaces the prompt with a second dialog, and yes there starts a chooser.
        rating.findViewById(R.id.button_no).performClick();
        settle();
        android.app.Dialog negative = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(negative != rating && negative.isShowing());
        negative.findViewById(R.id.button_yes).performClick();

        // The chooser wraps an ACTION_SENDTO mailto: Intent whose first recipient is the support
        // address and whose text contains the device id.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(context.getString(R.string.cnc_support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(cz.dornetix.tools.Tools.getDeviceId(context)));
    }
}
