/*
 * Shows a photo gallery full screen in a ViewPager, with ad pages spliced between photos or a
 * purchase lock page at the end of a locked gallery, and logs analytics as the user moves through
 * it. The gallery arrives in the launching Intent and is either used directly or first filled by
 * DataLoadTask, whose onPostExecute calls initAdapter. initAdapter fixes the shared counters
 * (photosCount, itemsCount, pagesCount, adPosition), which every later page-to-photo conversion
 * relies on, so it must run before the Adapter or updatePhotoLabel are used. Unlocked galleries
 * repeat their item list many times over the page range so swiping wraps around both ways. Viewing
 * time accumulates across pause and resume and, with the item index and view count, survives
 * instance-state saves.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.blesk.model.GalleryItem;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.blesk.ui.GalleryAd;
import cz.dornetix.blesk.ui.GalleryLock;
import cz.dornetix.blesk.ui.GalleryPage;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.NetworkStateReceiver;
import cz.dornetix.tools.Tools;
import cz.dornetix.ui.HackViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as its own page-change, page-click, lock-click and network listener, so all gallery state
 * lives in this one instance.
 */
public class PhotoGalleryActivity extends AppCompatActivity implements Constants,
        ViewPager.OnPageChangeListener, GalleryPage.OnPageClickListener, GalleryLock.ClickListener, NetworkStateReceiver.Listener
{
    /**
     * Item type codes returned by getItemType; a lock item replaces the last allowed photo slot of
     * a locked gallery.
     */
    private static final int ITEM_PHOTO = 0;
    private static final int ITEM_LOCK = -2;
    private static final int ITEM_AD = -1;
    public static final int HIDE_BARS_ANIM_DURATION = 250;

    /**
     * Keys shared by the launching Intent extras and the saved instance state Bundle.
     */
    private static final String PARAM_DURATION = "drt";
    private static final String PARAM_GALLERY = "gal";
    private static final String PARAM_ARTICLE_ID = "aid";
    private static final String PARAM_PHOTO_INDEX = "pix"; // photo index (between 0 .. photos count)
    private static final String PARAM_ITEM_INDEX = "iix"; // item index (between 0 .. items count)
    private static final String PARAM_INITIAL_LOAD = "ild";
    private static final String PARAM_PHOTOS_VIEWED = "phv";

    public static final float SCALE_MAX = 4f;
    public static final float SCALE_MIN = 1f;
    /**
     * Number of ad views pooled and reused by the Adapter; with an offscreen limit of one, the
     * pager holds the current page and one page on each side.
     */
    private static final int ADS_BUFFER_SIZE = 3;
    /**
     * Unlocked galleries get itemsCount times this many pages, and start half way through, so the
     * user can scroll back as well as forward.
     */
    private static final int PAGE_MULTIPLIER = 200;

    private int articleId = 0;
    private View emptyView;
    /**
     * Safe cutout insets in the order left, top, right, bottom, filled by onApplyInsets and handed
     * to each GalleryPage as it is created.
     */
    private final int[] insets = new int[4];
    private Adapter adapter;
    private CircleProgressBar progressBar;
    private PhotoGallery gallery;
    private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    private HackViewPager viewPager;
    private View topBar;
    private TextView indexTextView;
    private final ArrayList<GalleryAd> ads = new ArrayList<>();
    private DataLoadTask dataLoadTask = null;
    private long galleryStartTime;

    private int photosCount = 0;
    private int itemsCount = 0;
    private int pagesCount = 0;
    /**
     * Ads sit at every item whose index plus one is a multiple of this; zero means no ads at all.
     */
    private int adPosition = 0;
    private int photoIndex = -1;
    private int previousPhotoIndex = -1;
    private int itemIndex = -1;
    /**
     * Incremented on each photo label update and reported as photos_viewed when the gallery
     * closes.
     */
    private int photosViewed = 0;
    /**
     * Last photo page seen, compared against the new page to decide whether a move counts as next
     * or previous.
     */
    private int oldPageIndex = 0;
    private boolean barsVisible = true;
    private boolean photoLoadFailed = false;
    /**
     * Milliseconds viewed before the current resume; onPause adds the running span measured from
     * galleryStartTime.
     */
    private long galleryDuration = 0;

    /**
     * Positions are reported 1-based, so photo index 0 goes out as "1"; article_id is added only
     * for a positive article.
     */
    private Bundle bundleGallery(int photoIndex)
    {
        Bundle bundle = new Bundle();
        bundle.putString("gallery_id", Integer.toString(gallery.getId()));
        if (articleId > 0) bundle.putString("article_id", Integer.toString(articleId));
        bundle.putString("gallery_position", Integer.toString(photoIndex + 1));
        return bundle;
    }

    private void closePressed()
    {
        reportGalleryClose("close");
        finish();
    }

    /**
     * Prefers a detached ad that already holds a loaded creative, then any detached ad; returns
     * null when every pooled ad is still attached to a page.
     */
    private GalleryAd getFreeAd()
    {
        GalleryAd result = null;
        for (GalleryAd ad : ads) if (ad.getParent() == null && ad.isLoaded()) {
            result = ad;
            break;
        }
        if (result == null) for (GalleryAd ad : ads) if (ad.getParent() == null) {
            result = ad;
            break;
        }
        return result;
    }

    /**
     * Reduces a pager position to its index within one pass of the item list, i.e. pageIndex
     * modulo itemsCount; with 13 items, page 1305 gives 1305 - 100 * 13 = 5. itemsCount must be
     * non-zero.
     */
    private int getItemIndex(int pageIndex)
    {
        return pageIndex - (pageIndex / itemsCount) * itemsCount;
    }

    /**
     * With adPosition 4, items 3, 7 and 11 are ads because (index + 1) % 4 == 0; item 0 is never
     * an ad. Lock items are only reported when ads are off, which initAdapter guarantees for
     * locked galleries.
     */
    private int getItemType(int itemIndex)
    {
        int result;
        if (adPosition > 0) {
            boolean ad = (itemIndex != 0) && ((itemIndex + 1) % adPosition == 0);
            result = ad ? ITEM_AD : ITEM_PHOTO;
            if (itemIndex != 0) {
                // short galleries get an ad as the last item
                if (itemIndex == itemsCount - 1 && itemsCount < adPosition) result = ITEM_AD;
            }
        } else {
            if (gallery.isLocked() && itemIndex == gallery.getPhotoLock() - 1) result = ITEM_LOCK;
            else result = ITEM_PHOTO;
        }
        return result;
    }

    /**
     * Removes the ads that precede the item; with adPosition 4, item 8 gives 8 - 8 / 4 = 6. Only
     * meaningful for photo items.
     */
    private int getPhotoIndexFromItemIndex(int itemIndex)
    {
        int result;
        if (adPosition > 0) {
            result = itemIndex - itemIndex / adPosition;
        } else result = itemIndex;
        return result;
    }

    /**
     * Must run after gallery is set and the views are bound; it can run again after a reload,
     * replacing the adapter.
     */
    private void initAdapter()
    {
        int photosCount = gallery.getItemsCount();
        // A locked gallery only exposes photoLock items, the last one being the lock page, and
        // photoIndex is clamped into that range.
        if (gallery.isLocked()) {
            photosCount = gallery.getPhotoLock();

            if (photoIndex < 0) photoIndex = 0;
            if (photoIndex >= photosCount && photosCount > 0) photoIndex = photosCount - 1;
        }

        this.photosCount = photosCount;
        adPosition = ConfigManager.getGalleryAdPosition();
        // Ads are dropped while offline, for single-photo or locked galleries, and for active
        // subscribers.
        if (!Tools.isConnected(this) || this.photosCount <= 1 || gallery.isLocked() || CNCData.isSubscriptionActive(this)) {
            adPosition = 0;
        }

        // The pool is only filled when ads are on, so instantiateItem never finds an ad with
        // adPosition zero.
        if (adPosition > 0) {
            for (int i = 0; i < ADS_BUFFER_SIZE; i++) {
                GalleryAd ad = new GalleryAd(this);
                ads.add(ad);
                ad.setOnClickListener(v -> onPageClicked());
            }
        }

        // With 10 photos and adPosition 4 this gives 10 + 10 / 3 = 13 items, ads taking items 3, 7
        // and 11. With 2 photos it gives 2 + 0 + 1 = 3, the extra last item being the ad for short
        // galleries.
        itemsCount = this.photosCount;
        if (adPosition > 0) {
            int postcount = itemsCount;
            itemsCount += postcount / Math.max(1, adPosition - 1);
            if (this.photosCount < adPosition - 1) itemsCount++;
        }
        pagesCount = itemsCount;
        // A saved item index from instance state or a purchase takes precedence over the photo
        // index from the Intent.
        int itemIndex = this.itemIndex < 0 ? photoIndex : this.itemIndex;

        // Without a saved itemIndex, walks the item list to find the slot holding photo
        // photoIndex, because ads shift photo positions. If the photo is not found, the gallery
        // starts at the first item.
        if (adPosition > 0 && this.itemIndex < 0) {
            int currentPhoto = 0;
            boolean found = false;
            for (int j = 0; j < itemsCount; j++) {
                if (getItemType(j) == ITEM_PHOTO) {
                    if (currentPhoto == photoIndex) {
                        found = true;
                        itemIndex = j;
                        break;
                    } else {
                        currentPhoto += 1;
                    }
                }
            }
            if (!found) {
                itemIndex = 0;
            }
        }
        if (!gallery.isLocked()) {
            if (pagesCount > 1) {
                // allow user to scroll back
                itemIndex += pagesCount * (PAGE_MULTIPLIER / 2);
                pagesCount *= PAGE_MULTIPLIER;
            }
        }
        // Starting oldPageIndex at the first page makes the first updatePhotoLabel report neither
        // a next nor a previous move.
        oldPageIndex = itemIndex;

        adapter = new Adapter();
        // Keeps only the neighbouring pages alive, which bounds how many pooled ads can be
        // attached at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(itemIndex);
        // initAdapter runs again after a purchase; the listener is kept once.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.VISIBLE);
        updatePhotoLabel(itemIndex);
    }

    /**
     * Runs on each insets dispatch; current pages get the new insets directly and pages created
     * later read them from the insets array.
     */
    private void onApplyInsets(WindowInsetsCompat insets)
    {
        int safeLeft = 0, safeTop = 0, safeRight = 0, safeBottom = 0;

        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        if (cutout != null) {
            safeLeft = cutout.getSafeInsetLeft();
            safeTop = cutout.getSafeInsetTop();
            safeRight = cutout.getSafeInsetRight();
            safeBottom = cutout.getSafeInsetBottom();
        }

        // Header
        int padding = Math.max(safeLeft, safeRight);

        // The larger side cutout is used on both sides so the top bar stays symmetric; the bottom
        // needs no padding.
        topBar.setPadding(padding, safeTop, padding, 0);

        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            if (child instanceof GalleryPage) {
                ((GalleryPage) child).onApplyInsets(safeLeft, safeTop, safeRight, safeBottom);
            }
        }

        this.insets[0] = safeLeft;
        this.insets[1] = safeTop;
        this.insets[2] = safeRight;
        this.insets[3] = safeBottom;
    }

    /**
     * Convenience overloads default to no reload and no article, which omits article_id from
     * analytics.
     */
    public static void openGallery(PhotoGallery gallery, int photoIndex, Activity activity)
    {
        openGallery(gallery, photoIndex, false, 0, activity);
    }

    public static void openGallery(PhotoGallery gallery, int photoIndex, int articleId, Activity activity)
    {
        openGallery(gallery, photoIndex, false, articleId, activity);
    }

    public static void openGallery(PhotoGallery gallery, int photoIndex, boolean reloadData,
                                   int articleId, Activity activity)
    {
        // The activity is started only when isClickAllowed returns true; otherwise the call does
        // nothing.
        if (cz.dornetix.blesk.tools.Tools.isClickAllowed(activity)) {
            Intent intent = new Intent(activity, PhotoGalleryActivity.class);
            intent.putExtra(PARAM_GALLERY, gallery);
            intent.putExtra(PARAM_PHOTO_INDEX, photoIndex);
            intent.putExtra(PARAM_INITIAL_LOAD, reloadData);
            intent.putExtra(PARAM_ARTICLE_ID, articleId);
            // Request code 7001 is the same one onActivityResult checks before reacting to a
            // purchase.
            activity.startActivityForResult(intent, 7001);
        }
    }

    /**
     * Builds the task on the calling thread, which also switches the UI to the progress state
     * before loading starts.
     */
    private void reloadData()
    {
        dataLoadTask = new DataLoadTask(gallery, this);
        dataLoadTask.executeOnExecutor(DataLoadTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sums earlier viewing time and the running span, then rounds to whole seconds; 4000 ms saved
     * plus 1600 ms running gives 5.6 and is logged as 6.
     */
    private void reportGalleryClose(String reason)
    {
        float duration = galleryDuration + (System.currentTimeMillis() - galleryStartTime);
        duration /= 1000;
        int durationSeconds = Math.round(duration);

        Bundle params = bundleGallery(photoIndex);
        params.putString("duration_ms", Integer.toString(durationSeconds));
        params.putString("photos_viewed", Integer.toString(photosViewed));
        params.putString("photos_count", Integer.toString(gallery.getPhotosCount()));
        params.putString("type", reason);
        Analytics.logEvent("gallery_close", params);
    }

    private void reportGalleryOpen(int index)
    {
        Bundle params = bundleGallery(index);
        params.putString("title", cz.dornetix.blesk.tools.Tools.limitStringLength(gallery.getTitle()));
        Analytics.logEvent("gallery_open", params);
    }

    private void reportNextPhotoView(int index)
    {
        Bundle params = bundleGallery(index);
        Analytics.logEvent("gallery_next", params);
    }

    /**
     * Besides logging, this updates the state that later events rely on: previousPhotoIndex
     * becomes the "previous" value of the next view and photosViewed grows by one.
     */
    private void reportPhotoView(int index)
    {
        Bundle params = bundleGallery(index);
        if (previousPhotoIndex >= 0) params.putString("previous", Integer.toString(previousPhotoIndex + 1));
        Analytics.logEvent("gallery_photo_view", params);
        previousPhotoIndex = index;
        photosViewed += 1;
    }

    private void reportPrevPhotoView(int index)
    {
        Bundle params = bundleGallery(index);
        Analytics.logEvent("gallery_previous", params);
    }

    /**
     * Called on every page selection and once from initAdapter. Ad pages only change the label, so
     * oldPageIndex still holds the last photo page and direction is measured across the ad.
     */
    private void updatePhotoLabel(int pageIndex)
    {
        if (gallery != null) {
            int itemIndex = getItemIndex(pageIndex);
            int itemType = getItemType(itemIndex);
            if (itemType == ITEM_AD) {
                indexTextView.setText(R.string.ad_label);
            } else {
                int index = getPhotoIndexFromItemIndex(itemIndex);
                // Keeps photoIndex current so close events and analytics bundles report the photo
                // on screen.
                photoIndex = index;
                indexTextView.setText(getString(R.string.photo_index, index + 1, gallery.getPhotosCount()));
                reportPhotoView(index);
                // Page positions grow forward across the multiplied range, so a higher page than
                // the last photo page counts as next, a lower one as previous, and an equal one as
                // neither.
                if (oldPageIndex < pageIndex) reportNextPhotoView(index);
                else if (oldPageIndex > pageIndex) reportPrevPhotoView(index);
                oldPageIndex = pageIndex;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for request 7001 while a subscription is active triggers a
        // rebuild; every other result is passed straight to the superclass.
        if (requestCode == 7001) {
            if (resultCode == RESULT_OK) {
                if (CNCData.isSubscriptionActive(this)) {
                    // Stores the position within one item pass so the rebuilt adapter skips the
                    // photo search and reopens at the same slot; with the subscription active,
                    // initAdapter then turns ads off.
                    itemIndex  = getItemIndex(viewPager.getCurrentItem());
                    reloadData();
                    // Tells the launching activity that the subscription changed.
                    setResult(RESULT_OK);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        reportGalleryClose("back");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pooled ads resize themselves for the new configuration, whether attached to a page or
        // not.
        for (GalleryAd ad : ads) ad.resize();
    }

    @Override
    public void onConnectionChange(boolean connected)
    {
        if (connected) {
            // A null adapter means initAdapter never ran, typically after a failed load, so the
            // whole data load is retried.
            if (viewPager.getAdapter() == null) {
                reloadData();
            } else {
                if (photoLoadFailed) {
                    photoLoadFailed = false;
                    int index = viewPager.getCurrentItem();
                    // Setting the same adapter again rebuilds the live pages so failed images get
                    // another try, and the current position is restored afterwards.
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_gallery), (view, windowInsets) -> {
            onApplyInsets(windowInsets);
            return windowInsets;
        });

        Intent intent = getIntent();
        // Intent values come first; saved instance state then overrides the gallery and supplies
        // the item index.
        photoIndex = intent.getIntExtra(PARAM_PHOTO_INDEX, 0);
        gallery = intent.getParcelableExtra(PARAM_GALLERY);
        articleId = intent.getIntExtra(PARAM_ARTICLE_ID, 0);
        boolean reload = intent.getBooleanExtra(PARAM_INITIAL_LOAD, false);

        if (savedInstanceState != null) {
            itemIndex = savedInstanceState.getInt(PARAM_ITEM_INDEX, -1);
            gallery = savedInstanceState.getParcelable(PARAM_GALLERY);
            // A restored gallery whose first item already has a photo URL holds its data, so the
            // initial reload is skipped.
            if (gallery != null && reload) {
                GalleryItem item = gallery.getItem(0);
                if (item != null && !TextUtils.isEmpty(item.getPhotoUrl())) reload = false; // has source data
            }
        }

        // Nothing can be shown without a gallery, so the activity closes before any view setup or
        // analytics.
        if (gallery == null) {
            finish();
            return;
        }

        final View topPanel = findViewById(R.id.gallery_top_panel);
        topBar = topPanel;
        indexTextView = findViewById(R.id.gallery_photo_index);
        viewPager = findViewById(R.id.view_pager);
        progressBar = findViewById(R.id.progressbar);

        final View errorLayout = findViewById(R.id.empty_view);
        emptyView = errorLayout;
        errorLayout.findViewById(R.id.button).setOnClickListener(v -> reloadData());

        final View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(v -> closePressed());

        // Open events are logged only on a fresh start; a recreated activity instead restores its
        // viewing time and view count.
        if (savedInstanceState == null) {
            Analytics.onContentSelected("gallery", Integer.toString(gallery.getId()),
                    cz.dornetix.blesk.tools.Tools.limitStringLength(gallery.getTitle()));
            reportGalleryOpen(photoIndex);
        } else {
            galleryDuration = savedInstanceState.getLong(PARAM_DURATION, 0);
            photosViewed = savedInstanceState.getInt(PARAM_PHOTOS_VIEWED, 0);
        }

        // Either path ends in initAdapter, directly here or from DataLoadTask.onPostExecute after
        // a successful load.
        if (reload) reloadData();
        else initAdapter();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelling stops onPostExecute work on this instance, and clearing the field drops the
        // reference.
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
            dataLoadTask = null;
        }

        for (GalleryAd ad : ads) ad.onDestroy();
    }

    @Override
    public void onImageLoadFailed(GalleryPage page, GalleryItem photo)
    {
        // Only recorded here; onConnectionChange reads it to rebuild the pages once the network
        // returns.
        photoLoadFailed = true;
    }

    @Override
    public void onPageClicked()
    {
        // The new state is the opposite of the current one and is pushed to every live GalleryPage
        // as well as the top bar.
        final boolean visible = !barsVisible;

        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            if (child instanceof GalleryPage) {
                ((GalleryPage) child).setBarsVisible(visible);
            }
        }

        // The bar slides by its own measured height, from above the screen when showing and upward
        // out of view when hiding.
        TranslateAnimation animation;
        if (visible) {
            animation = new TranslateAnimation(0, 0,
                    -topBar.getMeasuredHeight(), 0.0f);
        } else {
            animation = new TranslateAnimation(0, 0,
                    0.0f, -topBar.getMeasuredHeight());
        }
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(HIDE_BARS_ANIM_DURATION);
        // Without fill-after the view snaps back to its laid-out place, so hiding relies on the
        // INVISIBLE set at animation end.
        animation.setFillAfter(false);
        topBar.startAnimation(animation);
        // The listener makes the bar visible while it moves either way and sets its final
        // visibility at the end.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                topBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                topBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // Pages created later read barsVisible in instantiateItem, so they open with the same bar
        // state.
        barsVisible = visible;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        updatePhotoLabel(position);
    }

    /**
     * Closing by swipe logs its own close type before finishing, like the close button and back
     * press.
     */
    @Override
    public void onPageSwipedDown()
    {
        reportGalleryClose("swipe");
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Adds the time since the last resume; onResume restarts the clock, so paused time is
        // never counted.
        galleryDuration += (System.currentTimeMillis() - galleryStartTime);
        for (GalleryAd ad : ads) ad.onPause();
        // Paired with the register call in onResume, so connection changes are only delivered
        // while resumed.
        networkStateReceiver.unregister(this);
    }

    @Override
    public void onPurchasePressed()
    {
        PurchaseActivity.show(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        galleryStartTime = System.currentTimeMillis();

        // Fullscreen immersive mode is applied except when running in multi-window mode, which
        // only exists from API level N.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        for (GalleryAd ad : ads) ad.onResume();
        // Registered after the ads resume; onConnectionChange may then rebuild pages or reload
        // data.
        networkStateReceiver.register(this, this);
        Analytics.setScreenName("Gallery", this);
        if (gallery != null) Gemius.sendScreenHit("Gallery (" + gallery.getId() + "): " + gallery.getTitle(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PARAM_GALLERY, gallery);
        // The item index is only saved when photos exist, which also keeps itemsCount non-zero for
        // the modulo in getItemIndex; otherwise -1 tells initAdapter to search by photo index.
        if (photosCount > 0) {
            outState.putInt(PARAM_ITEM_INDEX, getItemIndex(viewPager.getCurrentItem()));
        } else {
            outState.putInt(PARAM_ITEM_INDEX, -1);
        }
        outState.putInt(PARAM_PHOTOS_VIEWED, photosViewed);
        outState.putLong(PARAM_DURATION, galleryDuration);
    }

    /**
     * Maps pager positions to photo, lock or ad views through getItemIndex and getItemType, so it
     * reads the counters set by initAdapter.
     */
    public class Adapter extends PagerAdapter
    {
        private Adapter()
        {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Photo pages are destroyed, while ads are only reset, because they return to the pool
            // once removed from the container.
            if (object instanceof GalleryPage) ((GalleryPage) object).onDestroy();
            else if (object instanceof GalleryAd) ((GalleryAd) object).reset();
            container.removeView((View) object);
        }

        @Override
        public int getCount()
        {
            return pagesCount;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position)
        {
            View view = null;
            int itemIndex = getItemIndex(position);
            int itemType = getItemType(itemIndex);

            // Photo pages get the current insets and bar state; the position tag is set on each
            // page and lock page.
            if (itemType == ITEM_PHOTO) {
                int photoIndex = getPhotoIndexFromItemIndex(itemIndex);
                GalleryPage page = (GalleryPage) getLayoutInflater().inflate(R.layout.gallery_page, container, false);
                page.init(PhotoGalleryActivity.this, insets);
                page.setTag(position);
                // A null item leaves the page without content but still attached.
                GalleryItem item = gallery.getItem(photoIndex);
                if (item != null)  page.setItem(item, barsVisible);
                container.addView(page, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                view = page;
            } else if (itemType == ITEM_LOCK) {
                GalleryLock page = (GalleryLock) getLayoutInflater().inflate(R.layout.gallery_lock, container, false);
                page.init(PhotoGalleryActivity.this);
                page.setTag(position);
                container.addView(page, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                view = page;
            } else if (itemType == ITEM_AD) {
                // An ad is reused from the pool and asked to reload each time its page is created.
                GalleryAd ad = getFreeAd();
                if (ad != null) {
                    ad.requestReload();
                    container.addView(ad, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                    view = ad;
                }
            }

            // When no ad is free, or the type matched nothing, a blank view fills the page so the
            // pager always receives a view.
            if (view == null) {
                view = new View(PhotoGalleryActivity.this);
                container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            }
            return view;
        }

        /**
         * Each page object is the view itself, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    /**
     * Static, holding the activity only through a weak reference, so the task does not keep a
     * finished activity alive.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Integer>
    {
        private final PhotoGallery gallery;
        private final WeakReference<PhotoGalleryActivity> activityRef;

        /**
         * Touches views of the activity, so it must be constructed on the main thread.
         */
        public DataLoadTask(PhotoGallery gallery, PhotoGalleryActivity activity)
        {
            activityRef = new WeakReference<>(activity);
            this.gallery = gallery;
            activity.viewPager.setVisibility(View.GONE);
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
        }

        /**
         * Loads the gallery data through the data manager, returning its result code.
         */
        @Override
        public Integer doInBackground(Void... params)
        {
            PhotoGalleryActivity activity = activityRef.get();
            // Does nothing if the activity is gone. RESULT_CANCELED then shows the error view only
            // if the activity is running again.
            if (Tools.isActivityRunning(activity)) {
                return App.getDataManager().initDataForPhotoGallery(gallery);
            } else {
                return DataManager.RESULT_CANCELED;
            }
        }

        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            PhotoGalleryActivity activity = activityRef.get();
            // Results for an activity that is gone are dropped; otherwise the task clears itself
            // from the activity and hides the progress bar.
            if (Tools.isActivityRunning(activity)) {
                activity.dataLoadTask = null;
                activity.progressBar.setVisibility(View.GONE);
                // RESULT_OK means success. Any other value shows the empty view with its retry
                // button.
                if (result == DataManager.RESULT_OK) {
                    activity.initAdapter();
                } else {
                    activity.emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
