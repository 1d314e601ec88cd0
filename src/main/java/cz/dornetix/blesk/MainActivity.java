/*
 * Runs the app's main screen: a toolbar, a navigation drawer and a ViewPager of tabs built from
 * the home page's visible categories. initAdapterData turns homePage into the shared items list.
 * setupTabLayout and the inner PagerAdapter both read that list, and the adapter records each
 * instantiated fragment by position in fragmentsMap so that logo taps and refresh calls can reach
 * it. The background tasks keep weak references to the activity and, back on the main thread, show
 * update screens, rating and login prompts, or redraw the drawer through refreshMenu. A fresh
 * start holds back drawing until AppInitTask finishes, and onResume reruns version and
 * subscription checks after a long absence, measured from the backgroundTime stamped in onPause.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.billing.BillingManager;
import cz.dornetix.blesk.fragment.AppUpdateFragment;
import cz.dornetix.blesk.fragment.CategoryFragment;
import cz.dornetix.blesk.fragment.HomePageFragment;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.HomePage;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.SubscriptionManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.ProgressAnimation;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.Image;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Implements HomePageFragment.HomePageListener, answered by recomputing the tabs or jumping to a
 * page, and SubscriptionManager.SubscriptionListener, answered by redrawing the drawer. The
 * subscription listener is registered in onResume and removed in onPause, so it is called only
 * while the activity is in the foreground.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements HomePageFragment.HomePageListener, SubscriptionManager.SubscriptionListener {

    /**
     * Rating prompts are spaced RATING_DAYS_BASE + RATING_DAYS_INCREASE × multiplier days apart,
     * with the multiplier kept in settings. A multiplier of 0 gives 5 days and 2 gives 19 days;
     * once it reaches RATING_MULTIPLIER_MAX, setRatingDialog shows nothing more.
     */
    private static final int RATING_DAYS_BASE = 5;
    private static final int RATING_DAYS_INCREASE = 7;
    private static final int RATING_MULTIPLIER_MAX = 12;

    /**
     * Static weak reference, set only when the settings item is chosen in the drawer; being weak,
     * it does not keep a finished activity alive, so readers must handle a cleared reference.
     */
    public static WeakReference<MainActivity> instance;
    /**
     * Tab model shared by the tab strip, the pager adapter and the screen hits. The list index is
     * the pager position, type picks the fragment class, value carries the category id and object
     * holds the tab title as a String. initAdapterData replaces the whole list rather than editing
     * it in place.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;
    /**
     * Maps a pager position to the fragment the adapter instantiated there; filled in
     * instantiateItem and cleared in destroyItem. A lookup can return null for a position that was
     * never shown or has been destroyed, so every reader checks the result with instanceof or a
     * null test.
     */
    private final WeakHashMap<Integer, Fragment> fragmentsMap = new WeakHashMap<>();
    private HomePage homePage;
    private DrawerLayout drawer;
    /**
     * Wall-clock milliseconds of onCreate or of the last onPause; onResume measures the time away
     * against it.
     */
    private long backgroundTime;
    private ProgressBar offlineProgressbar;
    private ImageView downloadIcon;
    /**
     * Becomes true once AppInitTask has applied its result, or at once on recreation; until then
     * the pre-draw listener installed in onCreate cancels every frame.
     */
    private boolean initialized = false;

    /**
     * Order matters here: the theme is set before super and setContentView, and the pager adapter
     * is built before initAdapterData, because a changed tab list calls resetViewPager, which
     * installs that adapter. The tab strip is filled only after items has been set. A fresh start
     * without saved state delays drawing until AppInitTask finishes, while a recreation skips that
     * task and marks the activity initialized straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        Tools.applyThemeSettings(this);
        super.onCreate(savedInstanceState);

        // The animated splash exit is installed only on API 23 and above and only on a fresh
        // start; a recreated activity has a saved state and gets no splash animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && savedInstanceState == null) {
            SplashScreen.installSplashScreen(this).setOnExitAnimationListener(splashScreenViewProvider -> {
                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.splash);
                splashScreenViewProvider.getView().startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation a) {
                    }

                    public void onAnimationRepeat(Animation a) {
                    }

                    public void onAnimationEnd(Animation a) {
                        // Removal of the splash view is posted to the main looper, so it happens
                        // on a later pass, after the animation callback has returned.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            splashScreenViewProvider.remove();
                        });
                    }
                });
            });
        }

        setContentView(R.layout.activity_main);

        backgroundTime = System.currentTimeMillis();
        // homePage must be loaded here, before initAdapterData reads its categories.
        homePage = App.getDataManager().getHomePage();
        drawer = findViewById(R.id.drawer);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        App.getInstance().init(this);
        FCM.init(getApplicationContext());
        AccessToken.refreshCurrentAccessTokenAsync();
        getWindow().setSharedElementsUseOverlay(false);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // On devices that are not phones the drawer takes its fixed width from the drawer_width
        // dimension instead of its layout width.
        if (!cz.dornetix.tools.Tools.isPhoneDevice(this)) {
            findViewById(R.id.menu_drawer).getLayoutParams().width = (int) getResources().getDimension(R.dimen.drawer_width);
        }

        setupLayout(findViewById(R.id.activity_main));
        setupMenu();
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // On the first call items is empty and the new list holds at least the home tab, so the
        // sizes differ and the pager and the tabs are built at once.
        initAdapterData();
        setupTabLayout();

        // Selecting a tab, or tapping the selected one again, moves the pager to that tab's
        // position; the same index works for both because tabs are added in items order.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // The pager keeps one page on each side of the visible one; pages further away are
        // destroyed, which also removes their fragmentsMap entries.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the tab indicator with the swipe offset, so the strip follows a drag and
                // not only the final page.
                tabLayout.setScrollPosition(position, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected page reports its own screen hit, named from its tab title.
                sendScreenHit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The subscription state is read offline before refreshMenu, so the drawer shows it before
        // any network check has ended.
        CNCData.checkSubscriptionOffline(getApplicationContext());
        refreshMenu();

        offlineProgressbar = findViewById(R.id.offline_progressbar);
        offlineProgressbar.setProgress(0);

        // An offline download that is already running, for instance across a recreation, is
        // pointed at this activity so that its progress reaches offlineProgressbar.
        if (App.getDataManager().getOfflineTask() != null) {
            App.getDataManager().getOfflineTask().setMainActivity(this);
        }

        findViewById(R.id.logo).setOnClickListener(v -> logoPressed());
        if (savedInstanceState == null) {
            // Fresh start: the version check and the start-up work run on the thread pool, and the
            // pre-draw listener returns false, which cancels each frame while initialized is
            // false. Once initialized is true the listener removes itself but still cancels that
            // one frame, so content is first drawn on the next pass.
            new AppInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            final View rootView = findViewById(R.id.activity_main);
            rootView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Check whether the initial data is ready.
                            if (initialized) {
                                // The content is ready. Start drawing.
                                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return false;
                        }
                    });
        } else {
            // Recreation: the tabs and the offline panel are rebuilt from the current data. The
            // 600000 ms limit is 10 minutes, measured from backgroundTime, which was set to the
            // current time earlier in this method.
            initialized = true;
            initAdapterData();
            refreshOfflinePanel();
            if (System.currentTimeMillis() - backgroundTime < 600000L) {
                new CheckSubscriptionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Disable toolbar scrolling until the first layout pass, then restore the flags.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) findViewById(R.id.toolbar).getLayoutParams();
        int flags = params.getScrollFlags();
        params.setScrollFlags(0);
        new Handler().post(() -> params.setScrollFlags(flags));
    }

    /**
     * Receives the system bar insets in pixels. The drawer's status bar strip and the header
     * spacer are set to the top inset's height, while the drawer scroll view is pulled up by the
     * same amount through a negative top margin. The coordinator gets the inset as top padding, so
     * the main content starts below the status bar. With an 80 px top inset the strip and the
     * spacer are 80 px high and the margin is −80 px. The bottom inset only goes to the base
     * class.
     */
    @Override
    public void onApplyInsets(int topInsetPx, int bottomInsetPx) {
        super.onApplyInsets(topInsetPx, bottomInsetPx);
        View drawerStatusbar = findViewById(R.id.drawer_statusbar);
        View drawerScrollview = findViewById(R.id.drawer_scrollview);
        View coordinator = findViewById(R.id.coordinator);

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        View headerStatusbar = headerView.findViewById(R.id.drawer_header_statusbar);

        // Resize drawer top statusbar background.
        ViewGroup.LayoutParams spaceParams = drawerStatusbar.getLayoutParams();
        spaceParams.height = topInsetPx;
        drawerStatusbar.setVisibility(View.VISIBLE);

        // Resize drawer scrollview top margin.
        ViewGroup.MarginLayoutParams menuParams = (ViewGroup.MarginLayoutParams) drawerScrollview.getLayoutParams();
        menuParams.topMargin = -topInsetPx;

        // Resize drawer header top space.
        ViewGroup.LayoutParams headerParams = headerStatusbar.getLayoutParams();
        headerParams.height = topInsetPx;

        coordinator.setPadding(0, topInsetPx, 0, 0);
    }

    /**
     * An intent that arrives while the activity exists is handled here, before the base class
     * runs; AppInitTask reads getIntent() only on a fresh start.
     */
    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Returns true when the intent was consumed: a deep link that Tools.handleDeepLink accepted,
     * or extras whose "act" is "2", "3" or "5". Those three return true even when their payload is
     * missing, so callers still skip the update and rating dialogs. Any other "act", or a missing
     * one read as "0", returns false. Example: act "3" with aid 0 opens no article but still
     * returns true.
     */
    private boolean handleIntent(Intent intent) {
        if (intent != null) {
            if (handleDeepLink(intent)) {
                return true;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = extras.getString("act", "0");
                switch (action) {
                    case "2":
                        String title = extras.getString("ttl");
                        String message = extras.getString("msg");
                        if (!TextUtils.isEmpty(message)) {
                            Tools.showMessage(title, message, this);
                            return true;
                        }
                        return true;
                    case "3":
                        // getInt yields 0 when "aid" or "mid" is absent, so a notification without
                        // an article id opens nothing.
                        int articleId = extras.getInt("aid");
                        int mediaId = extras.getInt("mid");
                        if (articleId > 0) {
                            // The article is built only from the notification's extras: its edit
                            // time is set to now, and a missing image URL becomes an empty string.
                            Article article = new Article(articleId, mediaId);
                            article.setTitle(extras.getString("at"));
                            article.setImageUrl(extras.getString("ai", ""));
                            article.setLastEditTime(System.currentTimeMillis());
                            ArticleActivity.openArticle(article, this);
                            // Opening from a notification is logged as content selected, with the
                            // source "notification" and the article id as a string.
                            Analytics.onContentSelected("notification", Integer.toString(articleId), article.getTitle());
                            return true;
                        }
                        return true;
                    case "5":
                        String url = extras.getString("url");
                        if (url != null) {
                            Tools.openUrlInChromeCustomTab(url, this);
                            return true;
                        }
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Only ACTION_VIEW intents that carry a data URI are treated as deep links;
     * Tools.handleDeepLink decides whether the link counts as handled.
     */
    private boolean handleDeepLink(Intent intent) {
        String url = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && url != null)
            return Tools.handleDeepLink(url, this);
        return false;
    }

    /**
     * Rebuilds the tab strip from items in list order, so a tab's index matches its pager
     * position; it must run after items has been replaced.
     */
    private void setupTabLayout() {
        tabLayout.removeAllTabs();
        //noinspection Convert2streamapi
        for (Item item : items) {
            String title = (String) item.object;
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
    }

    /**
     * Derives the tab list from homePage: the home tab at position 0 with value 0, then each
     * visible category in the home page's order. The new list is compared with the old one by
     * type, value and title. items is replaced either way, but the pager and the tab strip are
     * rebuilt only when something differs. Example: old [home, Sport(10)] and new [home,
     * Sport(10), Auto(12)] have sizes 2 and 3, so both are rebuilt; an identical list keeps the
     * existing pages.
     */
    private void initAdapterData() {
        ArrayList<Item> tabs = new ArrayList<>();

        tabs.add(new Item(Item.HOME_PAGE, 0, getString(R.string.tab_homepage)));
        for (Category category : homePage.getCategories()) {
            if (!category.isHidden()) {
                // The BPZ category becomes a second home-page tab (HOME_PAGE_BPZ, HomePageFragment
                // with argument 1). Every other visible category becomes a CategoryFragment tab
                // (CATEGORY).
                if (category.getId() == DataManager.CATEGORY_BPZ_ID) {
                    tabs.add(new Item(Item.HOME_PAGE_BPZ, category.getId(), category.getName()));
                } else {
                    tabs.add(new Item(Item.CATEGORY, category.getId(), category.getName()));
                }
            }
        }

        boolean categoriesChanged = tabs.size() != items.size();
        if (!categoriesChanged) {
            for (int i = 0; i < items.size(); i++) {
                Item oldTab = items.get(i);
                Item newTab = tabs.get(i);
                if (oldTab.type != newTab.type || oldTab.value != newTab.value || !oldTab.object.equals(newTab.object)) {
                    categoriesChanged = true;
                    break;
                }
            }
        }

        // items must hold the new list before resetViewPager, because the adapter's getCount,
        // getItem and instantiateItem all read it.
        items = tabs;

        if (categoriesChanged) {
            resetViewPager();
            setupTabLayout();
            // After the rebuild the tab at the pager's restored position is selected, since adding
            // tabs to the emptied strip selects the first one.
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
            tabLayout.selectTab(tab);
        }
    }

    /**
     * Called by the main home-page fragment when its data changes; the tabs are recomputed from
     * homePage.
     */
    @Override
    public  void onHomePageUpdated() {
        initAdapterData();
    }

    @Override
    public void onCategoryHeaderClicked(int position) {
        // Jumps to the page without animation; position is a pager position, not a category id.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Setting the same adapter again makes the pager drop its pages and ask the adapter anew.
     * setAdapter moves the pager to the first page, so the current index is saved beforehand and
     * restored afterwards; if the new list is shorter, the pager clamps the index to its last
     * page.
     */
    public void resetViewPager() {
        int currentItem = viewPager.getCurrentItem();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Shows the rating prompt at most once per interval. A stored time of 0 means there is no
     * start time yet, so the first call only records the current time. Later calls compare the
     * time since that stamp with the interval; when it has passed, they reset the stamp and show
     * the sheet, and any answer then raises the multiplier. Example: multiplier 1 gives (5 + 7)
     * days = 1,036,800,000 ms.
     */
    private void setRatingDialog() {
        int multiplier = SettingsManager.getRatingMultiplier(this);
        if (multiplier < RATING_MULTIPLIER_MAX) {
            long ratingDate = SettingsManager.getRatingTime(this);
            if (ratingDate == 0) {
                SettingsManager.setRatingTime(System.currentTimeMillis(), this);
            } else {
                // Only the last factor is a long, so the left part is int arithmetic: at most (5 +
                // 7 × 11) × 86400 = 7,084,800 for the largest multiplier that reaches this line,
                // well inside int range.
                long minDateDiff = (RATING_DAYS_BASE + RATING_DAYS_INCREASE * multiplier) * 24 * 60 * 60 * 1000L;
                if (System.currentTimeMillis() - ratingDate >= minDateDiff) {
                    // The stamp is reset when the sheet is shown, not when it is answered, so the
                    // next interval counts from this display.
                    SettingsManager.setRatingTime(System.currentTimeMillis(), this);

                    CoordinatorLayout layout = findViewById(R.id.activity_main);
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                            this, R.style.BottomSheetDialogTheme);
                    final View sheetView = getLayoutInflater().inflate(R.layout.dialog_rating,
                            layout, false);
                    bottomSheetDialog.setContentView(sheetView);
                    // Touches outside do not dismiss the sheet, but back does, and that goes
                    // through the cancel listener.
                    bottomSheetDialog.setCanceledOnTouchOutside(false);
                    bottomSheetDialog.setCancelable(true);

                    // "Yes" leads to the positive follow-up sheet and "No" to the negative one;
                    // neither button changes the multiplier by itself.
                    sheetView.findViewById(R.id.button_yes).setOnClickListener((View view) -> {
                        bottomSheetDialog.dismiss();
                        setRatingPositiveDialog();
                    });
                    sheetView.findViewById(R.id.button_no).setOnClickListener((View view) -> {
                        bottomSheetDialog.dismiss();
                        setRatingNegativeDialog();
                    });
                    // The close button counts as "later" with type "button", while a back-press
                    // cancel counts as "later" without a type.
                    sheetView.findViewById(R.id.close).setOnClickListener((View view) -> {
                        bottomSheetDialog.dismiss();
                        onRatingDialogClosed(true);
                    });
                    bottomSheetDialog.setOnCancelListener(dialog -> onRatingDialogClosed(false));
                    bottomSheetDialog.show();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "initial");
                    Analytics.logEvent("app_rating_dialog", bundle);
                }
            }
        }
    }

    /**
     * Follow-up after "No": asking for contact raises the multiplier by 4 and opens the support
     * email; declining or cancelling raises it by 2 through onNegativeRatingDialogClosed.
     */
    private void setRatingNegativeDialog() {
        CoordinatorLayout layout = findViewById(R.id.activity_main);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                this, R.style.BottomSheetDialogTheme);
        final View sheetView = getLayoutInflater().inflate(R.layout.dialog_rating_neg,
                layout, false);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        sheetView.findViewById(R.id.button_no).setOnClickListener((View view) -> {
            bottomSheetDialog.dismiss();
            onNegativeRatingDialogClosed(true);
        });
        sheetView.findViewById(R.id.button_yes).setOnClickListener((View view) -> {
            bottomSheetDialog.dismiss();
            // Example: multiplier 1 becomes 5, so the next prompt waits 5 + 7 × 5 = 40 days.
            updateRatingCounter(4);
            supportPressed();
            Bundle bundle = new Bundle();
            bundle.putString("option", "negative_contact");
            Analytics.logEvent("app_rating", bundle);
        });
        bottomSheetDialog.setOnCancelListener(dialog -> onNegativeRatingDialogClosed(false));
        bottomSheetDialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("type", "negative");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    /**
     * Follow-up after "Yes": agreeing sets the multiplier straight to the maximum, which stops any
     * later prompt, and opens the store listing; declining or cancelling raises it by 1.
     */
    private void setRatingPositiveDialog() {
        CoordinatorLayout layout = findViewById(R.id.activity_main);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                this, R.style.BottomSheetDialogTheme);
        final View sheetView = getLayoutInflater().inflate(R.layout.dialog_rating_pos,
                layout, false);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        sheetView.findViewById(R.id.button_yes).setOnClickListener((View view) -> {
            bottomSheetDialog.dismiss();
            SettingsManager.setRatingMultiplier(RATING_MULTIPLIER_MAX, this);
            cz.dornetix.tools.Tools.openAppInGooglePlay(getPackageName(), this);
            Bundle bundle = new Bundle();
            bundle.putString("option", "positive_rate");
            Analytics.logEvent("app_rating", bundle);
        });
        sheetView.findViewById(R.id.button_no).setOnClickListener((View view) -> {
            bottomSheetDialog.dismiss();
            onPositiveRatingDialogClosed(true);
        });
        bottomSheetDialog.setOnCancelListener(dialog -> onPositiveRatingDialogClosed(false));
        bottomSheetDialog.show();
        Bundle bundle = new Bundle();
        bundle.putString("type", "positive");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    /**
     * Adds to the stored multiplier and caps the sum at RATING_MULTIPLIER_MAX; 10 + 4 gives 14,
     * stored as 12.
     */
    private void updateRatingCounter(int increaseBy) {
        int multiplier = SettingsManager.getRatingMultiplier(this) + increaseBy;
        multiplier = multiplier > RATING_MULTIPLIER_MAX ? RATING_MULTIPLIER_MAX : multiplier;
        SettingsManager.setRatingMultiplier(multiplier, this);
    }

    /**
     * The first sheet's "later" raises the multiplier by 1; the logged event carries type "button"
     * only when the close button was used.
     */
    private void onRatingDialogClosed(boolean fromButton) {
        updateRatingCounter(1);
        Bundle bundle = new Bundle();
        bundle.putString("option", "later");
        if (fromButton) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * The positive sheet's "later" also raises the multiplier by 1, logged under the option
     * "positive_later".
     */
    private void onPositiveRatingDialogClosed(boolean fromButton) {
        updateRatingCounter(1);
        Bundle bundle = new Bundle();
        bundle.putString("option", "positive_later");
        if (fromButton) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * The negative sheet's "later" raises the multiplier by 2, so a user who answered "No" is
     * asked less often: from multiplier 1 the next wait is 5 + 7 × 3 = 26 days.
     */
    private void onNegativeRatingDialogClosed(boolean fromButton) {
        updateRatingCounter(2);
        Bundle bundle = new Bundle();
        bundle.putString("option", "negative_later");
        if (fromButton) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * Start-up task, run once per fresh start. It returns the version status shifted up by one, so
     * that 0 marks a run in which the activity was gone and no check was made; both branches of
     * the check return status + 1, and onPostExecute undoes the shift.
     */
    public static class AppInitTask extends AsyncTask<Void, Void, Integer> {
        // Using a weak reference means you won't prevent garbage collection.
        private final WeakReference<MainActivity> activityRef;

        public AppInitTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            // The activity may have been destroyed between scheduling and running; the weak
            // reference then yields null, and isActivityRunning gates every use.
            MainActivity activity = activityRef.get();
            int status = 0;
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                status = cz.dornetix.tools.CNCData.getAppVersionStatus(activity.getPackageName(), 95, activity.getApplicationContext());
                CNCData.sendAppStartEvent(activity);
                if (status == CNCData.APP_STATUS_TERMINATED || status == CNCData.APP_STATUS_UPDATE_REQUIRED) {
                    return status + 1;
                } else {
                    status++;
                }
            }
            return status;
        }

        /**
         * Runs on the main thread; with the activity gone it does nothing, and initialized stays
         * false.
         */
        @Override
        public void onPostExecute(Integer status) {
            super.onPostExecute(status);
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // Undoes the shift from doInBackground, so a returned 3 becomes status 2.
                status -= 1;
                // The data migrations of App have run: recorded in every branch, so that they do
                // not run again at each start while an update screen is shown.
                SettingsManager.setLastUsedVersion(95, activity);
                // Both blocking statuses lay the update screen over the content and skip the tab
                // setup, the subscription check and intent handling; initialized is still set, so
                // drawing begins.
                if (status == CNCData.APP_STATUS_TERMINATED) {
                    activity.showAppUpdateScreen(true);
                } else if (status == CNCData.APP_STATUS_UPDATE_REQUIRED) {
                    activity.showAppUpdateScreen(false);
                } else {
                    // Normal start: tabs and pages are rebuilt from the current home page, a
                    // subscription check starts, and the first screen hit is sent.
                    activity.setupTabLayout();
                    activity.onHomePageUpdated();
                    new CheckSubscriptionTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    activity.sendScreenHit();
                    // When the launch intent was consumed, this run shows neither the update
                    // recommendation nor the rating prompt; otherwise the recommendation takes
                    // priority over the rating prompt.
                    if (!activity.handleIntent(activity.getIntent())) {
                        if (status == CNCData.APP_STATUS_UPDATE_RECOMMENDED) {
                            activity.showAppUpdateRecommendedDialog();
                        } else {
                            activity.setRatingDialog();
                        }
                    }
                }
                // Ends the pre-draw block set up in onCreate, in every branch where the activity
                // is still running.
                activity.initialized = true;
            }
        }
    }

    /**
     * Reports the current page to both analytics services under one name: "HomePage" for position
     * 0, otherwise "HomePage: " followed by the tab title, e.g. "HomePage: Sport" for a tab titled
     * Sport.
     */
    private void sendScreenHit() {
        int position = viewPager.getCurrentItem();
        String category = null;
        if (position > 0) {
            // The tab's title is its category's name; hidden categories have no tab, so tab
            // positions do not follow the category list. Index 0 is the home page, which sends
            // the plain "HomePage" screen name.
            category = (String) items.get(position).object;
        }

        if (category != null) {
            Analytics.setScreenName("HomePage: " + category, this);
            Gemius.sendScreenHit("HomePage: " + category, this);
        } else {
            Analytics.setScreenName("HomePage", this);
            Gemius.sendScreenHit("HomePage", this);
        }
    }

    /**
     * Logs the stored user in and checks the subscription off the main thread. onPreExecute marks
     * a login as in progress and redraws the menu when a login is possible. onPostExecute clears
     * the mark, redraws the menu, reloads purchases when no subscription is active, and shows
     * whatever login prompts the response calls for.
     */
    public static class CheckSubscriptionTask extends AsyncTask<Void, Void, DataResponse> {
        // Using a weak reference means you won't prevent garbage collection.
        private final WeakReference<MainActivity> activityRef;

        public CheckSubscriptionTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                if (CNCData.isLoginPossible(activity)) {
                    CNCData.setLoginInProgress(true);
                    activity.refreshMenu();
                }
            }
        }

        @Override
        public DataResponse doInBackground(Void... voids) {
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                Context context = activity.getApplicationContext();
                DataResponse response = CNCData.loginUser(context);
                CNCData.checkSubscription(context);
                return response;
            } else return DataResponse.create(-1);
        }

        @Override
        public void onPostExecute(DataResponse response) {
            super.onPostExecute(response);
            // The in-progress mark is cleared before the activity check, so it does not stay set
            // when the activity has closed in the meantime.
            CNCData.setLoginInProgress(false);

            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                activity.refreshMenu();

                if (!CNCData.isSubscriptionActive(activity)) {
                    // Reload purchases in the background.
                    BillingManager billingManager = BillingManager.getInstance(activity);
                    // Stored purchase data is removed before the background reload, so the reload
                    // starts without the old data.
                    billingManager.removePurchaseData();
                    billingManager.updatePurchasesInBackground();
                }

                // Shown when the CNC login is enabled and nobody is logged in through it, yet a
                // user id is still stored in settings. Its button starts CNCData.login, and
                // oldLoginCompatibilityFix runs right after the dialog is shown, whatever the user
                // picks.
                if (ConfigManager.isCNCLoginEnabled() && !CNCLogin.isLoggedIn() && !TextUtils.isEmpty(SettingsManager.getUserId(activity))) {
                    String title = activity.getString(R.string.porta_update_title);
                    String message = activity.getString(R.string.porta_update_text);
                    String positive = activity.getString(R.string.menu_login);
                    String negative = activity.getString(R.string.cancel);
                    Tools.showMessage(title, message, positive, view -> CNCData.login(activity), negative, null, activity);
                    CNCData.oldLoginCompatibilityFix(activity);
                }

                // Result codes -110 and -108 each show a warning, from the terms_logout and
                // facebook_logged_out strings respectively, with a login button; the cancel button
                // has no action.
                if (response.getResultCode() == -110) {
                    String title = activity.getString(R.string.warning);
                    String message = activity.getString(R.string.terms_logout);
                    String positive = activity.getString(R.string.menu_login);
                    String negative = activity.getString(R.string.cancel);
                    Tools.showMessage(title, message, positive, (view) -> CNCData.login(activity), negative, null, activity);
                } else if (response.getResultCode() == -108) {
                    String title = activity.getString(R.string.warning);
                    String message = activity.getString(R.string.facebook_logged_out);
                    String positive = activity.getString(R.string.menu_login);
                    String negative = activity.getString(R.string.cancel);
                    Tools.showMessage(title, message, positive, (view) -> CNCData.login(activity), negative, null, activity);
                }
            }
        }
    }

    /**
     * Logs out through CNCData while a loading dialog is shown. The dialog is created and shown in
     * the constructor, so the task must be built on the main thread with a live activity.
     * doInBackground returns RESULT_CANCELED when the activity has gone.
     */
    public static class LogoutTask extends AsyncTask<Void, Void, Integer> {
        // Using a weak reference means you won't prevent garbage collection.
        private final WeakReference<MainActivity> activityRef;
        private final Dialog dialog;

        public LogoutTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
            dialog = Tools.getLoadingDialog(context);
            dialog.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                int status = CNCData.logoutUser(activity);
                CNCData.checkSubscription(activity);
                return status;
            } else return DataManager.RESULT_CANCELED;
        }

        @Override
        public void onPostExecute(Integer status) {
            super.onPostExecute(status);
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // The dialog is dismissed only while the activity is still running; after the
                // logout the menu is redrawn and the pages are created again.
                dialog.dismiss();
                activity.refreshMenu();
                activity.resetViewPager();
                // Any status is mapped to a message through DataManager.getErrorMessage; an empty
                // message shows nothing.
                String message = DataManager.getErrorMessage(status, activity);
                if (!TextUtils.isEmpty(message)) {
                    Tools.showMessage(message, activity);
                }
            }
        }
    }

    /**
     * Rechecks the version status after a long absence, started from onResume. Unlike AppInitTask
     * it passes the status without an offset, handles no intent and returns APP_STATUS_OK when the
     * activity has gone. The subscription check starts only in the non-blocking branch.
     */
    public static class ReturnFromBackgroundTask extends AsyncTask<Void, Void, Integer> {
        // Using a weak reference means you won't prevent garbage collection.
        private final WeakReference<MainActivity> activityRef;

        public ReturnFromBackgroundTask(MainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                return cz.dornetix.tools.CNCData.getAppVersionStatus(activity.getPackageName(), 95, activity.getApplicationContext());
            } else return CNCData.APP_STATUS_OK;
        }

        @Override
        public void onPostExecute(Integer status) {
            super.onPostExecute(status);
            MainActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                if (status == CNCData.APP_STATUS_TERMINATED) {
                    activity.showAppUpdateScreen(true);
                } else if (status == CNCData.APP_STATUS_UPDATE_REQUIRED) {
                    activity.showAppUpdateScreen(false);
                } else {
                    if (status == CNCData.APP_STATUS_UPDATE_RECOMMENDED) {
                        activity.showAppUpdateRecommendedDialog();
                    } else {
                        activity.setRatingDialog();
                    }
                    new CheckSubscriptionTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Adds the update fragment over the main layout, leaving the pager below it; true is passed
     * for the terminated status and false for a required update.
     */
    private void showAppUpdateScreen(boolean formatUpdate) {
        AppUpdateFragment fragment = AppUpdateFragment.newInstance(formatUpdate);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_main, fragment)
                .commit();

    }

    /**
     * The recommendation appears only when CNCData allows it; "update" opens the store, and
     * "later" has no action.
     */
    private void showAppUpdateRecommendedDialog() {
        if (cz.dornetix.tools.CNCData.canDisplayAppUpdateRecommendation(this)) {
            Tools.showMessage(getString(R.string.update_recommended_title), getString(R.string.update_recommended_text),
                    getString(R.string.update), view -> Tools.openAppInStore(this), getString(R.string.update_later), null, this);
        }
    }

    /**
     * Registers the subscription listener, which onPause removes again, and redraws the menu. When
     * online, it refreshes by the time away: 10 minutes or more reruns the token, config and
     * version checks, and 30 minutes or more also returns to the home tab. On the first resume
     * backgroundTime holds the creation time, so neither threshold is met. It then reports the
     * screen, tells a running offline task that the activity is in front, and cancels the
     * notification with id 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        SubscriptionManager.getInstance().setListener(this);
        App.setCurrectActivity(MainActivity.class.getName());
        refreshMenu();
        applySoftkeysBackground();

        if (cz.dornetix.tools.Tools.isConnected(this)) {
            long runningTime = System.currentTimeMillis() - backgroundTime;
            // Longer than 10 minutes since onPause: the token, the config and the version and
            // subscription status are refreshed.
            if (runningTime >= Constants.UPDATE_DURATION_SHORT) {
                AccessToken.refreshCurrentAccessTokenAsync(); // Update token for Graph API.
                ConfigManager.requestUpdate(); // Update app config.

                // Check new app version and subscripition status.
                new ReturnFromBackgroundTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Longer than 30 minutes in the background: the pager returns to the home-page tab.
            if (runningTime >= Constants.UPDATE_DURATION_LONG) {
                viewPager.setCurrentItem(0, false);
            }
        }

        sendScreenHit();
        FCM.updateNotificationsStatus(this);

        DataManager.GoOfflineTask task = App.getDataManager().getOfflineTask();
        // Clears the background flag on the offline task, undoing the true set in onPause.
        if (task != null) {
            task.setIsInBackground(this, false);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stamped at every pause, so onResume can measure the time away.
        backgroundTime = System.currentTimeMillis();
        SubscriptionManager.getInstance().removeListener(this);

        DataManager.GoOfflineTask task = App.getDataManager().getOfflineTask();
        if (task != null) {
            task.setIsInBackground(this, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer and is consumed, so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // Menu key events go straight to onKeyDown or onKeyUp according to their action, bypassing
        // the default dispatch; every other key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Wires the drawer: item selection, the three underlined terms links, the header purchase
     * button and the user panel. The item listener returns false, so no drawer item stays marked
     * as selected. Logout uses CNCData.logout when the CNC login is enabled and LogoutTask
     * otherwise. refreshMenu ends the setup so the header shows the current state.
     */
    private void setupMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Disable nested scrolling of the menu list.
        ViewCompat.setNestedScrollingEnabled(navigationView.getChildAt(0), false);
        View headerView = navigationView.getHeaderView(0);

        navigationView.setNavigationItemSelectedListener(item -> {
            final int id = item.getItemId();
            if (id == R.id.menu_login) {
                CNCData.login(this);
            } else if (id == R.id.menu_logout) {
                if (ConfigManager.isCNCLoginEnabled()) {
                    CNCData.logout(this);
                } else {
                    new LogoutTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (id == R.id.menu_promocode) {
                // isClickAllowed guards against repeated taps before the promo code dialog opens.
                if (Tools.isClickAllowed(this)) {
                    SubscriptionManager.getInstance().setPromoCodeDialog(this);
                }
            } else if (id == R.id.menu_issues) {
                IssueListActivity.show(this);
            } else if (id == R.id.menu_saved) {
                SavedActivity.show(this);
            } else if (id == R.id.menu_support) {
                supportPressed();
            } else if (id == R.id.menu_settings) {
                // The static instance is set just before the settings screen opens.
                instance = new WeakReference<>(this);
                SettingsActivity.show(this);
            } else if (id == R.id.menu_more_apps) {
                cz.dornetix.tools.Tools.openGooglePlayCNCPage(this);
            } else if (id == R.id.menu_purchase) {
                PurchaseActivity.show(this);
            }
            return false;
        });

        TextView terms1 = findViewById(R.id.terms_1);
        // The underline flag is OR-ed into the existing paint flags, so the other text flags are
        // kept.
        terms1.setPaintFlags(terms1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms1.setOnClickListener(v -> {
            if (Tools.isClickAllowed(this)) {
                Tools.openUrlInChromeCustomTab("https://www.publisher.example/podminky-uzivani", this);
            }
        });
        TextView terms2 = findViewById(R.id.terms_2);
        terms2.setPaintFlags(terms2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms2.setOnClickListener(v -> {
            if (Tools.isClickAllowed(this)) {
                Tools.openUrlInChromeCustomTab("https://www.publisher.example/informace-o-zpracovani", this);
            }
        });
        TextView terms3 = findViewById(R.id.terms_3);
        terms3.setPaintFlags(terms3.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms3.setOnClickListener(v -> {
            if (Tools.isClickAllowed(this)) {
                Tools.openUrlInChromeCustomTab("https://www.publisher.example/podminky-premium", this);
            }
        });

        // The label and effect of the header's purchase button depend on the subscription state;
        // see refreshMenu and purchasePressed.
        Button button_purchase = headerView.findViewById(R.id.menu_purchase);
        button_purchase.setOnClickListener(v -> purchasePressed());
        headerView.findViewById(R.id.user_panel).setOnClickListener(v -> {
            // The user panel opens one of two account pages in a custom tab, chosen by whether the
            // CNC login is enabled.
            if (ConfigManager.isCNCLoginEnabled()) {
                Tools.openUrlInChromeCustomTab("https://myaccount.publisher.example/", this);
            } else {
                Tools.openUrlInChromeCustomTab("https://www.news.example/prihlaseni/profile", this);
            }
        });
        refreshMenu();
    }

    /**
     * Redraws the drawer from the current login and subscription state; it is called from
     * onCreate, onResume, the subscription and logout tasks and the subscription listener. The
     * login and logout items swap on CNCData.isLoggedIn. The user panel reads the CNCUser when the
     * CNC login is enabled and the stored settings values otherwise. When the panel is hidden, its
     * texts and avatar are cleared so no earlier user's data remains.
     */
    private void refreshMenu() {
        CNCUser user = CNCLogin.getUser();
        boolean isLoggedIn = CNCData.isLoggedIn();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.menu_login).setVisible(!isLoggedIn);
        navigationView.getMenu().findItem(R.id.menu_logout).setVisible(isLoggedIn);

        View headerView = navigationView.getHeaderView(0);
        View userPanel = headerView.findViewById(R.id.user_panel);
        TextView userName = userPanel.findViewById(R.id.user_name);
        TextView userEmail = userPanel.findViewById(R.id.user_email);
        TextView userInitials = userPanel.findViewById(R.id.user_initials);
        ImageView userAvatar = userPanel.findViewById(R.id.user_avatar);

        if (ConfigManager.isCNCLoginEnabled()) {
            if (user != null) {
                userPanel.setVisibility(View.VISIBLE);
                userName.setText(user.getName());
                userEmail.setText(user.getEmail());
                userInitials.setText(CNCData.getUserInitials());
                Image.set(user.getAvatarUrl()).to(userAvatar);
            } else {
                userPanel.setVisibility(View.GONE);
                userName.setText(null);
                userEmail.setText(null);
                userInitials.setText(null);
                userAvatar.setImageBitmap(null);
            }
        } else {
            if (isLoggedIn) {
                userPanel.setVisibility(View.VISIBLE);
                userName.setText(SettingsManager.getUserName(this));
                userEmail.setText(SettingsManager.getUserEmail(this));
                userInitials.setText(CNCData.getUserInitials());
                Image.set(SettingsManager.getUserAvatar(this)).to(userAvatar);
            } else {
                userPanel.setVisibility(View.GONE);
                userName.setText(null);
                userEmail.setText(null);
                userInitials.setText(null);
                userAvatar.setImageBitmap(null);
            }
        }

        View subscription = headerView.findViewById(R.id.subscription_panel);
        TextView subscriptionValid = headerView.findViewById(R.id.subscription_valid);
        TextView subscriptionStatus = headerView.findViewById(R.id.subscription_status);
        Button button_purchase = headerView.findViewById(R.id.menu_purchase);

        // Subscription panel by state. An active subscription with status 7 shows the
        // subscription_in_grace text with its end date and a manage button, and any other active
        // status shows only the valid-to date. An inactive one with status 4 or 5 shows the
        // on-hold text and a manage button; any other inactive state hides the panel and offers
        // premium_get. purchasePressed follows the same cases.
        boolean isValid = CNCData.isSubscriptionActive(this);
        if (isValid) {
            subscription.setVisibility(View.VISIBLE);

            if (CNCData.getSubscriptionStatus() == 7) {
                subscriptionValid.setVisibility(View.GONE);
                subscriptionStatus.setVisibility(View.VISIBLE);
                subscriptionStatus.setText(getString(R.string.subscription_in_grace, CNCData.getSubscriptionDateEndString()));
                subscriptionStatus.setTextColor(ContextCompat.getColor(this, R.color.primary));
                // Show manage button so user can update his payment info.
                button_purchase.setVisibility(View.VISIBLE);
                button_purchase.setText(R.string.subscription_manage);
            } else {
                subscriptionStatus.setVisibility(View.GONE);
                button_purchase.setVisibility(View.GONE);
                subscriptionValid.setVisibility(View.VISIBLE);
                subscriptionValid.setText(getString(R.string.subscription_valid_to, CNCData.getSubscriptionDateEndString()));
            }
        } else {
            subscriptionValid.setVisibility(View.GONE);
            subscriptionValid.setText(null);
            int subscriptionStatusValue = CNCData.getSubscriptionStatus();
            if (subscriptionStatusValue == 5 || subscriptionStatusValue == 4) {
                subscription.setVisibility(View.VISIBLE);
                subscriptionStatus.setVisibility(View.VISIBLE);
                subscriptionStatus.setText(R.string.subscription_on_hold);
                subscriptionStatus.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                button_purchase.setVisibility(View.VISIBLE);
                button_purchase.setText(R.string.subscription_manage);
            } else {
                subscription.setVisibility(View.GONE);
                subscriptionStatus.setVisibility(View.GONE);
                subscriptionStatus.setText(null);
                button_purchase.setVisibility(View.VISIBLE);
                button_purchase.setText(R.string.premium_get);
            }
        }

        // The issues item is shown only while an archive subscription is active.
        navigationView.getMenu().findItem(R.id.menu_issues).setVisible(CNCData.isArchiveSubscriptionActive(this));
    }

    /**
     * The download action view is inflated once and kept in downloadIcon, so onPrepareOptionsMenu
     * can attach or detach the same view; its drawable, when animatable, is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem download = menu.findItem(R.id.action_download);
        download.setActionView(R.layout.item_download);
        downloadIcon = (ImageView) download.getActionView();
        downloadIcon.setOnClickListener(v -> cancelDownloadPressed());

        final Drawable background = downloadIcon.getDrawable();
        if (background instanceof Animatable) {
            ((Animatable) background).start();
        }

        return true;
    }

    /**
     * Shows the download action only while an offline download runs; refreshOfflinePanel calls
     * invalidateOptionsMenu, so this is asked again whenever that state changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem download = menu.findItem(R.id.action_download);
        if (App.getDataManager().isDownloadingOffline()) {
            download.setActionView(downloadIcon);
        } else {
            download.setActionView(null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The offline download is cancelled only when the activity is finishing, not when it is
     * destroyed for a recreation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.isFinishing()) {
            cancelDownloadPressed();
        }
    }

    // Prevent closing of app when main menu is active.
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the default back handling runs only when the drawer is
        // shut and the activity is still running.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (cz.dornetix.tools.Tools.isActivityRunning(this)) {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar's home icon opens the drawer, and the download action goes through
     * goOfflinePressed, which starts or cancels the offline download.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            drawer.openDrawer(Gravity.START);
            return true;
        } else if (id == R.id.action_download) {
            goOfflinePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On the first home tab a logo tap scrolls to the top. On the second home-page tab it scrolls
     * that page up and jumps to position 0. On a category it scrolls up, and when scrollToTop
     * returns false it jumps to position 0 and scrolls the home page up without animation. With no
     * fragment recorded at the position, only the tab selection is updated. Finally the tab at the
     * pager's current position is selected.
     */
    public void logoPressed() {
        int position = viewPager.getCurrentItem();
        Fragment fragment = fragmentsMap.get(position);
        if (fragment != null) {
            if (fragment instanceof HomePageFragment) {
                if (position == 0) {
                    ((HomePageFragment) fragment).scrollToTop(true);
                } else {
                    ((HomePageFragment) fragment).scrollToTop(true);
                    viewPager.setCurrentItem(0, false);
                }
            } else if (fragment instanceof CategoryFragment) {
                if (!((CategoryFragment) fragment).scrollToTop(true)) {
                    viewPager.setCurrentItem(0, false);
                    fragment = fragmentsMap.get(0);
                    if (fragment instanceof HomePageFragment) {
                        ((HomePageFragment) fragment).scrollToTop(false);
                    }
                }
            }
        }

        TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getCurrentItem());
        tabLayout.selectTab(tab);
    }

    /**
     * Opens an email to support with a diagnostic block. The block lists the app id, the version,
     * the device model, the OS release and API level and the device id, plus the stored user id
     * when there is one. It adds the subscription end date, or a fixed placeholder when that is
     * empty, and in developer mode the push token and session id. It ends with a line for the
     * user's question.
     */
    public void supportPressed() {
        // App, version, OS version and device ID will be attached.
        String dateFrom = CNCData.getSubscriptionDateEndString();
        if (TextUtils.isEmpty(dateFrom)) {
            dateFrom = "Ne";
        }

        String userId = SettingsManager.getUserId(this);
        StringBuilder builder = new StringBuilder();
        builder.append("==============================")
                .append("\n")
                .append("Aplikace: ")
                .append("cz.ringieraxelspringer.bleskgoogle")
                .append("\n")
                .append("Verze: ")
                .append("2.9.2")
                .append(" (")
                .append(95)
                .append(")")
                .append("\n")
                .append("Model: ")
                .append(cz.dornetix.tools.Tools.getDeviceName())
                .append("\n")
                .append("Android: ")
                .append(Build.VERSION.RELEASE)
                .append(" (")
                .append(Build.VERSION.SDK_INT)
                .append(")")
                .append("\n")
                .append("Zařízení: ")
                .append(cz.dornetix.tools.Tools.getDeviceId(this))
                .append("\n");
        if (userId != null) {
            builder.append("Uživatel: ").append(userId).append("\n");
        }
        builder.append("Předplatné: ").append(dateFrom).append("\n");
        if (SettingsManager.isDeveloperModeEnabled(this)) {
            builder.append("Push token: ").append(SettingsManager.getPushToken(this)).append("\n");
            builder.append("Session ID: ").append(App.getSessionId()).append("\n");
        }
        builder.append("==============================")
                .append("\n")
                .append("\n(Zde napište svůj dotaz)");
        String subject = getString(R.string.support_email_subject);
        String message = builder.toString();

        // ACTION_SENDTO with a bare mailto: URI lets only email apps answer; an
        // ActivityNotFoundException from starting the chooser becomes a short toast.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.cnc_support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.select_email)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Header purchase button. Without an active subscription, status 4 or 5 opens the store's
     * subscription page and any other status opens PurchaseActivity. With an active one, only
     * status 7 opens the store page, and other statuses do nothing, matching the button that
     * refreshMenu hides in that case.
     */
    private void purchasePressed() {
        int status = CNCData.getSubscriptionStatus();
        if (!CNCData.isSubscriptionActive(this)) {
            if (status == 5 || status == 4) {
                cz.dornetix.tools.Tools.openGooglePlaySubscription("cz.ringieraxelspringer.bleskgoogle", CNCData.getSubscriptionId(), this);
            } else {
                PurchaseActivity.show(this);
            }
        } else {
            if (status == 7) {
                cz.dornetix.tools.Tools.openGooglePlaySubscription("cz.ringieraxelspringer.bleskgoogle", CNCData.getSubscriptionId(), this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login's result rebuilds the pager on success; the promo code login opens the promo
        // code dialog again.
        if (requestCode == LoginActivity.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                resetViewPager();
            }
        } else if (requestCode == Constants.REQUEST_LOGIN_PROMOCODE) {
            if (resultCode == Activity.RESULT_OK) {
                SubscriptionManager.getInstance().setPromoCodeDialog(this);
            }
        }
    }

    /**
     * Toggles the offline download. The first use shows an explanation whose button records that
     * it was seen and calls this method again, which then takes the other path; that dialog has no
     * negative action. Later taps start a download when online, show a no-connection message when
     * offline, and cancel a download that is already running.
     */
    public void goOfflinePressed() {
        if (!Tools.isClickAllowed(this)) {
            return;
        }

        if (!SettingsManager.wasOfflineDialogDisplayed(this)) {
            Tools.showMessage(getString(R.string.offline_dialog_title),
                    getString(R.string.offline_dialog_text),
                    getString(R.string.got_it),
                    (view) -> {
                        SettingsManager.setOfflineDialogDisplayed(true, this);
                        goOfflinePressed();
                    },
                    null,
                    null,
                    this
            );
        } else {
            if (!App.getDataManager().isDownloadingOffline()) {
                if (cz.dornetix.tools.Tools.isConnected(this)) {
                    App.getDataManager().goOffline(this);

                    // The event records only the hour and minute of the tap, in the device's
                    // default locale, e.g. "07:45".
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    Bundle bundle = new Bundle();
                    bundle.putString("daytime", timeFormat.format(new Date()));
                    Analytics.logEvent("go_offline", bundle);
                } else
                    Tools.showMessage(getString(R.string.no_connection), getString(R.string.offline_not_available), this);
            } else {
                cancelDownloadPressed();
            }
        }
    }

    /**
     * Cancels the download through DataManager, then redraws the progress bar and the toolbar
     * action.
     */
    public void cancelDownloadPressed() {
        App.getDataManager().cancelOfflineDownload();
        refreshOfflinePanel();
    }

    /**
     * Shows the progress bar during a download. Otherwise it hides the bar, stops any running
     * animation and resets it to 0, so the next download starts empty. invalidateOptionsMenu then
     * makes onPrepareOptionsMenu show or hide the download action.
     */
    public void refreshOfflinePanel() {
        if (App.getDataManager().isDownloadingOffline()) {
            offlineProgressbar.setVisibility(View.VISIBLE);
        } else {
            offlineProgressbar.setVisibility(View.GONE);
            offlineProgressbar.clearAnimation();
            offlineProgressbar.setProgress(0);
        }
        invalidateOptionsMenu();
    }

    /**
     * With animate, ProgressAnimation receives progress × 100, so 42 becomes 4200; without it, any
     * animation is cleared and progress is set as given.
     */
    public void setOfflineProgress(int progress, boolean animate) {
        if (animate) {
            offlineProgressbar.startAnimation(new ProgressAnimation(offlineProgressbar, progress * 100));
        } else {
            offlineProgressbar.clearAnimation();
            offlineProgressbar.setProgress(progress);
        }
    }

    /**
     * On reconnect the pages are rebuilt, but only if the pager already has an adapter.
     */
    @Override
    public void onConnectionChange(boolean connected) {
        if (connected) {
            if (viewPager.getAdapter() != null) {
                resetViewPager();
            }
        }
    }

    /**
     * A refresh request from SubscriptionManager redraws the drawer's login and subscription
     * state.
     */
    @Override
    public void onSubscriptionRefreshRequested() {
        refreshMenu();
    }

    /**
     * Reaches the fragment at position 0 through fragmentsMap; nothing happens when it is absent
     * or is not a HomePageFragment.
     */
    public void refreshHomePageFragment() {
        Fragment fragment = fragmentsMap.get(0);
        if (fragment instanceof HomePageFragment) {
            ((HomePageFragment) fragment).refresh();
        }
    }

    /**
     * Refreshes a category page at a pager position; a missing fragment or any other fragment type
     * at that position is ignored.
     */
    public void refreshCategoryFragment(int position) {
        Fragment fragment = fragmentsMap.get(position);
        if (fragment instanceof CategoryFragment) {
            ((CategoryFragment) fragment).refresh();
        }
    }

    /**
     * Non-static inner adapter that reads the activity's items and fragmentsMap. getItem only
     * creates a fragment for the tab type. instantiateItem, which also receives fragments the
     * FragmentManager already holds, then sets the category id and records the fragment.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A CATEGORY fragment is created without its id, which instantiateItem sets; an
            // unknown type gets an empty Fragment.
            int type = items.get(position).type;
            switch (type) {
                case Item.CATEGORY:
                    return new CategoryFragment();
                case Item.HOME_PAGE:
                    return HomePageFragment.newInstance(0);
                case Item.HOME_PAGE_BPZ:
                    return HomePageFragment.newInstance(1);
                default:
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            // The page count follows items; after items changes, resetViewPager sets the adapter
            // again so the pager reads the new count.
            return items.size();
        }

        /**
         * Fragments are kept under this id, so after a reset a position whose tab type changed
         * gets a new fragment of its own class.
         */
        @Override
        public long getItemId(int position) {
            // Example: a tab of type 2 at position 3 gets id 2003. If that position later holds
            // type 1, the id becomes 1003, so the stored type-2 fragment is not reused there.
            return (long) items.get(position).type * 1000 + position;
        }

        /**
         * super returns the fragment already held under getItemId, or a new one from getItem;
         * because the id includes the type, the casts below match the tab's type.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            int type = items.get(position).type;
            int argument = items.get(position).value;
            switch (type) {
                case Item.CATEGORY:
                    CategoryFragment categoryFragment = (CategoryFragment) object;
                    // The category id is set on every instantiation, including for a reused
                    // fragment, so it follows the current items entry.
                    categoryFragment.setCategoryId(argument);
                    fragmentsMap.put(position, categoryFragment);
                    break;
                case Item.HOME_PAGE:
                    HomePageFragment homePageFragment = (HomePageFragment) object;
                    fragmentsMap.put(position, homePageFragment);
                    // Only the main home tab registers this activity as its listener; the second
                    // home-page tab is recorded but reports no updates.
                    homePageFragment.setHomePageListener(MainActivity.this);
                    break;
                case Item.HOME_PAGE_BPZ:
                    HomePageFragment bpzFragment = (HomePageFragment) object;
                    fragmentsMap.put(position, bpzFragment);
                    break;
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The position's entry is removed, so lookups no longer find a destroyed page at that
            // position.
            fragmentsMap.remove(position);
        }
    }
}
