/*
 * Shows one of two home-page variants, chosen by a type argument, as a single RecyclerView list of
 * articles, specials, galleries, flash news, a video strip, category sections and ad slots.
 * Creating the view picks the matching HomePage from the app's data manager and builds the list
 * from whatever it already holds. onReloadData starts a background DataLoadTask that updates that
 * same HomePage; when it finishes, the task rebuilds the list and reports the result. The inner
 * RecyclerAdapter flattens the model into typed Items, maps each type to a view holder and routes
 * clicks to article, gallery, video, feed, category and purchase screens. Ad views are created
 * once per fragment instance, detached from the list when the view is destroyed and released in
 * onDestroy.
 */
package cz.dornetix.blesk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.ads.NativeAdMobView;
import cz.dornetix.blesk.AdTargeting;
import cz.dornetix.blesk.App;
import cz.dornetix.blesk.ArticleActivity;
import cz.dornetix.blesk.CategoryActivity;
import cz.dornetix.blesk.Constants;
import cz.dornetix.blesk.FeedActivity;
import cz.dornetix.blesk.PhotoGalleryActivity;
import cz.dornetix.blesk.PurchaseActivity;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.VideoPlayerActivity;
import cz.dornetix.blesk.holder.Article2ViewHolder;
import cz.dornetix.blesk.holder.ArticleLargeNoTitleViewHolder;
import cz.dornetix.blesk.holder.ArticleLargeViewHolder;
import cz.dornetix.blesk.holder.ArticleViewHolder;
import cz.dornetix.blesk.holder.BannerViewHolder;
import cz.dornetix.blesk.holder.BreakingNewsViewHolder;
import cz.dornetix.blesk.holder.CategoryHeaderHolder;
import cz.dornetix.blesk.holder.FlashViewHolder;
import cz.dornetix.blesk.holder.GalleryViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.holder.SpecialBannerViewHolder;
import cz.dornetix.blesk.holder.SpecialFeedViewHolder;
import cz.dornetix.blesk.holder.SpecialMenuViewHolder;
import cz.dornetix.blesk.holder.VideoStripViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Banner;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.HomePage;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Special;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.util.AdMobViewEventListener;
import cz.dornetix.blesk.util.AdMobViewTools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.blesk.util.VideoClickListener;
import cz.dornetix.blesk.util.VideoDataTask;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Extends RecyclerFragment, which supplies recyclerView, swipeRefreshLayout, lastUpdateTime and
 * the loading, refreshing and result display used below. None of these are declared here, so
 * super.onCreateView must run before any of them is touched.
 */
public class HomePageFragment extends RecyclerFragment {

    /**
     * Values for the type argument. TYPE_BLESK builds the full layout with breaking news, specials
     * and flash news; TYPE_BPZ builds the shorter article-and-category layout. Any other value
     * would load the BPZ page but lay it out with the TYPE_BLESK builder, because the two checks
     * test different constants.
     */
    public static final int TYPE_BLESK = 0;
    public static final int TYPE_BPZ = 1;

    /**
     * Bundle key for the type, written by newInstance and read back in onCreateView.
     */
    private static final String KEY_TYPE = "typ";

    /**
     * The running load, if any. The task clears it itself on completion, and onDestroy cancels it.
     */
    private DataLoadTask dataLoadTask = null;
    /**
     * Read from the arguments at the start of onCreateView. It decides which HomePage is loaded,
     * which list builder runs, how category header clicks behave and how the video strip is
     * titled.
     */
    private int hpType = TYPE_BLESK;
    /**
     * Pixel heights resolved from dimension resources in onCreateView. cellMargin is used for
     * plain spacers, and specialMargin for the colored spacers that open and close a special
     * block.
     */
    private int cellMargin = 0;
    private int specialMargin = 0;

    /**
     * Created anew in every onCreateView, so refresh() and the load task may only use it after the
     * view exists.
     */
    private RecyclerAdapter recyclerAdapter;

    /**
     * Model obtained from the data manager. The adapter reads it both when building items and when
     * binding them, and DataLoadTask hands the same object to updateHomePage.
     */
    private HomePage homePage;
    /**
     * Set by the DataLoadTask constructor and cleared in its onPostExecute. While it is true,
     * onReloadData returns early, so this fragment does not start a second load.
     */
    private boolean isLoadingData = false;
    /**
     * Held weakly so the fragment does not keep its listener alive. Every use checks both the
     * reference and its target.
     */
    private WeakReference<HomePageListener> homePageListenerRef;

    /**
     * One AdMobView is built per entry, in this order. Item.AD_1 binds to the first and Item.AD_2
     * to the second, through the offset from Item.AD_1 in onCreateViewHolder.
     */
    private static final String[] AD_UNIT_IDS = {
            "/NETWORK_CODE/placeholder/mobile_rectangle_2/category/homepage",
            "/NETWORK_CODE/placeholder/under_article/category/homepage",
    };

    /**
     * Sizes offered for each banner ad. The first one also sets the placeholder size shown before
     * an ad loads.
     */
    private static final AdSize[] AD_SIZES = {
            Constants.AD_SIZE_300x250,
            Constants.AD_SIZE_336x280,
    };

