/*
 * Shows a swipeable pager of articles, keeping the toolbar logo, the saved flag in the menu and
 * analytics hits in step with the page in view. The static openArticle filters and trims the
 * caller's list, then starts this activity with the list and tapped index as extras. onCreate
 * reads them and sets a PagerAdapter that repeats the list so paging seems endless;
 * getArticleIndex maps any pager position back to a list index. Menu, page and subscription
 * callbacks act on the article at the current position. onUrlClicked routes links tapped in a page
 * to in-app screens, other apps or a browser tab, and RESULT_OK from child screens is passed up so
 * stacked article screens close together.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.SubscriptionManager;
import cz.dornetix.blesk.ui.ArticleLock;
import cz.dornetix.blesk.ui.ArticleMenu;
import cz.dornetix.blesk.ui.ArticlePageView;
import cz.dornetix.blesk.util.VideoDataTask;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;
import cz.dornetix.webview.VideoWebChromeClient;

import java.util.ArrayList;

/**
 * Aktivita pro čtení článků
 */
public class ArticleActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ArticlePageView.ArticleListener, ArticleMenu.ArticleMenuListener, ArticleLock.PurchaseListener, SubscriptionManager.SubscriptionListener {

    /**
     * Počet opakování seznamu článků v ViewPageru
     */
    private static final int PAGE_MULTIPLIER = 200;

    /**
     * Intent extra key for the tapped article's index within the list sent in PARAM_ARTICLES.
     */
    private static final String PARAM_INDEX = "art";
    /**
     * Intent extra key for the parcelable list of articles the pager pages through.
     */
    private static final String PARAM_ARTICLES = "rel";

    /**
     * Shared by every page view so a page's video can go full screen over the content panel;
     * onBackPressed asks it first.
     */
    private VideoWebChromeClient videoWebChromeClient;
    private ViewPager viewPager;
    /**
     * Cached size of articles, set once in onCreate; the modulo in getArticleIndex and the page
     * count depend on it.
     */
    private int articlesCount;
    private ArrayList<Article> articles;
    private ArticleMenu articleMenu;

    /**
     * ID magazínu, podle kterého je nastaven styl lišty, nebo 0 - výchozí styl
     */
    private int toolBarStyle = 0;

    /**
     * Wraps a single article in a one-item list at index 0. If that article has an external link,
     * the link opens instead. If it has ID 0 and no link, filtering empties the list and the
     * started activity finishes at once in onCreate.
     */
    public static void openArticle(Article article, Activity activity) {
        ArrayList<Article> related = new ArrayList<>();
        related.add(article);
        openArticle(0, related, activity);
    }