    /**
     * These ad views live for the whole fragment instance, not just one view. They are built only
     * while null, detached in onDestroyView and destroyed in onDestroy.
     */
    private ArrayList<AdMobView> adViews;
    private NativeAdMobView nativeAdView;


    /**
     * Callbacks to the host. onCategoryHeaderClicked receives a tab position computed in the
     * adapter, not the category index, and onHomePageUpdated fires after each finished load.
     */
    public interface HomePageListener {
        void onCategoryHeaderClicked(int pos);
        void onHomePageUpdated();
    }

    /**
     * Stores the type in the arguments bundle so it is restored with the fragment when the system
     * recreates it; onCreateView reads it back.
     */
    public static HomePageFragment newInstance(int hpType) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, hpType);
        HomePageFragment fragment = new HomePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the field keeps its default, TYPE_BLESK.
        if (getArguments() != null) {
            hpType = getArguments().getInt(KEY_TYPE, TYPE_BLESK);
        }
        // The superclass creates recyclerView and swipeRefreshLayout, which the following steps
        // use.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        Context context = inflater.getContext();
        cellMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_4);
        specialMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_6);

        recyclerAdapter = new RecyclerAdapter(context);
        recyclerView.setAdapter(recyclerAdapter);

        // Refresh is switched off unless a refresh is already showing. initAdapterData below then
        // enables it again whenever the HomePage already yields items.
        if (!swipeRefreshLayout.isRefreshing()) {
            setRefreshEnabled(false);
        }

        // The list is first built from whatever this HomePage already holds. If it is empty, the
        // list stays empty until a load finishes.
        homePage = hpType == TYPE_BLESK
                ? App.getDataManager().getHomePage()
                : App.getDataManager().getHomePageBpz();

        recyclerAdapter.initAdapterData();
        Tools.nightModeWebViewFix(context);

        // Ads block
        if (adViews == null) {
            // Built only once per fragment instance, so after a view recreation the same views are
            // reused. This is why onDestroyView removes them from their old parents.
            adViews = new ArrayList<>();
            for (String adUnitId : AD_UNIT_IDS) {
                // Each view gets targeting built from its own unit id, is refreshable, and reports
                // events through its own AdMobViewEventListener.
                AdMobView adView = new AdMobView.Builder(context)
                        .setAdUnitId(adUnitId)
                        .setAdSizes(AD_SIZES)
                        .setPlaceholderSize(AD_SIZES[0])
                        .setPlaceHolderColor(R.color.placeholder)
                        .setCustomParams(AdTargeting.buildTargeting(adUnitId))
                        .setRefreshable(true)
                        .setEventListener(new AdMobViewEventListener())
                        .build();

                adViews.add(adView);
            }
        }

        if (nativeAdView == null) {
            // The large native unit starts with the primary color. The TYPE_BLESK builder later
            // recolors it with the second category's color.
            nativeAdView = AdMobViewTools.createLargeNativeAdMobView(
                    "/NETWORK_CODE/placeholder/mobile_rectangle_repeater/category/homepage",
                    ContextCompat.getColor(context, R.color.primary), container, context);
        }

        // When the fragment is restored from saved state, the existing native ad is asked to
        // reload.
        if (savedInstanceState != null && nativeAdView != null) {
            nativeAdView.reload();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running load so its result is not applied after the fragment is gone, then
        // releases every ad view.
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
            dataLoadTask = null;
        }

        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onDestroy();
            }
        }
        if (nativeAdView != null) nativeAdView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A View can have only one parent, and these ad views outlive the list. Each one is
        // therefore removed from the holder it sits in; otherwise adding it to a holder of the
        // next view would throw.
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) parent.removeView(adView);
            }
        }
        if (nativeAdView != null) {
            ViewGroup parent = (ViewGroup) nativeAdView.getParent();
            if (parent != null) parent.removeView(nativeAdView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the banner ad views follow the fragment's pause and resume; the native view is not
        // forwarded these calls here.
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onPause();
            }
        }
    }

    @Override
    public void onReloadData(boolean isSwipeRefresh) {
        super.onReloadData(isSwipeRefresh);
        FragmentActivity activity = getActivity();
        // A swipe refresh while online first jumps to the top without animation, so the reloaded
        // list is seen from its start.
        if (activity != null && isSwipeRefresh && Tools.isConnected(activity)) {
            scrollToTop(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onResume();
            }
        }
    }

    /**
     * Rebuilds the items from the current HomePage without loading anything. It can only be called
     * after onCreateView has created the adapter.
     */
    public void refresh() {
        recyclerAdapter.initAdapterData();
    }

    /**
     * Smooth mode does nothing when the first item is already fully visible. When more than five
     * items are above the view, it first jumps to position 5 so the animation covers only five
     * rows. For example, from position 40 it jumps to 5 and then glides to 0.
     */
    public void scrollToTop(boolean smooth) {
        if (smooth) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (llm != null && llm.findFirstCompletelyVisibleItemPosition() > 0) {
                if (llm.findFirstVisibleItemPosition() > 5) recyclerView.scrollToPosition(5);
                recyclerView.smoothScrollToPosition(0);
            }
        } else {
            recyclerView.scrollToPosition(0);
        }
    }

    public void setHomePageListener(HomePageListener listener) {
        // Replaces any earlier listener. Only a weak reference is kept, so the caller must hold
        // the listener itself.
        homePageListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onReloadData() {
        super.onReloadData();
        FragmentActivity activity = getActivity();
        // Returns while a load is running, so repeated calls start at most one task.
        if (activity == null || isLoadingData) return;

        // With an empty list the full loading view is shown. With items already present, the swipe
        // indicator is shown instead, and only when online.
        if (recyclerAdapter.getItemCount() == 0) {
            setLoading(true);
        } else {
            setLoading(false);
            if (Tools.isConnected(activity)) setRefreshing(true);
        }

        // The constructor sets isLoadingData before the task is queued on the thread pool, so the
        // guard above holds at once.
        dataLoadTask = new DataLoadTask(this);
        dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The native ad reloads together with each started load.
        if (nativeAdView != null) {
            nativeAdView.reload();
        }
    }


    /**
     * Static and holding the fragment weakly, so a pending load does not keep a destroyed fragment
     * in memory. Each callback checks that the fragment still exists.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<HomePageFragment> fragmentRef;

        public DataLoadTask(HomePageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            fragment.isLoadingData = true;
        }

        @Override
        public Integer doInBackground(Void... params) {
            // Runs off the main thread. It returns -1 when the fragment is gone before the work
            // starts; otherwise it returns whatever updateHomePage reports for the update.
            HomePageFragment fragment = fragmentRef.get();
            return fragment != null
                    ? App.getDataManager().updateHomePage(fragment.homePage, true)
                    : -1;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            HomePageFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dataLoadTask = null;
                // The list is rebuilt on every outcome, so whatever the HomePage now holds is
                // shown even when the update did not succeed.
                fragment.recyclerAdapter.initAdapterData();

                if (result == DataManager.RESULT_OK) {
                    // lastUpdateTime moves only on DataManager.RESULT_OK.
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }
                fragment.setRefreshing(false);
                fragment.setLoading(false);
                fragment.isLoadingData = false;

                // An empty list shows the result through setResult, while a filled list shows it
                // through a snackbar. This keeps the old items visible after a failed refresh.
                if (fragment.recyclerAdapter.getItemCount() == 0) {
                    fragment.setResult(result);
                } else {
                    fragment.showSnackbarResult(result);
                }
                // The listener is notified only after the list and the indicators have been
                // updated.
                if (fragment.homePageListenerRef != null && fragment.homePageListenerRef.get() != null) {
                    fragment.homePageListenerRef.get().onHomePageUpdated();
                }
            }
        }
    }


    // Recycler View Adapter
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ArticleClickListener, VideoClickListener, CategoryHeaderHolder.OnClickListener,
            GalleryViewHolder.GalleryClickListener,
            BreakingNewsViewHolder.OnClickListener, BannerViewHolder.OnClickListener,
            SpecialBannerViewHolder.OnClickListener, SpecialMenuViewHolder.OnClickListener,
            SpecialFeedViewHolder.OnClickListener {

        /**
         * Flat list of typed rows. initAdapterData replaces it as a whole instead of editing it,
         * so positions always match the last notifyDataSetChanged.
         */
        private ArrayList<Item> items = new ArrayList<>();
        private final Context context;

        public RecyclerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The Item type constant also serves as the RecyclerView view type, so each type
            // selects its holder in onCreateViewHolder.
            return items.get(position).type;
        }

        /**
         * Chooses the builder by hpType, then appends one spacer at the end of any non-empty list.
         * Pull to refresh is enabled only when the list has items, so an empty page relies on the
         * loading and result views.
         */
        public void initAdapterData() {
            boolean adsEnabled = CNCData.adsEnabled(context);
            ArrayList<Item> newItems;
            if (hpType == TYPE_BPZ) {
                newItems = initAdapterDataBpz(adsEnabled);
            } else {
                newItems = initAdapterData(adsEnabled);
            }

            // append extra bottom padding
            if (newItems.size() > 0) newItems.add(new Item(Item.MARGIN));

            items = newItems;
            notifyDataSetChanged();

            // Only enable pull to refresh when lists are filled
            setRefreshEnabled(newItems.size() > 0);
        }

        /**
         * Builds the TYPE_BLESK list in a fixed order: breaking news, special 1, main articles
         * with the first ad, specials 2 and 3, gallery, flash news, video strip, second ad, then
         * one section per category. getCategories() is iterated without a null check, so the page
         * must supply a list, even an empty one.
         */
        private ArrayList<Item> initAdapterData(boolean adsEnabled) {
            ArrayList<Item> newItems = new ArrayList<>();

            Article breakingNews = homePage.getBreakingNews();
            if (breakingNews != null) newItems.add(new Item(Item.BREAKING_NEWS, breakingNews));

            appendSpecial(homePage.getSpecial(1), newItems, false);
            // Index just past breaking news and special 1. It is used at the end to place a spacer
            // between that block and the main articles; nothing is inserted before it in the
            // meantime, so the index stays valid.
            int specialHeaderEndPos = newItems.size();

            ArrayList<Article> articles = homePage.getArticles();
            if (articles != null && articles.size() > 0) {
                // AD_1 follows the main articles only when there are any.
                appendArticles(articles, newItems);

                // First ad
                if (adsEnabled) newItems.add(new Item(Item.AD_1));
            }

            // These specials get a leading plain spacer, unlike special 1, which starts right
            // after breaking news.
            appendSpecial(homePage.getSpecial(2), newItems, true);
            appendSpecial(homePage.getSpecial(3), newItems, true);

            PhotoGallery gallery = homePage.getGallery();
            if (gallery != null) newItems.add(new Item(Item.GALLERY, gallery));

            appendFlashNews(homePage.getFlashNews(), newItems);

            // The strip row carries no data; onBindViewHolder reads the videos from homePage when
            // binding.
            if (homePage.getVideos() != null) newItems.add(new Item(Item.VIDEO_STRIP));

            // Second ad only when the list holds more than one item
            if (adsEnabled && newItems.size() > 1) newItems.add(new Item(Item.AD_2));

            ArrayList<Category> categories = homePage.getCategories();
            for (int i = 0; i < categories.size(); i++) {
                final Category category = categories.get(i);
                ArrayList<Article> catArticles = category.getArticles();
                if (catArticles.size() > 0) {
                    // The header stores the category index, not the category. Binding and clicks
                    // look it up again in homePage.
                    newItems.add(new Item(Item.HEADER_CATEGORY, i));
                    appendArticles(catArticles, newItems);
                }
                // The native ad follows the second category (index 1) even when that category has
                // no articles and so no section. Its background takes that category's themed
                // color, and with fewer than two categories no native ad is added.
                if (i == 1 && adsEnabled) {
                    // Set ad background color
                    AdMobViewTools.setCategoryColor(nativeAdView, category.getColorThemed(context));
                    newItems.add(new Item(Item.AD_NATIVE_LARGE));
                }
            }

            // insert padding after the leading special area
            if (newItems.size() > 0)
                newItems.add(specialHeaderEndPos, new Item(Item.MARGIN));

            // Example for the spacer inserted above: breaking news plus special 1 with a banner
            // and two articles fill indices 0 to 5, so specialHeaderEndPos is 6. The spacer then
            // lands after the special's footer, ahead of the first main article. With neither
            // block present, the spacer becomes the first row.
            return newItems;
        }

        /**
         * Builds the TYPE_BPZ list: a top spacer, the lead article large, the next two as a pair
         * when at least three exist, the rest as single rows, then the video strip and the
         * category sections. It adds no breaking news, specials, gallery or flash news.
         */
        private ArrayList<Item> initAdapterDataBpz(boolean adsEnabled) {
            ArrayList<Item> newItems = new ArrayList<>();
            ArrayList<Article> articles = homePage.getArticles();
            if (articles != null && articles.size() > 0) {
                // PADDING top
                newItems.add(new Item(Item.MARGIN));

                Article firstArticle = articles.get(0);
                newItems.add(new Item(Item.ARTICLE_LARGE, firstArticle));

                // Example: five articles give MARGIN, ARTICLE_LARGE(a0), ARTICLE_DOUBLE(a1,a2),
                // ARTICLE(a3), AD_1, ARTICLE(a4). With two articles the loop only covers index 1,
                // so there is no pair and no AD_1.
                int i = 1;
                if (articles.size() >= 3) {
                    Article[] pair = {articles.get(1), articles.get(2)};
                    newItems.add(new Item(Item.ARTICLE_DOUBLE, pair));
                    i = 3;
                }
                for (; i < articles.size(); i++) {
                    Article article = articles.get(i);
                    newItems.add(new Item(Item.ARTICLE, article));
                    // AD_1 can only appear after the pair has been taken and a fourth article
                    // exists.
                    if (i == 3 && adsEnabled) newItems.add(new Item(Item.AD_1));
                }
            }
            if (homePage.getVideos() != null) newItems.add(new Item(Item.VIDEO_STRIP));

            ArrayList<Category> categories = homePage.getCategories();
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                ArrayList<Article> catArticles = category.getArticles();
                if (catArticles.size() > 0) {
                    newItems.add(new Item(Item.HEADER_CATEGORY, i));

                    for (int j = 0; j < catArticles.size(); j++) {
                        Article article = catArticles.get(j);
                        // Within a category the first article is shown large and the rest as
                        // normal rows.
                        if (j == 0) newItems.add(new Item(Item.ARTICLE_LARGE, article));
                        else newItems.add(new Item(Item.ARTICLE, article));
                    }
                }
                // AD_2 follows the first category and the native ad follows the second, whether or
                // not those categories had articles. Unlike the other builder, this one does not
                // recolor the native ad.
                if (i == 0 && adsEnabled) newItems.add(new Item(Item.AD_2));
                if (i == 1 && adsEnabled) newItems.add(new Item(Item.AD_NATIVE_LARGE));
            }

            return newItems;
        }

        /**
         * Turns articles into rows, pairing neighbours greedily from left to right. Two
         * consecutive LAYOUT_DOUBLE articles become one ARTICLE_DOUBLE row, and two consecutive
         * LAYOUT_DOUBLE_RECTANGLE articles become one ARTICLE_DOUBLE_RECTANGLE row. For example,
         * layouts [D, D, D, N] give pair(0,1); article 2 is left unpaired, reset to LAYOUT_NORMAL
         * and shown alone.
         */
        private void appendArticles(ArrayList<Article> newArticles, ArrayList<Item> newItems) {
            boolean addPair;
            for (int i = 0; i < newArticles.size(); i++) {
                addPair = false;
                Article article = newArticles.get(i);

                if (article.getLayout() == Article.LAYOUT_DOUBLE) { // shown in pairs
                    // Check if there is another layout 2
                    if (i + 1 < newArticles.size() && newArticles.get(i + 1).getLayout() == Article.LAYOUT_DOUBLE) {
                        Article nextA = newArticles.get(i + 1);
                        Article[] pair = {article, nextA};
                        newItems.add(new Item(Item.ARTICLE_DOUBLE, pair));
                        addPair = true;
                        // Skips the partner so it is not emitted a second time.
                        i++;
                    }
                    // The reset is written into the Article itself, so it persists in the HomePage
                    // and later rebuilds see LAYOUT_NORMAL for that article.
                    if (!addPair) {
                        // if layout 2 not placed in pair, set layout back to default
                        article.setLayout(Article.LAYOUT_NORMAL);
                    }
                } else if (article.getLayout() == Article.LAYOUT_DOUBLE_RECTANGLE) { // shown in pairs
                    // Check if there is another layout 4
                    if (i + 1 < newArticles.size() && newArticles.get(i + 1).getLayout() == Article.LAYOUT_DOUBLE_RECTANGLE) {
                        Article nextA = newArticles.get(i + 1);
                        Article[] pair = {article, nextA};
                        newItems.add(new Item(Item.ARTICLE_DOUBLE_RECTANGLE, pair));
                        addPair = true;
                        i++;
                    }
                    if (!addPair) {
                        // if layout 4 not placed in pair, set layout back to default
                        article.setLayout(Article.LAYOUT_NORMAL);
                    }
                }

                if (!addPair) {
                    // Item.fromArticle picks the row type from the article; when it returns null,
                    // the article falls back to a plain ARTICLE row.
                    Item item = Item.fromArticle(article);
                    if (item != null) {
                        newItems.add(item);
                    } else {
                        newItems.add(new Item(Item.ARTICLE, article));
                    }
                }
            }
        }

        /**
         * Appends one special block: an optional plain spacer, a colored top spacer, banner, menu,
         * articles, gallery and a colored footer, each row carrying the special's color as its
         * value. Feed and live-stream rows go right after the first article, so a special without
         * articles never shows them. getArticles() is iterated without a null check, so a special
         * must supply a list.
         */
        private void appendSpecial(Special special, ArrayList<Item> newItems, boolean addHeader) {
            if (special == null) return;
            if (addHeader) newItems.add(new Item(Item.MARGIN));
            int specialColor = special.getColor();

            // The Integer object makes this spacer specialMargin tall when bound; spacers without
            // it fall back to cellMargin.
            newItems.add(new Item(Item.MARGIN, specialColor, Integer.valueOf(specialMargin)));

            if (special.getBanner() != null) {
                newItems.add(new Item(Item.SPECIAL_BANNER, specialColor, special.getBanner()));
            }
            Special.MenuItem[] menuItems = special.getMenuItems();
            if (menuItems != null) {
                newItems.add(new Item(Item.SPECIAL_MENU, specialColor, menuItems));
            }
            ArrayList<Article> articles = special.getArticles();
            Article article;
            for (int i = 0; i < articles.size(); i++) {
                article = articles.get(i);
                // The first article's own layout picks a large row, a large row without title, or
                // a normal row; later articles are always normal rows.
                if (i == 0) { // first item is bigger
                    if (article.getLayout() == Article.LAYOUT_LARGE_NO_TITLE) {
                        newItems.add(new Item(Item.ARTICLE_LARGE_NO_TITLE, specialColor, article));
                    } else if (article.getLayout() == Article.LAYOUT_LARGE) {
                        newItems.add(new Item(Item.ARTICLE_LARGE, specialColor, article));
                    } else {
                        newItems.add(new Item(Item.ARTICLE, specialColor, article));
                    }

                    Special.Feed feed = special.getFeed();
                    if (feed != null) {
                        newItems.add(new Item(Item.SPECIAL_FEED, specialColor, feed));
                    }
                    Special.LiveStream liveStream = special.getLiveStream();
                    if (liveStream != null) {
                        newItems.add(new Item(Item.SPECIAL_STREAM, specialColor, liveStream));
                    }
                } else {
                    newItems.add(new Item(Item.ARTICLE, specialColor, article));
                }
            }
            PhotoGallery gallery = special.getGallery();
            if (gallery != null) {
                newItems.add(new Item(Item.GALLERY, specialColor, gallery));
            }
            // footer with bottom padding
            newItems.add(new Item(Item.MARGIN, specialColor, Integer.valueOf(specialMargin)));
        }

        /**
         * Adds the flash header and one ARTICLE_FLASH row per article, whose value marks its place
         * in the group: 0 for a sole item, 1 for the first, 2 for each middle one and 3 for the
         * last. For example, four articles give 1, 2, 2, 3 and two give 1, 3. Null or empty input
         * adds nothing, not even the header.
         */
        private void appendFlashNews(final ArrayList<Article> flashNews, final ArrayList<Item> newItems) {
            if (flashNews == null || flashNews.size() <= 0) return;

            newItems.add(new Item(Item.HEADER_FLASH));

            if (flashNews.size() == 1) { // one item only
                Article nextA = flashNews.get(0);
                newItems.add(new Item(Item.ARTICLE_FLASH, 0, nextA));

            } else if (flashNews.size() == 2) { // two items in top row
                Article nextA = flashNews.get(0);
                newItems.add(new Item(Item.ARTICLE_FLASH, 1, nextA));

                nextA = flashNews.get(1);
                newItems.add(new Item(Item.ARTICLE_FLASH, 3, nextA));

            } else { // 3 or more items
                Article nextA = flashNews.get(0);
                newItems.add(new Item(Item.ARTICLE_FLASH, 1, nextA));

                for (int i = 1; i < flashNews.size() - 1; i++) {
                    nextA = flashNews.get(i);
                    newItems.add(new Item(Item.ARTICLE_FLASH, 2, nextA));
                }

                nextA = flashNews.get(flashNews.size() - 1);
                newItems.add(new Item(Item.ARTICLE_FLASH, 3, nextA));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Each holder is given the adapter itself as its click listener, so every click ends
            // up in the handlers below.
            RecyclerView.ViewHolder vh;
            if (viewType == Item.BREAKING_NEWS) {
                vh = BreakingNewsViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.ARTICLE) {
                vh = ArticleViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.ARTICLE_DOUBLE) {
                vh = Article2ViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.ARTICLE_DOUBLE_RECTANGLE) {
                vh = Article2ViewHolder.create(inflater, parent, true).setClickListener(this);
            } else if (viewType == Item.ARTICLE_LARGE) {
                vh = ArticleLargeViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.ARTICLE_LARGE_NO_TITLE) {
                vh = ArticleLargeNoTitleViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.VIDEO_STRIP) {
                vh = VideoStripViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.HEADER_CATEGORY) {
                vh = CategoryHeaderHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.SPECIAL_BANNER) {
                vh = SpecialBannerViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.SPECIAL_MENU) {
                vh = SpecialMenuViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.SPECIAL_FEED) {
                vh = SpecialFeedViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.SPECIAL_STREAM) {
                // Live streams reuse the feed holder; onBindViewHolder calls setStream on it
                // instead of setFeed.
                vh = SpecialFeedViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.HEADER_FLASH) {
                // The flash header has no holder class of its own. It is inflated here, and its
                // click is sent to onFlashHeaderClicked.
                View headerFlash = inflater.inflate(R.layout.header_flash, parent, false);
                headerFlash.setOnClickListener(view -> onFlashHeaderClicked());
                cz.dornetix.blesk.tools.Tools.applyFonts(headerFlash);
                vh = SimpleViewHolder.with(headerFlash);
            } else if (viewType == Item.ARTICLE_FLASH) {
                vh = FlashViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.BANNER) {
                vh = BannerViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.GALLERY) {
                vh = GalleryViewHolder.create(inflater, parent).setClickListener(this);
            } else if (viewType == Item.AD_NATIVE_LARGE && nativeAdView != null) {
                // Ad rows wrap the shared ad views directly. Each ad type occurs at most once in
                // either built list, so one view per type is enough. The view must have no parent
                // at this point, which onDestroyView ensures after a view recreation.
                vh = SimpleViewHolder.with(nativeAdView);
            } else if (viewType >= Item.AD_1 && viewType <= Item.AD_3
                    && adViews != null) {
                // The view type minus Item.AD_1 indexes adViews, so AD_1 uses the first unit in
                // AD_UNIT_IDS and AD_2 the second.
                vh = SimpleViewHolder.with(adViews.get(viewType - Item.AD_1));
            } else if (viewType == Item.MARGIN) {
                // Spacers start at cellMargin; their height and color are set again on every bind.
                vh = SimpleViewHolder.empty(parent, cellMargin);
            } else {
                // Any other type gets an empty holder.
                vh = SimpleViewHolder.empty(parent);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // item.value means different things per type: a color for rows built by appendSpecial,
            // a category index for headers, and a position code for flash rows.
            int type = getItemViewType(position);
            Item item = items.get(position);

            if (type == Item.BREAKING_NEWS) {
                ((BreakingNewsViewHolder) holder).setArticle(
                        item.getArticle(), homePage.getBreakingNewsTitle());

            } else if (type == Item.ARTICLE) {
                ((ArticleViewHolder) holder).setArticle(item.getArticle(), item.value);

            } else if (type == Item.ARTICLE_DOUBLE || type == Item.ARTICLE_DOUBLE_RECTANGLE) {
                // Pairs are always two-element arrays, as built in appendArticles and
                // initAdapterDataBpz.
                Article[] articles = (Article[]) item.object;
                ((Article2ViewHolder) holder).setArticle(articles[0], articles[1]);

            } else if (type == Item.ARTICLE_LARGE) {
                ((ArticleLargeViewHolder) holder).setArticle(item.getArticle(), item.value);

            } else if (type == Item.ARTICLE_LARGE_NO_TITLE) {
                ((ArticleLargeNoTitleViewHolder) holder).setArticle(item.getArticle(), item.value);

            } else if (type == Item.HEADER_CATEGORY) {
                // The index is resolved against the current HomePage at bind time, so the items
                // must be rebuilt whenever the categories change. initAdapterData does this after
                // each load.
                Category category = homePage.getCategories().get(item.value);
                ((CategoryHeaderHolder) holder).setCategory(category, item.value);

            } else if (type == Item.VIDEO_STRIP) {
                VideoStripViewHolder viewHolder = (VideoStripViewHolder) holder;
                viewHolder.setVideos(homePage.getVideos());
                // The title depends on the home-page type, and the subtitle is cleared on every
                // bind.
                if (hpType == TYPE_BLESK) viewHolder.setTitle(getString(R.string.tv_blesk));
                else viewHolder.setTitle(getString(R.string.video));
                viewHolder.setSubTitle(null);

            } else if (type == Item.SPECIAL_BANNER) {
                ((SpecialBannerViewHolder) holder).setBanner((Special.Banner) item.object, item.value);

            } else if (type == Item.SPECIAL_MENU) {
                ((SpecialMenuViewHolder) holder).setItems((Special.MenuItem[]) item.object, item.value);

            } else if (type == Item.SPECIAL_FEED) {
                Special.Feed feed = (Special.Feed) item.object;
                ((SpecialFeedViewHolder) holder).setFeed(feed, item.value);

            } else if (type == Item.SPECIAL_STREAM) {
                Special.LiveStream stream = (Special.LiveStream) item.object;
                ((SpecialFeedViewHolder) holder).setStream(stream, item.value);

            } else if (type == Item.ARTICLE_FLASH) {
                ((FlashViewHolder) holder).setArticle(item.getArticle(), item.value);

            } else if (type >= Item.AD_1 && type <= Item.AD_3) {
                // reload Ad
                ((AdMobView) ((SimpleViewHolder) holder).getView()).requestReload();

            } else if (type == Item.MARGIN) {
                SimpleViewHolder header = ((SimpleViewHolder) holder);
                // The background color comes from item.value, so special spacers take the
                // special's color.
                header.getView().setBackgroundColor(item.value);
                if (item.object instanceof Integer) {
                    // The height is changed on the existing layout params object. Spacers without
                    // an Integer object get the cell margin they were created with, as a recycled
                    // holder may carry a height set by an earlier bind.
                    header.getView().getLayoutParams().height = ((int) item.object);
                } else {
                    header.getView().getLayoutParams().height = cellMargin;
                }

            } else if (type == Item.BANNER) {
                ((BannerViewHolder) holder).setBanner((Banner) item.object);

            } else if (type == Item.GALLERY) {
                ((GalleryViewHolder) holder).setGallery((PhotoGallery) item.object, item.value);
            }
        }

        @Override
        public void onArticleClicked(Article article, ImageView sharedIV) {
            // Opens the article pager on the first list that holds an equal article, starting at
            // its index. Lists are searched in this order: flash news (only when no shared image
            // is passed), main articles, each category, then each special. An article found in
            // none of them does nothing, and breaking news uses its own callback.
            if (getActivity() == null) return;

            // first check if it's not flash news
            if (sharedIV == null) {
                ArrayList<Article> articles = homePage.getFlashNews();
                if (articles != null) {
                    int pos = articles.indexOf(article);
                    if (pos >= 0) {
                        ArticleActivity.openArticle(pos, articles, getActivity());
                        return;
                    }
                }
            }
            // check default articles
            ArrayList<Article> articles = homePage.getArticles();
            if (articles != null) {
                int pos = articles.indexOf(article);
                if (pos >= 0) {
                    ArticleActivity.openArticle(pos, articles, getActivity());
                    return;
                }
            }
            // check category articles
            ArrayList<Category> categories = homePage.getCategories();
            for (int i = 0; i < categories.size(); i++) {
                final Category category = categories.get(i);
                ArrayList<Article> catArticles = category.getArticles();
                int pos = catArticles.indexOf(article);
                if (pos >= 0) {
                    ArticleActivity.openArticle(pos, catArticles, getActivity());
                    return;
                }
            }
            // check special articles
            Special special;
            for (int i = 0; i < homePage.specials.length; i++) {
                special = homePage.specials[i];
                // Null entries in the specials array are skipped.
                if (special == null) continue;

                ArrayList<Article> specialArticles = special.getArticles();
                int pos = specialArticles.indexOf(article);
                if (pos >= 0) {
                    ArticleActivity.openArticle(pos, specialArticles, getActivity());
                    return;
                }
            }
        }

        private void onFlashHeaderClicked() {
            // Opens the flash news as a category screen built on the spot. Nothing happens if the
            // activity is no longer running.
            Activity activity = getActivity();
            if (Tools.isActivityRunning(activity)) {
                Category cat = new Category(DataManager.FLASH_NEWS_ID,
                        activity.getString(R.string.flash_news), DataManager.MAGAZINE_BLESK, 0, false);
                CategoryActivity.show(cat, activity);
            }
        }

        @Override
        public void onVideoClicked(final Video video, ImageView sharedIV) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Premium videos without an active subscription lead to the purchase screen. Otherwise
            // the player opens directly when file URLs are already known, or VideoDataTask fetches
            // them first.
            if (video.isPremium() && !CNCData.isSubscriptionActive(activity)) {
                // show purchase screen
                PurchaseActivity.show(activity);
            } else if (video.hasVideoFiles()) {
                // we have video files -> show it now!
                VideoPlayerActivity.openVideo(video, activity);
            } else {
                // download data for video to get urls
                new VideoDataTask(video, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onBannerClicked(Banner banner) {
            FragmentActivity activity = getActivity();
            if (!Tools.isActivityRunning(activity)) return;

            // A click URL that the app can handle as a deep link stays in the app; any other URL
            // is opened through the Tools URL helper.
            if (!cz.dornetix.blesk.tools.Tools.handleDeepLink(banner.getClickUrl(), activity)) {
                cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(banner.getClickUrl(), activity);
            }
        }

        @Override
        public void onGalleryClicked(PhotoGallery gallery, int pos) {
            if (getActivity() != null) {
                // Passes the tapped image position through to the gallery screen.
                PhotoGalleryActivity.openGallery(gallery, pos, true, 0, getActivity());
            }
        }

        @Override
        public void onBreakingNewsClicked(Article article) {
            if (getActivity() != null) {
                ArticleActivity.openArticle(article, getActivity());
            }
        }

        @Override
        public void onCategoryHeaderClicked(int pos) {
            // Clicks on hidden categories are ignored. TYPE_BPZ opens the category screen, while
            // TYPE_BLESK asks the host to switch tabs instead.
            Category category = homePage.getCategories().get(pos);
            if (category.isHidden()) return;

            if (hpType == TYPE_BPZ) {
                if (getActivity() != null) {
                    CategoryActivity.show(category, getActivity());
                }
            } else {
                if (homePageListenerRef != null && homePageListenerRef.get() != null) {
                    // The listener takes the tab position: 0 is the home page itself, then one tab
                    // per visible category.
                    int tab = 1;
                    // Example: for categories [shown, hidden, shown, shown] and pos 3, indices 0
                    // and 2 are counted, giving tab 1 + 2 = 3.
                    for (int i = 0; i < pos; i++) if (!homePage.getCategories().get(i).isHidden()) tab++;
                    homePageListenerRef.get().onCategoryHeaderClicked(tab);
                }
            }
        }

        @Override
        public void onSpecialBannerClicked(Special.Banner banner) {
            String clickUrl = banner.clickUrl;
            FragmentActivity activity = getActivity();
            // A banner without a click URL is ignored.
            if (!Tools.isActivityRunning(activity) || clickUrl == null) return;

            if (!cz.dornetix.blesk.tools.Tools.handleDeepLink(clickUrl, activity)) {
                cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(clickUrl, activity);
            }
        }

        @Override
        public void onSpecialItemClicked(Special.MenuItem menuItem) {
            String url = menuItem.url;
            FragmentActivity activity = getActivity();
            if (!Tools.isActivityRunning(activity)) return;

            // Menu items follow the same deep-link-first handling as banners.
            if (!cz.dornetix.blesk.tools.Tools.handleDeepLink(url, activity)) {
                cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(url, activity);
            }
        }

        @Override
        public void onSpecialFeedClicked(Special.Feed feed, Special.LiveStream stream) {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Each positive id opens its own screen. A feed with both a feed id and an article id
            // therefore starts two screens, and a stream's article opens as well when both objects
            // are passed.
            if (feed != null) {
                if (feed.feedId > 0) {
                    FeedActivity.show(new Feed.Info(feed.feedId, feed.magazineId, ""), activity);
                }
                if (feed.articleId > 0) {
                    ArticleActivity.openArticle(new Article(feed.articleId, feed.magazineId), activity);
                }
            }
            if (stream != null && stream.articleId > 0) {
                ArticleActivity.openArticle(new Article(stream.articleId, stream.magazineId), activity);
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Attach and detach are forwarded only to the breaking-news holder, so it learns when
            // it enters and leaves the window.
            if (holder instanceof BreakingNewsViewHolder) {
                ((BreakingNewsViewHolder) holder).onAttachedToWindow();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof BreakingNewsViewHolder) {
                ((BreakingNewsViewHolder) holder).onDetachedFromWindow();
            }
        }
    }

}