    /**
     * Does nothing unless the click is allowed and index lies within relatedArticles. The tapped
     * article decides the route: no link means an in-app pager over the filtered list, otherwise
     * the link opens in a browser tab.
     */
    public static void openArticle(int index, ArrayList<Article> relatedArticles, final Activity activity) {
        if (cz.dornetix.blesk.tools.Tools.isClickAllowed(activity) && index >= 0 && index < relatedArticles.size()) {
            final Article article = relatedArticles.get(index);
            if (TextUtils.isEmpty(article.getLink())) {
                // Ponech jen články bez externího odkazu a s platným ID
                ArrayList<Article> relatedKeep = new ArrayList<>();
                // The original position is kept because index is decremented while the loop still
                // compares positions against the tapped one.
                final int tapped = index;
                for (int i = 0; i < relatedArticles.size(); i++) {
                    Article a = relatedArticles.get(i);
                    if (TextUtils.isEmpty(a.getLink()) && a.getId() != 0) {
                        relatedKeep.add(a);
                    } else if (i < tapped) {
                        // Each dropped article before the tapped one moves it one place up.
                        index--;
                    }
                }

                // Seznam zkrať, aby se neotvíralo moc stránek (paměť)
                int maxSize = 40;
                // Keeps at most 40 articles centred on the tapped one. With 100 kept and index 70:
                // start 50, stop 90, new index 20. With index 10: start clamps to 0, stop 40,
                // index stays 10. With index 95: start 75, stop clamps to 100, 25 items, index 20.
                if (relatedKeep.size() > maxSize) {
                    ArrayList<Article> list = new ArrayList<>();
                    int startIndex = index - maxSize / 2;
                    if (startIndex < 0)
                        startIndex = 0;
                    int stopIndex = startIndex + maxSize;
                    if (stopIndex > relatedKeep.size())
                        stopIndex = relatedKeep.size();

                    // Updatuj příslušný index
                    index = index - startIndex;

                    // Ořízni výsledný seznam
                    for (int i = startIndex; i < stopIndex; i++) {
                        list.add(relatedKeep.get(i));
                    }

                    relatedKeep = list;
                }

                // Pokud se index změnil do negativních hodnot, nic nedělej
                if (index < 0)
                    return;

                // Started for a result so a RESULT_OK from the new screen (logo tap) reaches
                // onActivityResult here and closes this screen too.
                Intent intent = new Intent(activity, ArticleActivity.class);
                intent.putExtra(PARAM_INDEX, index);
                intent.putParcelableArrayListExtra(PARAM_ARTICLES, relatedKeep);
                activity.startActivityForResult(intent, Constants.REQUEST_HOME_PRESSED);

            } else {
                // Reached only when the tapped article has a non-empty link.
                String url = article.getLink();
                if (url != null) {
                    // Externí navigace
                    if (!url.startsWith("http")) {
                        // Links without an http or https start are treated as relative to the site
                        // and get its base prepended.
                        url = "https://www.dailynews.example/" + url;
                    }
                    cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(url, activity);
                }
            }
        }
    }

    /**
     * Maps a pager position onto the list as position modulo articlesCount. With 5 articles,
     * position 503 gives 503 - 100 * 5 = 3. Needs articlesCount above zero, which holds whenever
     * the adapter has been set.
     */
    private int getArticleIndex(int loadIndex) {
        return loadIndex - (loadIndex / articlesCount) * articlesCount;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs on every settle on a new page, so the menu's saved flag, the logo style and the
     * analytics hit all follow the article now in view.
     */
    @Override
    public void onPageSelected(int position) {
        int pagerIndex = getArticleIndex(position);
        Article article = articles.get(pagerIndex);
        boolean saved = App.getDataManager().isArticleSaved(article);
        articleMenu.setArticleSaved(saved);
        setToolbarStyle(article.getMagazineId(), true);
        sendArticleHit(article);

        // Označ viditelnou stránku
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View v = viewPager.getChildAt(i);
            if (v instanceof ArticlePageView) {
                ArticlePageView apv = (ArticlePageView) v;
                // Page tags hold raw pager positions (set in instantiateItem), so only the exact
                // copy at the selected position becomes visible, not other copies of the same
                // article.
                apv.setVisible(((int) apv.getTag()) == position);
            }
        }
    }

    /**
     * Used by the click and link handlers so they act on the article under the current pager
     * position.
     */
    private Article getCurrentArticle() {
        int pagerIndex = getArticleIndex(viewPager.getCurrentItem());
        return articles.get(pagerIndex);
    }

    /**
     * Sends one view to three analytics targets: a content-selected event, a screen hit labelled
     * with ID and title, and a page-view event.
     */
    private void sendArticleHit(Article article) {
        Analytics.onContentSelected("article", article.getIdString(), article.getTitle());
        Gemius.sendScreenHit("Article (" + article.getId() + "): " + article.getTitle(), this);

        Analytics.ioSdkArticleEvent(article, app.analytics.EventType.PAGE_VIEWS_EVENT);
    }

    /**
     * Order matters: views and the chrome client must exist before the adapter creates pages, and
     * the change listener is added only after the first setCurrentItem, so the first article's
     * saved flag, logo and hit are applied here directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        viewPager = findViewById(R.id.view_pager);

        // Nastav layout
        View content = findViewById(R.id.activity_article);
        setupLayout(content);

        // Nastav toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Nastav logo
        View logoPanel = findViewById(R.id.logo_panel);
        // RESULT_OK makes each parent article screen finish in onActivityResult, so a logo tap
        // unwinds the whole chain of article screens.
        logoPanel.setOnClickListener(v -> {
            // Vrať výsledek OK a zavři aktivitu
            setResult(RESULT_OK);
            finish();
        });

        // Nastav MENU
        articleMenu = findViewById(R.id.article_menu);
        articleMenu.init();
        articleMenu.setListener(this);
        articleMenu.setFontSize(SettingsManager.getTextSize(this));

        // Nastav podporu videa
        videoWebChromeClient = VideoWebChromeClient.create(findViewById(R.id.content_panel),
                (ViewGroup) findViewById(R.id.video_panel), this);

        // Nastav články
        Intent intent = getIntent();
        // Trusted to be within the list because openArticle checks and adjusts it before starting
        // this activity.
        int index = intent.getIntExtra(PARAM_INDEX, 0);
        articles = intent.getParcelableArrayListExtra(PARAM_ARTICLES);
        if (articles != null && articles.size() > 0) {
            articlesCount = articles.size();
            viewPager.setAdapter(new PagerAdapter());
            viewPager.setOffscreenPageLimit(1);
            // With several articles the pager starts in the middle of the repeated range. For 5
            // articles the count is 1000 and the start is 500 + index, leaving about 500 pages of
            // swipe each way. A single article is not repeated.
            if (articlesCount > 1)
                viewPager.setCurrentItem(articlesCount * (PAGE_MULTIPLIER / 2) + index);
            else
                viewPager.setCurrentItem(index);
            viewPager.addOnPageChangeListener(this);
            Article article = articles.get(index);
            boolean saved = App.getDataManager().isArticleSaved(article);
            articleMenu.setArticleSaved(saved);
            setToolbarStyle(article.getMagazineId(), false);
            sendArticleHit(article);

        } else {
            // Žádné články, nemá cenu zobrazit plátno
            finish();
        }
    }

    /**
     * Back is consumed in priority order: full-screen video first, then an open article menu, and
     * only then the default close, which is skipped if the activity is no longer running.
     */
    @Override
    public void onBackPressed() {
        // Předej možnost zobrazit video na celou obrazovku WebView
        if (!videoWebChromeClient.onBackPressed()) {
            // Pokud je zobrazené menu, zavřít dialog
            if (articleMenu.isShowing()) {
                articleMenu.dismiss();
            } else if (Tools.isActivityRunning(this)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Closes with RESULT_CANCELED, so unlike the logo tap the parent article screen stays open.
     */
    public void backPressed(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Nastaví styl toolbaru podle magazínu (mění se logo v liště)
     */
    private void setToolbarStyle(int magazineId, boolean animate) {
        // Skips work when the style is unchanged. toolBarStyle is updated at the end whichever
        // branch ran, so the next call compares against this magazine.
        if (toolBarStyle == magazineId)
            return;
        // Získej obě loga z layoutu
        View logo1 = findViewById(R.id.logo1);
        View logo2 = findViewById(R.id.logo2);

        // The horoscope and BPZ magazines share the second logo. Switching between them, or to
        // them from any other style, only swaps the logos when coming from a non-magazine style.
        if (magazineId == DataManager.MAGAZINE_BPZ || magazineId == DataManager.MAGAZINE_HOROSKOPY) {
            // Změna na styl magazínu
            if (toolBarStyle != DataManager.MAGAZINE_BPZ && toolBarStyle != DataManager.MAGAZINE_HOROSKOPY) {
                // The animated path runs when swiping between pages; onCreate passes false so the
                // first logo appears without animation.
                if (animate) {
                    logo1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_hide));
                    logo1.setVisibility(View.INVISIBLE);
                    logo2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_show));
                    logo2.setVisibility(View.VISIBLE);
                } else {
                    logo1.setVisibility(View.INVISIBLE);
                    logo2.setVisibility(View.VISIBLE);
                }
            }

        } else if (toolBarStyle == DataManager.MAGAZINE_BPZ || toolBarStyle == DataManager.MAGAZINE_HOROSKOPY || toolBarStyle == DataManager.MAGAZINE_UNKNOWN) {
            // Návrat k výchozímu stylu
            if (animate) {
                logo1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_show));
                logo1.setVisibility(View.VISIBLE);
                logo2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_hide));
                logo2.setVisibility(View.INVISIBLE);
            } else {
                logo1.setVisibility(View.VISIBLE);
                logo2.setVisibility(View.INVISIBLE);
            }
        }

        // Recorded even when no logo changed, for example when moving between two non-magazine
        // IDs.
        toolBarStyle = magazineId;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article, menu);
        return true;
    }


    /**
     * Only the menu action is handled here; other items, including up navigation, go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_menu) {
            menuPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Up closes only this screen with no result set, so parent article screens stay open.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Toggles the saved state of the current article. The menu is updated from a fresh query, not
     * from the negated flag, so it shows what the data manager actually holds. The event name
     * comes from the state before the toggle: a saved article logs article_remove.
     */
    @Override
    public void onSaveArticle() {
        int pagerIndex = getArticleIndex(viewPager.getCurrentItem());
        Article article = articles.get(pagerIndex);
        boolean saved = App.getDataManager().isArticleSaved(article);
        if (saved)
            App.getDataManager().removeSavedArticle(article, this);
        else
            App.getDataManager().saveArticle(article, this);
        articleMenu.setArticleSaved(App.getDataManager().isArticleSaved(article));
        // Zaloguj událost
        Bundle b = Analytics.bundleArticle(article);
        b.putString("screen", "article");
        Analytics.logEvent(saved ? "article_remove" : "article_save", b);
    }


    /**
     * Logs the share, then offers the article's full link as plain text with its title as subject
     * through a system chooser.
     */
    @Override
    public void onShareArticle() {
        int pagerIndex = getArticleIndex(viewPager.getCurrentItem());
        Article article = articles.get(pagerIndex);

        // Zaloguj událost
        Analytics.logEvent("article_share", Analytics.bundleArticle(article));

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Puts the share target in its own document task rather than inside this screen's task.
        sendIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, article.getTitle());
        String link = DataManager.getFullLinkForArticle(article);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_article)));
    }

    /**
     * Text size is an index from 0 to 4; at 4 nothing changes. The new size is stored, shown in
     * the menu and pushed to every page view currently attached to the pager.
     */
    @Override
    public void onPlusPressed() {
        int size = SettingsManager.getTextSize(this);
        if (size < 4) {
            size++;
            SettingsManager.setTextSize(size, this);

            // Nastav velikost pro všechny viditelné stránky
            articleMenu.setFontSize(size);
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View v = viewPager.getChildAt(i);
                if (v instanceof ArticlePageView) {
                    ArticlePageView apv = (ArticlePageView) v;
                    apv.setTextSize(size);
                }
            }
        }
    }

    /**
     * Mirror of onPlusPressed, stopping at 0.
     */
    @Override
    public void onMinusPressed() {
        int size = SettingsManager.getTextSize(this);
        if (size > 0) {
            size--;
            SettingsManager.setTextSize(size, this);
            articleMenu.setFontSize(size);

            // Nastav velikost pro všechny viditelné stránky
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View v = viewPager.getChildAt(i);
                if (v instanceof ArticlePageView) {
                    ArticlePageView apv = (ArticlePageView) v;
                    apv.setTextSize(size);
                }
            }
        }
    }

    /**
     * Sign-in is handed to CNCData with this activity as context.
     */
    @Override
    public void onLoginPressed() {
        CNCData.login(this);
    }

    /**
     * Otevře stránku Android System WebView na Google Play a zavře aktivitu
     */
    public void webviewUpdatePressed(View v) {
        Tools.openAppInGooglePlay("com.google.android.webview", this);

        // Zavři aktivitu s výsledkem OK
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The menu key is routed straight to onKeyDown or onKeyUp by action so it toggles the article
     * menu; every other key takes the default dispatch path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        boolean isDown = action == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            // Zmáčknuti menu tlačítka, otevři/zavři menu aktivity
            case KeyEvent.KEYCODE_MENU:
                return isDown ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Toggles: a showing menu is dismissed, otherwise it is opened below the toolbar action.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (articleMenu.isShowing()) {
                articleMenu.dismiss();

            } else {
                menuPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Otevri dialog Menu aktivity
     */
    public void menuPressed() {
        // Returns early while the menu is showing or the toolbar action view has not been inflated
        // yet, since its screen location anchors the menu.
        View v = findViewById(R.id.action_menu);
        if (articleMenu.isShowing() || v == null)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int location[] = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        v.getLocationOnScreen(location);
        // Vertical position is the bottom edge of the action view on screen minus a dimension
        // offset; horizontal position is a fixed dimension.
        int y = location[1] + v.getMeasuredHeight() - (int) getResources().getDimension(R.dimen.context_menu_y);
        int x = (int) (getResources().getDimension(R.dimen.context_menu_x));
        articleMenu.setPosition(x, y);
        articleMenu.show();
    }

    /**
     * Links from a page open a new article screen over the list the page supplied, not over this
     * screen's list.
     */
    @Override
    public void onArticleClicked(int index,  ArrayList<Article> relatedArticles) {
        openArticle(index, relatedArticles, this);
    }

    /**
     * Finds the first article in this screen's list with the same ID and opens a new screen at
     * that index; an article not in the list is ignored.
     */
    @Override
    public void onArticleClicked(Article article) {
        // Najdi index článku
        int index = -1;
        for (int i = 0; i < articlesCount; i++) {
            if (articles.get(i).getId() == article.getId()) {
                index = i;
                break;
            }
        }

        if (index >= 0)
            openArticle(index, articles, this);
    }

    /**
     * The article lock's purchase button leads to the purchase screen.
     */
    @Override
    public void onPurchasePressed() {
        PurchaseActivity.show(this);
    }

    /**
     * Pages are reloaded only when the subscription is now active, so locked content can be shown.
     */
    @Override
    public void onSubscriptionRefreshRequested() {
        if (CNCData.isSubscriptionActive(this)) {
            reloadAllArticles();
        }
    }

    /**
     * Znovu načti všechny otevřené články
     */
    private void reloadAllArticles() {
        // The adapter is null when onCreate finished early for an empty list, so these page loops
        // are skipped then.
        if (viewPager != null && viewPager.getAdapter() != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View v = viewPager.getChildAt(i);
                if (v instanceof ArticlePageView) {
                    ArticlePageView apv = (ArticlePageView) v;
                    apv.reloadIfNeeded();
                }
            }
        }
    }

    /**
     * The subscription listener is registered here and removed in onPause, so callbacks arrive
     * only while this screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        SubscriptionManager.getInstance().setListener(this);

        if (viewPager != null && viewPager.getAdapter() != null) {
            App.setCurrectActivity(ArticleActivity.class.getName());

            // Obnov všechny otevřené stránky
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View v = viewPager.getChildAt(i);
                if (v instanceof ArticlePageView) {
                    ArticlePageView apv = (ArticlePageView) v;
                    apv.onResume();
                }
            }
            // Nastav screen name
            Analytics.setScreenName("Article", this);
        }
    }

    /**
     * Pauses attached page views, which pairs with the onResume forwarding above.
     */
    @Override
    public void onPause() {
        super.onPause();
        SubscriptionManager.getInstance().removeListener(this);
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Pozastav všechny otevřené stránky
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View v = viewPager.getChildAt(i);
                if (v instanceof ArticlePageView) {
                    ArticlePageView apv = (ArticlePageView) v;
                    apv.onPause();
                }
            }
        }
    }

    /**
     * Moves the app bar below the top inset and pads the pager's bottom so article content is not
     * hidden behind system bars.
     */
    @Override
    public void onApplyInsets(int insetTop, int insetBottom) {
        super.onApplyInsets(insetTop, insetBottom);
        // Nastav velikosti
        AppBarLayout appbar = findViewById(R.id.appbar_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appbar.getLayoutParams();
        params.topMargin = insetTop;
        // Nastav viewpageru bottom
        viewPager.setPadding(0, 0, 0, insetBottom);
    }

    /**
     * Passes RESULT_OK from a child article screen further up and closes this one, so a logo tap
     * on a deep screen unwinds all of them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_HOME_PRESSED && resultCode == RESULT_OK) {
            // Předej výsledek dál a zavři aktivitu
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFeedClicked(Feed.Info feedInfo) {
        FeedActivity.show(feedInfo, this);
    }

    /**
     * The current article's ID goes with the gallery so the photo screen knows which article it
     * came from.
     */
    @Override
    public void onPhotoClicked(PhotoGallery photogallery, int index) {
        int id = getCurrentArticle().getId();
        PhotoGalleryActivity.openGallery(photogallery, index, id, this);
    }

    /**
     * Premium video without an active subscription goes to purchase. Video with files plays
     * directly. Otherwise its data is fetched first by a VideoDataTask on the thread pool.
     */
    @Override
    public void onVideoClicked(Video video) {
        String articleId = getCurrentArticle().getIdString();
        if (video.isPremium() && !CNCData.isSubscriptionActive(this)) {
            // Otevři aktivitu pro podporu nákupů
            PurchaseActivity.show(this);

        } else if (video.hasVideoFiles()) {
            // Video má soubory, otevři ho přímo
            VideoPlayerActivity.openVideo(video, articleId, this);

        } else {
            // Nejdřív načti data videa
            VideoDataTask task = new VideoDataTask(video, articleId, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }

    /**
     * Plays a web video by URL and logs it against the current article.
     */
    @Override
    public void onVideoClicked(String url) {
        WebVideoPlayerActivity.openVideo(url, this);
        Analytics.logWebVideoOpen(url, getCurrentArticle().getIdString());
    }


    /**
     * Adapter that repeats the article list PAGE_MULTIPLIER times when it has more than one item,
     * so positions are mapped back to articles through getArticleIndex.
     */
    public class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private PagerAdapter() {
        }

        @Override
        public int getCount() {
            // With 5 articles and multiplier 200 this gives 1000 pages; one article gives a single
            // page; no list gives none.
            if (articles != null) {
                if (articlesCount > 1)
                    return articlesCount * PAGE_MULTIPLIER;
                else
                    return articlesCount;
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // correct match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Releases the page's resources before it leaves the container, since the pager
            // destroys pages beyond the offscreen limit of 1.
            ArticlePageView view = (ArticlePageView) object;
            view.release();
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int pagerIndex = getArticleIndex(position);
            // Compares article indices, not positions, so a new page is visible if it shows the
            // same article as the current item.
            int curPagerIndex = getArticleIndex(viewPager.getCurrentItem());

            ArticlePageView view = (ArticlePageView) getLayoutInflater().inflate(R.layout.article_page, container, false);
            container.addView(view);

            // Nastav data
            view.init(videoWebChromeClient, ArticleActivity.this, ArticleActivity.this);
            view.setArticle(articles.get(pagerIndex));
            // The raw position is stored so onPageSelected can tell which attached page is the
            // selected one.
            view.setTag(position);

            view.setVisible(pagerIndex == curPagerIndex);

            return view;
        }
    }

    /**
     * Tries handlers in a fixed order; the first match opens its target and returns. Parse
     * failures in the try blocks are swallowed and fall through to later handlers. Every path
     * returns true, so the page never opens a link itself.
     */
    @Override
    public boolean onUrlClicked(final String url) {

        // Odkaz na YouTube video
        if (url.startsWith("youtube:")) {
            // Everything after the youtube: prefix is taken as the video ID.
            String videoId = url.substring("youtube:".length());
            YouTubeActivity.show(videoId, this);
            return true;
        }

        // Přehrání videa z aktuálního článku
        if (url.startsWith("cnc-video:")) {

            String videoName = url.substring("cnc-video:".length());
            // The name after the prefix selects a video of the current article; an unknown name
            // does nothing but still counts as handled.
            Video video = getCurrentArticle().getVideo(videoName);
            if (video != null)
                onVideoClicked(video);

            return true;
        }

        // Otevři jiný článek
        if (url.startsWith("cnc-article:")) {

            String aid = url.substring("cnc-article:".length());
            Article article = getCurrentArticle();
            // A linked article of the current one opens inside the list of linked articles so the
            // user can swipe through them. Otherwise the ID is parsed and a bare article with
            // magazine ID 1 is opened; a non-numeric ID is ignored.
            Article related = article.getLinkedArticle(aid);

            // Pokud je článek v seznamu souvisejících článků, otevři ho v rámci seznamu
            if (related != null && article.getLinkedArticles() != null) {
                int index = article.getLinkedArticles().indexOf(related);
                onArticleClicked(index, article.getLinkedArticles());

            } else {
                // Otevři článek pomocí nového ID
                try {
                    int id = Integer.parseInt(aid);
                    Article a = new Article(id, 1);
                    openArticle(a, this);
                } catch (Exception e) {

                }
            }
            return true;
        }


        // Webové odkazy na články, které se otevřou v aplikaci
        if (url.contains(".dailynews.example/clanek/")) {
            // The ID is the path segment after the one that follows /clanek/. For a path
            // /clanek/section/123/title, start moves past section/ and end stops at the next
            // slash, giving 123. Without a slash after the ID, end is -1 and the link falls
            // through.
            try {
                String murlPrefix = "/clanek/";
                int start = url.indexOf(murlPrefix) + murlPrefix.length();
                start = url.indexOf("/", start) + 1;
                int end = url.indexOf("/", start);
                if (end > 0) {
                    String sid = url.substring(start, end);
                    int id = Integer.decode(sid);
                    if (id > 0) {
                        // Magazine ID 2 for the arena host, otherwise 1; with the article ID it
                        // identifies the article in the app.
                        int magazineId = url.contains("arena.dailynews.example") ? 2 : 1;
                        Article currentArticle = getCurrentArticle();
                        // A link to the article already shown opens in a browser tab, which avoids
                        // stacking a copy of the same screen.
                        if (id == currentArticle.getId() && magazineId == currentArticle.getMagazineId()) {
                            // Stejný článek, otevři odkaz v Chrome Custom Tabs
                            cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(url, this);
                            return true;
                        }
                        Article article = new Article(id, magazineId);
                        openArticle(article, this);
                        return true;
                    }
                }

            } catch (Exception e) {

            }
        }

        // Webové odkazy na online přenosy, které se otevřou v aplikaci
        if (url.contains(".dailynews.example/aplikace/online/")) {
            // Everything after /online/ must decode as a positive number; trailing text makes
            // decode throw and the link falls through.
            try {
                String murlPrefix = "/online/";
                int start = url.indexOf(murlPrefix) + murlPrefix.length();
                String sid = url.substring(start);
                int id = Integer.decode(sid);
                if (id > 0) {
                    int magazineId = url.contains("arena.dailynews.example") ? 2 : 1;
                    Feed.Info feedInfo = new Feed.Info(id, magazineId, null);
                    FeedActivity.show(feedInfo, this);
                    return true;
                }
            } catch (Exception e) {

            }
        }


        // Otevření fotky z galerie aktuálního článku
        if (url.contains("www.dailynews.example/galerie")) {
            // The photo index is whatever follows foto=. If foto= is absent, indexOf gives -1, so
            // start is 4 and the substring almost never decodes, leaving the link to later
            // handlers. It is handled only when the current article has a gallery.
            try {
                String fotoPrefix = "foto=";
                int start = url.indexOf(fotoPrefix) + fotoPrefix.length();
                String sid = url.substring(start);
                int photoNumber = Integer.decode(sid);
                Article currentArticle = getCurrentArticle();
                if (currentArticle.hasPhotogallery() && currentArticle.getPhotogaGallery() != null) {
                    onPhotoClicked(currentArticle.getPhotogaGallery(), photoNumber);
                    return true;
                }
            } catch (Exception e) {

            }
        }


        // Odkazy na články jiného magazínu, které se otevřou v jeho aplikaci
        if (url.contains("weeklymag.example/clanek/")) {
            // The ID is parsed as in the in-app article links. The first installed package from
            // the list that has a launch intent receives action 3 and the ID; if none qualifies
            // the link falls through.
            String murlPrefix = "/clanek/";
            int idStart = url.indexOf(murlPrefix) + murlPrefix.length();
            idStart = url.indexOf("/", idStart) + 1;
            int idEnd = url.indexOf("/", idStart);
            if (idEnd > 0) {
                try {
                    String sid = url.substring(idStart, idEnd);
                    int id = Integer.decode(sid);
                    for (String packageName : Constants.REFLEX_PACKAGE_NAMES) {
                        if (Tools.isPackageAvailable(packageName, this)) {
                            Intent reflex = getPackageManager().getLaunchIntentForPackage(packageName);
                            if (reflex != null) {
                                reflex.putExtra("act", "3");
                                reflex.putExtra("aid", id);
                                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the
                                // target app's launch activity instead of stacking a new one.
                                reflex.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(reflex);
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }


        // Odkazy na články ekonomického webu, které se otevřou v jeho aplikaci
        if (url.contains("://") && url.contains(".businessdaily.example/")) {
            // The ID is the text after the last hyphen, for example 123456 from a path ending
            // -123456. A trailing slash or query breaks decode and the link falls through.
            try {
                int articleId = Integer.decode(url.substring(url.lastIndexOf("-") + 1));
                if (Tools.isPackageAvailable("cz.cni.e15", this)) {
                    Intent e15Intent = getPackageManager().getLaunchIntentForPackage("cz.cni.e15");
                    if (e15Intent != null) {
                        e15Intent.putExtra("act", "3");
                        e15Intent.putExtra("aid", articleId);
                        e15Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(e15Intent);
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }


        // Odkazy na články motoristického webu, které se otevřou v jeho aplikaci
        if (url.contains("://www.motoring.example/")) {
            try {
                // The ID is taken after the last hyphen as well, but it must parse as a positive
                // int and is sent to the other app as the original string.
                String idStr = url.substring(url.lastIndexOf("-") + 1);
                int articleId = Integer.parseInt(idStr);
                if (articleId > 0 && Tools.isPackageAvailable("cz.dornetix.auto", this)) {
                    Intent autoIntent = getPackageManager().getLaunchIntentForPackage("cz.dornetix.auto");
                    if (autoIntent != null) {
                        autoIntent.putExtra("article_id", idStr);
                        autoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(autoIntent);
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }

        // Stream videa (m3u8)
        if (url.contains("streamcdn.example") && url.contains(".m3u8")) {
            // A stream URL plays in the in-app player as a video with an empty name, tied to the
            // current article.
            VideoPlayerActivity.openVideo(new Video("", url), getCurrentArticle().getIdString(), this);
            return true;
        }

        // Odkaz na online přenos zápasu
        if (url.contains("online-prenosy?match=")) {
            // The match ID is everything after match=, which is six characters long.
            String matrchId = url.substring(url.indexOf("match=") + 6);
            for (String packageName : Constants.ISPORT_PACKAGE_NAMES) {
                if (Tools.isPackageAvailable(packageName, this)) {
                    Intent isport = getPackageManager().getLaunchIntentForPackage(packageName);
                    if (isport != null) {
                        isport.putExtra("act", "4");
                        isport.putExtra("mat", matrchId);
                        isport.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(isport);
                        return true;
                    }
                }
            }
        }

        // Zkusit použít deeplink na externí web
        if (!cz.dornetix.blesk.tools.Tools.handleDeepLink(url, this)) {
            // Otevři odkaz v Chrome Custom Tabs
            cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(url, this);
        }
        // Reached after the deep-link attempt or the browser tab, so the link counts as handled
        // either way.
        return true;
    }
}
