/*
 * Shows one article as a scrolling page: a RecyclerView whose rows are a header view (title, date,
 * perex, image or gallery, feed preview), a WebView body, a purchase lock, ad slots, a feed view,
 * related-article cells and a bottom padding row. The host calls init once, then setArticle for
 * each article. setArticle fills the header and starts a DataLoadTask, which loads the data off
 * the main thread and then loads the body HTML into the WebView. When that page finishes while
 * loadingData is still true, articleBodyReady rebuilds the row list with ads, lock and related
 * items and reveals the body. A scroll listener sends reading-depth events, and the visible and
 * loaded flags decide when the single article-open event is logged.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdSize;

import androidx.core.content.ContextCompat;
import cz.dornetix.ads.AdMobView;
import cz.dornetix.ads.NativeAdMobView;
import cz.dornetix.blesk.AdTargeting;
import cz.dornetix.blesk.App;
import cz.dornetix.blesk.Constants;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.ArticleViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Tag;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.AdMobViewEventListener;
import cz.dornetix.blesk.util.AdMobViewTools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Image;
import cz.dornetix.webview.VideoWebView;

import app.analytics.EventType;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Most row views are built once in init and reused for every article, so the list holds each of
 * them at most once; onResume, onPause and release pass the host's lifecycle on to the WebView and
 * the ad views.
 */
public class ArticlePageView extends FrameLayout implements Constants, ArticleLock.ArticleLockListener, FeedView.OnCLickListener {

	/**
	 * Sizes every banner slot may request; the first entry also sets the placeholder size shown
	 * before an ad arrives.
	 */
	private static final AdSize[] AD_SIZES = {AD_SIZE_300x300, AD_SIZE_300x250, AD_SIZE_336x280};
	/**
	 * init builds one banner view per entry, in this order; onCreateViewHolder picks them by
	 * viewType - Item.AD_1, so index 0 serves the AD_1 row and index 1 the AD_2 row.
	 */
	private static final String[] AD_UNIT_IDS = {"/0000000000/ad_unit_placeholder/mobile_rectangle_2/article", "/0000000000/ad_unit_placeholder/under_article/article"};

	/**
	 * Callbacks that hand navigation out of the page to the host; every call site checks
	 * articleListener for null, and release clears it.
	 */
	static public interface ArticleListener {
		public void onArticleClicked(Article article);

		public void onArticleClicked(int index, ArrayList<Article> articles);

		public void onVideoClicked(String videoUrl);

		public void onVideoClicked(Video artVideo);

		public void onPhotoClicked(PhotoGallery photoGallery, int index);

		public void onFeedClicked(Feed.Info feedInfo);

		/**
		 * Its return value is passed back by shouldOverrideUrlLoading, so true tells the WebView
		 * the host handled the link and the WebView should not load it itself.
		 */
		public boolean onUrlClicked(String url);
	}

	/**
	 * Holds only weak references, so a task that outlives the page does not keep the view alive;
	 * the background call gets the application context rather than the view's.
	 */
	static public class DataLoadTask extends AsyncTask<Void, Void, Integer> {

		private final boolean forceReload;
		private final WeakReference<ArticlePageView> pageViewRef;
		private final WeakReference<Context> contextRef;

		public DataLoadTask(ArticlePageView pageView, boolean forceReload) {
			this.pageViewRef = new WeakReference<>(pageView);
			this.contextRef = new WeakReference<>(pageView.getContext().getApplicationContext());
			this.forceReload = forceReload;
		}

		/**
		 * Puts the page into loading state; loadingData is set before initAdapterData so the list
		 * shrinks to the header, body, possibly feed, and padding rows while the spinner shows.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			ArticlePageView pageView = pageViewRef.get();
			if (pageView != null) {
				pageView.loadingData = true;
				pageView.recyclerAdapter.initAdapterData();
				pageView.progressBar.setVisibility(View.VISIBLE);
				pageView.bodyPanel.setVisibility(View.GONE);
				pageView.authorView.setVisibility(View.GONE);
				pageView.tagView.setVisibility(View.GONE);
			}
		}

		@Override
		public Integer doInBackground(Void... params) {
			Context context = contextRef.get();
			ArticlePageView pageView = pageViewRef.get();
			if (context != null && pageView != null) {
				return App.getDataManager().initDataForArticle(pageView.article, forceReload, context);
			}

			return DataManager.RESULT_CANCELED;
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// release cancels the task, so a cancelled result must not touch a page that is being
			// torn down.
			if (isCancelled()) {
				return;
			}

			ArticlePageView pageView = pageViewRef.get();
			if (pageView != null) {
				if (pageView.article.getBody() != null) {
					// isLoaded only turns true when a body arrived, which keeps reportArticleOpen
					// from logging an article with no body.
					pageView.isLoaded = true;
				}
				pageView.swipeRefreshLayout.setRefreshing(false);
				// Cleared before the body is set, so reload can start a new task from here on;
				// loadingData stays true until the WebView reports the page finished.
				pageView.dataLoadTask = null;
				pageView.setArticleContent();
				pageView.setArticleBody();
				if (pageView.nativeAdView != null) {
					pageView.nativeAdView.reload();
				}
				DataManager.getErrorMessage(result, pageView.getContext());
			}
		}
	}

	/**
	 * Each row is an Item whose type is also the view type; most types wrap a single view owned by
	 * the page rather than inflating a new one.
	 */
	public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ArticleClickListener {

		private ArrayList<Item> items = new ArrayList<Item>();

		private RecyclerAdapter() {
			super();
		}

		/**
		 * Rows go in this order: content, AD_1, body, purchase lock, AD_2, feed, related header,
		 * related articles with a native ad after the second, padding. For example, loaded, ads
		 * on, not premium, no feed, three related: content, AD_1, body, AD_2, header, art0, art1,
		 * native, art2, padding, so the body sits at position 2.
		 */
		private void initAdapterData() {
			Context context = getContext();
			boolean adsEnabled = CNCData.adsEnabled(context);
			ArrayList<Item> itemsTmp = new ArrayList<>();
			itemsTmp.add(new Item(Item.ARTICLE_CONTENT));
			if (adsEnabled && !loadingData) {
				itemsTmp.add(new Item(Item.AD_1));
			}

			Item bodyItem = new Item(Item.ARTICLE_BODY);
			itemsTmp.add(bodyItem);

			if (!loadingData && article != null) {
				if (article.isPremium() && !CNCData.isSubscriptionActive(getContext())) {
					itemsTmp.add(new Item(Item.ARTICLE_PURCHASE));
				}
			}

			if (adsEnabled && !loadingData) {
				itemsTmp.add(new Item(Item.AD_2));
			}
			if (feedView != null && feedView.initialized()) {
				itemsTmp.add(new Item(Item.FEED));
			}
			ArrayList<Article> relatedArticles = (article != null) ? article.getRelatedArticles() : null;
			if (!loadingData && relatedArticles != null && !relatedArticles.isEmpty()) {
				itemsTmp.add(new Item(Item.HEADER_RELATED));
				int size = relatedArticles.size();
				for (int i = 0; i < size; i++) {
					itemsTmp.add(new Item(Item.ARTICLE, i));
					// i == 1 puts the native ad after the second related article, so a list with
					// only one related article gets no native ad; its colour is set before the row
					// is added.
					if (i == 1 && adsEnabled) {
						AdMobViewTools.setCategoryColor(nativeAdView, article.getCategoryColorThemed(context));
						itemsTmp.add(new Item(Item.AD_NATIVE));
					}
				}
			}

			itemsTmp.add(new Item(Item.SOFTKEYS_PADDING));

			// The body position is stored only once loading is done, when the rows are final; the
			// scroll listener looks the body up by this adapter position.
			if (!loadingData) {
				ioHelper.setBodyPosition(itemsTmp.indexOf(bodyItem));
			}

			// The whole list is swapped and fully re-notified rather than diffed.
			items = itemsTmp;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public void onArticleClicked(Article article, ImageView iconView) {
			if (articleListener != null) {
				ArrayList<Article> relatedArticles = ArticlePageView.this.article != null ? ArticlePageView.this.article.getRelatedArticles() : null;
				if (relatedArticles != null) {
					int relatedIndex = relatedArticles.indexOf(article);
					if (relatedIndex >= 0) {
						articleListener.onArticleClicked(relatedIndex, relatedArticles);
						return;
					}
				}
				articleListener.onArticleClicked(article);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			if (type == Item.ARTICLE) {
				Item item = items.get(position);
				ArrayList<Article> relatedArticles = (article != null) ? article.getRelatedArticles() : null;
				if (relatedArticles != null) {
					Article article = relatedArticles.get(item.value);
					ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
					articleHolder.setArticle(article);
				}
			} else if (type >= Item.AD_1 && type <= Item.AD_3) {
				SimpleViewHolder adHolder = (SimpleViewHolder) holder;
				AdMobView adMobView = (AdMobView) (adHolder).getView();
				adMobView.requestReload();
			} else if (type == Item.FEED && feedView != null) {
				feedView.requestReload();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == Item.ARTICLE_CONTENT) {
				return SimpleViewHolder.with(contentView);
			} else if (viewType == Item.ARTICLE_BODY) {
				return SimpleViewHolder.with(bodyView);
			} else if (viewType == Item.ARTICLE_PURCHASE && articleLock != null) {
				return SimpleViewHolder.with(articleLock);
			} else if (viewType == Item.HEADER_RELATED) {
				View headerView = inflater.inflate(R.layout.header_related, parent, false);
				View headerLine = headerView.findViewById(R.id.related_line);
				headerLine.setBackgroundColor(article.getCategoryColorThemed(getContext()));
				Tools.applyFonts(headerView);
				return SimpleViewHolder.with(headerView);
			} else if (viewType == Item.ARTICLE) {
				return ArticleViewHolder.create(inflater, parent)
						.setClickListener(this);
			} else if (viewType == Item.FEED && feedView != null) {
				return SimpleViewHolder.with(feedView);
			} else if (viewType >= Item.AD_1 && viewType <= Item.AD_3 && adViews != null) {
				// Maps AD_1 to adViews index 0 and AD_2 to index 1, matching the order of
				// AD_UNIT_IDS.
				AdMobView adView = adViews.get(viewType - Item.AD_1);
				return SimpleViewHolder.with(adView);
			} else if (viewType == Item.AD_NATIVE && nativeAdView != null) {
				return SimpleViewHolder.with(nativeAdView);
			} else if (viewType == Item.SOFTKEYS_PADDING) {
				// The padding row is 8dp plus the navigation bar height, so the last real row can
				// scroll clear of the system navigation bar.
				int navSpaceHeight = (int) getResources().getDimension(R.dimen.dp_8) + App.getNavigationBarHeight();
				return SimpleViewHolder.empty(parent, navSpaceHeight);
			} else {
				return SimpleViewHolder.empty(parent);
			}
		}
	}

	/**
	 * Tracks how far the body has been read for one loaded body; articleBodyReady resets it each
	 * time a body is ready.
	 */
	public class IOHelper {

		/**
		 * -1 until the list is final; no child sits at position -1, so the lookup finds no view
		 * and the listener does nothing.
		 */
		private int bodyPosition = -1;
		/**
		 * Y of the body row when it is first measured after a reset; 0 means not captured yet.
		 */
		private float bodyStartOffset;
		private boolean event25Sent;
		private boolean event50Sent;
		private boolean event75Sent;
		private boolean event95Sent;

		private IOHelper() {
		}

		private void reset() {
			bodyPosition = -1;
			bodyStartOffset = 0;
			event25Sent = false;
			event50Sent = false;
			event75Sent = false;
			event95Sent = false;
		}

		private void setBodyPosition(int bodyPosition) {
			this.bodyPosition = bodyPosition;
		}

		// Reports how far the article body has been scrolled (25, 50, 75 and 95 percent), each once
		private void setup() {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int i, int i1) {
					super.onScrolled(recyclerView, i, i1);

					// The body row is measured only while laid out and its body is ready.
					View bodyView = layoutManager.findViewByPosition(bodyPosition);
					if (bodyView != null) {
						if (article.isBodyReady()) {
							float bodyY = bodyView.getY();
							if (bodyStartOffset == 0) {
								bodyStartOffset = bodyY;
							}
							// Distance the body has moved up since it was first seen, as a share
							// of its height. Example: first Y 600, now -150, height 1500 gives
							// (600 + 150) * 100 / 1500 = 50, which sends the 50 and 25 events.
							float offsetPerc = ((bodyStartOffset - bodyY) * 100) / (float) bodyView.getHeight();
							// Each threshold reached sends its event once, so a fast scroll
							// straight past 95 sends the lower ones too.
							if (offsetPerc >= 95) {
								if (!event95Sent) {
									event95Sent = true;
									Analytics.ioSdkArticleEvent(article, EventType.READ_FINISHED_EVENT);
									Analytics.logArticleScrollToEnd(article);
								}
							}
							if (offsetPerc >= 75) {
								if (!event75Sent) {
									event75Sent = true;
									Analytics.ioSdkArticleEvent(article, EventType.READ_BOTTOM_EVENT);
								}
							}
							if (offsetPerc >= 50) {
								if (!event50Sent) {
									event50Sent = true;
									Analytics.ioSdkArticleEvent(article, EventType.READ_MIDDLE_EVENT);
								}
							}
							if (offsetPerc >= 25) {
								if (!event25Sent) {
									event25Sent = true;
									Analytics.ioSdkArticleEvent(article, EventType.READ_TOP_EVENT);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Indexed directly by the saved text-size setting, so the size must be 0 to 4; index 2 leaves
	 * sizes unscaled.
	 */
	private final static float[] FONT_SIZE_MODIFIERS = new float[]{0.7f, 0.85f, 1f, 1.15f, 1.3f};

	private ArticleListener articleListener;
	private Article article;
	private DataLoadTask dataLoadTask;
	private View contentView;
	private TextView titleView;
	private TextView dateView;
	private TextView perexView;
	private TextView authorView;
	private View premiumTag;
	private ImageView image1;
	private ImageView image2;
	private ImageView playIcon;
	private PhotoGalleryView photoGalleryView;
	private View selector;
	private ProgressBar progressBar;
	private VideoWebView bodyWebView;
	private View feedPreview;
	private TextView feedText;
	private TextView feedIcon;
	private FeedView feedView;
	private View bodyView;
	private FrameLayout bodyPanel;
	private View imagePanel;
	private ArrayList<AdMobView> adViews;
	private NativeAdMobView nativeAdView;
	private RecyclerAdapter recyclerAdapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ArticleLock articleLock;
	private View tagView;
	private LinearLayout tagContentView;
	/**
	 * Read once in init and applied only to the WebView text zoom; the TextViews get pixel sizes
	 * scaled by the modifier alone.
	 */
	private float systemFontScale = 1f;

	private boolean isVisible = false;
	/**
	 * True from onPreExecute until articleBodyReady; it tells onPageFinished whether a finished
	 * page is the one being loaded.
	 */
	private boolean loadingData = false;
	private boolean isLoaded = false;
	/**
	 * Makes sure the open event is logged only once per visible period; setVisible(false) clears
	 * it.
	 */
	private boolean articleReported = false;
	/**
	 * Keeps the premium-lock event to once per loaded body; articleBodyReady clears it.
	 */
	private boolean articleLockReported = false;

	private final IOHelper ioHelper = new IOHelper();

	public ArticlePageView(Context context) {
		super(context);
	}

	public ArticlePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArticlePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs when the WebView finishes the page during a load, or straight from setArticleBody when
	 * there is no WebView.
	 */
	private void articleBodyReady() {
		ioHelper.reset();

		// loadingData must be false before initAdapterData, or the rebuilt list would again leave
		// out ads, lock and related rows.
		loadingData = false;
		articleLockReported = false;
		recyclerAdapter.initAdapterData();
		// Pull-to-refresh stays disabled from init until the first body is ready.
		swipeRefreshLayout.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		bodyPanel.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(article.getAuthor())) {
			authorView.setVisibility(View.VISIBLE);
			tagView.setVisibility(View.VISIBLE);
		}

		// Whatever the author check above set, premium articles without a subscription hide the
		// author and tags.
		if (article.isPremium() && !CNCData.isSubscriptionActive(getContext())) {
			authorView.setVisibility(View.GONE);
			tagView.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(article.getAuthor())) {
				authorView.setVisibility(View.VISIBLE);
				tagView.setVisibility(View.VISIBLE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void init(WebChromeClient client, ArticleListener articleListener, ArticleLock.PurchaseListener purchaseListener) {
		this.articleListener = articleListener;
		Context context = getContext();
		layoutManager = new LinearLayoutManager(context);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);

		recyclerAdapter = new RecyclerAdapter();
		// There is no article or feed view yet, so this first list is rebuilt by the load task
		// before real content appears.
		recyclerAdapter.initAdapterData();

		swipeRefreshLayout = findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.primary);
		swipeRefreshLayout.setEnabled(false);
		swipeRefreshLayout.setOnRefreshListener(() -> reload());

		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.article_content_top, this, false);
		titleView = contentView.findViewById(R.id.title);
		dateView = contentView.findViewById(R.id.date);
		perexView = contentView.findViewById(R.id.perex);

		image1 = contentView.findViewById(R.id.imageview1);
		image2 = contentView.findViewById(R.id.imageview2);
		playIcon = contentView.findViewById(R.id.play);
		premiumTag = contentView.findViewById(R.id.premium_tag);
		photoGalleryView = contentView.findViewById(R.id.gallery);
		selector = contentView.findViewById(R.id.selector);

		feedPreview = contentView.findViewById(R.id.feed_preview);
		feedText = contentView.findViewById(R.id.feed_text);
		feedIcon = contentView.findViewById(R.id.feed_icon);
		View feedSelector = feedPreview.findViewById(R.id.feed_selector);

		feedSelector.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		feedSelector.setOnClickListener((view) -> onFeedClicked());

		bodyView = inflater.inflate(R.layout.article_body, this, false);
		progressBar = bodyView.findViewById(R.id.progressbar);
		bodyPanel = bodyView.findViewById(R.id.body_panel);
		authorView = bodyView.findViewById(R.id.author);
		tagView = bodyView.findViewById(R.id.tag_scrollview);
		tagContentView = bodyView.findViewById(R.id.tag_content);

		Tools.applyFonts(contentView);
		Tools.applyFonts(bodyView);

		// The lock view is built only when no subscription is active at this point; otherwise the
		// purchase row falls back to an empty holder.
		if (!CNCData.isSubscriptionActive(context)) {
			articleLock = (ArticleLock) inflater.inflate(R.layout.article_lock, this, false);
			articleLock.init();
			articleLock.setPurchaseListener(purchaseListener);
			articleLock.setLockListener(this);
		}

		imagePanel = contentView.findViewById(R.id.image_panel);
		int imageWidth = cz.dornetix.tools.Tools.getScreenWidth(context) - (int) (getResources().getDimension(R.dimen.article_content_margin) * 2);
		// Keeps the image panel at a 480:306 ratio of the usable width. Example: screen 1080px,
		// margin 24px gives 1032 * 306 / 480 = 657px.
		imagePanel.getLayoutParams().height = imageWidth * 306 / 480;
		imagePanel.setOnClickListener((view) -> onMainPhotoClicked());
		photoGalleryView.init();
		photoGalleryView.setListener(this::onPhotoClicked);

		try {
			// If the system setting can't be read, the scale stays 1.
			systemFontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
		} catch (Exception e) {
		}

		// Saved here and restored once the WebView has been inflated
		Configuration configurationCopy = new Configuration(getContext().getResources().getConfiguration());
		try {
			// If inflating the WebView throws, an error layout is shown instead and bodyWebView
			// stays null; setArticleBody then calls articleBodyReady directly.
			FrameLayout.inflate(context, R.layout.article_webview, bodyPanel);
			bodyWebView = bodyPanel.findViewById(R.id.article_webview);
		} catch (Exception e) {
			FrameLayout.inflate(context, R.layout.webview_error, bodyPanel);
		}
		if (bodyWebView != null) {
			bodyWebView.getSettings().setAllowFileAccess(true);
			bodyWebView.getSettings().setJavaScriptEnabled(true);
			bodyWebView.getSettings().setDomStorageEnabled(true);
			bodyWebView.setWebChromeClient(client);
			bodyWebView.setWebViewClient(new ArticleWebViewClient());
			bodyWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			bodyWebView.setFocusable(false);
			bodyWebView.setFocusableInTouchMode(false);
			bodyWebView.setLongClickable(false);
			bodyWebView.setVerticalScrollBarEnabled(false);
			// Consuming long clicks keeps the body from starting text selection.
			bodyWebView.setOnLongClickListener((view) -> true);
			bodyWebView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
		}

		feedView = FeedView.create(context, this);
		feedView.setListener(this);

		// Applied here because the title, perex, date and author views all exist by now;
		// setTextSize needs them.
		int savedTextSize = SettingsManager.getTextSize(context);
		setTextSize(savedTextSize);

		if (adViews == null) {
			adViews = new ArrayList<>();
			for (String adUnitId : AD_UNIT_IDS) {
				AdMobView adView = new AdMobView.Builder(getContext())
						.setAdUnitId(adUnitId)
						.setAdSizes(AD_SIZES)
						.setPlaceholderSize(AD_SIZES[0])
						.setPlaceHolderColor(R.color.placeholder)
						.setCustomParams(AdTargeting.buildTargeting(adUnitId))
						.setEventListener(new AdMobViewEventListener())
						.build();
				adViews.add(adView);
			}
			adViews.get(0).setMargin(0);
			adViews.get(1).setMargin(0);
		}
		if (nativeAdView == null) {
			nativeAdView = AdMobViewTools.createNativeAdMobView("/0000000000/ad_unit_placeholder/mobile_rectangle_repeater/article", ContextCompat.getColor(context, R.color.primary), this, context);
		}
		// Restored only after the ad views are built as well, so any configuration change made
		// during this setup is undone at the end.
		getContext().getResources().updateConfiguration(configurationCopy, null);
		ioHelper.setup();
	}

	@Override
	public void onArticleLockVisible() {
		// Logs the lock event only the first time the lock shows for a loaded body.
		if (!articleLockReported) {
			articleLockReported = true;
			Analytics.logEvent("scrollTo_article_premium_lock", Analytics.bundleArticle(article));
		}
	}

	@Override
	public void onFeedClicked() {
		Feed.Info feedInfo = article.getFeedInfo();
		if (articleListener != null && feedInfo != null) {
			articleListener.onFeedClicked(feedInfo);
		}
	}

	public void onPause() {
		if (bodyWebView != null) {
			bodyWebView.onPause();
		}
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onPause();
			}
		}
	}

	public void onPhotoClicked(int galleryIndex) {
		PhotoGallery photoGallery = article.getPhotogaGallery();
		if (articleListener != null && photoGallery != null && photoGallery.getPhotosCount() > 0) {
			articleListener.onPhotoClicked(photoGallery, galleryIndex);
		}
	}

	/**
	 * Subscription state can change while the page is paused, so reloadIfNeeded checks it again on
	 * resume.
	 */
	public void onResume() {
		if (bodyWebView != null) {
			bodyWebView.onResume();
		}
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onResume();
			}
		}

		refreshLoginPanel();

		reloadIfNeeded();
	}

	public void refreshLoginPanel() {
		if (articleLock != null) {
			articleLock.refreshLoginPanel();
		}
	}

	public void release() {
		// Clearing the listener turns every later callback, such as WebView link clicks, into a
		// no-op.
		articleListener = null;
		if (dataLoadTask != null) {
			dataLoadTask.cancel(true);
			dataLoadTask = null;
		}
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onDestroy();
			}
		}
		if (nativeAdView != null) {
			nativeAdView.onDestroy();
		}
	}

	public void reloadIfNeeded() {
		// Only premium articles reload: when premium data is missing but a subscription is active,
		// or present but the subscription is not.
		if (article != null && article.isPremium()) {
			boolean subscriptionActive = CNCData.isSubscriptionActive(getContext());
			if ((!article.hasPremiumData() && subscriptionActive) || (article.hasPremiumData() && !subscriptionActive)) {
				reload();
			}
		}
	}

	public void setArticle(Article article) {
		this.article = article;
		// Cleared so the open event waits for the new article's body; the gallery is cleared
		// before setArticleContent fills the header again.
		isLoaded = false;
		photoGalleryView.setPhotoGallery(null);
		setArticleContent();
		recyclerView.setAdapter(recyclerAdapter);
		loadArticleData(false);
	}

	public void setTextSize(final int size) {
		// Example: with a default zoom of 100, size 3 and system scale 1.1, the WebView zoom is
		// (int)(100 * 1.15 * 1.1) = 126, while the TextViews only get 1.15 times their dimension.
		final float modifier = FONT_SIZE_MODIFIERS[size];
		if (bodyWebView != null) {
			final int defaultZoom = getResources().getInteger(R.integer.webview_zoom_default);
			bodyWebView.getSettings().setTextZoom((int) (defaultZoom * modifier * systemFontScale));
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title) * modifier);
		perexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_perex) * modifier);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_date) * modifier);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_author) * modifier);
		requestLayout();
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		// Leaving the screen clears the flag, so the article is logged again when it comes back
		// into view.
		if (!this.isVisible) {
			articleReported = false;
		}
		reportArticleOpen();
	}

	private void loadArticleData(boolean forceReload) {
		// Starts a new task without cancelling any running one; reload is what keeps a second task
		// from starting.
		dataLoadTask = new DataLoadTask(this, forceReload);
		dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onMainPhotoClicked() {
		// A video URL wins over a Video object, and with neither the gallery opens at its first
		// photo.
		final String videoUrl = article.getTopVideoUrl();
		final Video artVideo = article.getTopVideo();
		if (!TextUtils.isEmpty(videoUrl)) {
			if (articleListener != null) {
				articleListener.onVideoClicked(videoUrl);
			}
		} else if (artVideo != null) {
			if (articleListener != null) {
				articleListener.onVideoClicked(artVideo);
			}
		} else {
			onPhotoClicked(0);
		}
	}

	private void reload() {
		// Only one load runs at a time; a pull during a load just stops the refresh spinner.
		if (dataLoadTask == null) {
			loadArticleData(true);
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	private void reportArticleOpen() {
		// Logs only when the body has loaded, the page is visible and nothing has been logged yet;
		// it is called both from setArticleContent and setVisible, so either can trigger it.
		if (isLoaded && isVisible && !articleReported) {
			articleReported = true;
			Bundle data = Analytics.bundleArticle(article);
			String author = article.getAuthor();
			if (author != null) {
				// Multiple authors separated by ", " are sent joined with "|".
				data.putString("article_author", author.replace(", ", "|"));
			}
			Analytics.logEvent("article_open", data);
		}
	}

	private void setArticleBody() {
		// The HTML comes from DataManager and is loaded with a fixed base URL, so relative links
		// resolve against it and its requests go through ArticleWebViewClient.
		if (bodyWebView != null) {
			DataManager dataManager = App.getDataManager();
			String bodyText = dataManager.getBodyForArticle(article, getContext());
			String baseURL = "https://www.tabloid.example";
			bodyWebView.loadDataWithBaseURL(baseURL, bodyText, "text/html", "utf-8", null);
		} else {
			articleBodyReady();
		}
	}

	private void setArticleContent() {
		// Runs from setArticle with whatever the article already holds, and again after loading
		// with the full data.
		int categoryColor = article.getCategoryColorThemed(getContext());
		titleView.setText(article.getTitle());
		dateView.setText(article.getDateString(getContext()));
		perexView.setText(article.getPerex());
		if (!TextUtils.isEmpty(article.getAuthor())) {
			authorView.setText(Html.fromHtml(getResources().getString(R.string.author, article.getAuthor())));
		}
		// Only one of the two image views gets an image, chosen by whether an art image URL
		// exists.
		if (!TextUtils.isEmpty(article.getArtImageUrl())) {
			Image.set(article.getArtImageUrl()).to(image2);
		} else {
			Image.set(article.getImageUrl()).to(image1);
		}

		if (TextUtils.isEmpty(article.getTopVideoUrl()) && article.getTopVideo() == null) {
			playIcon.setVisibility(View.GONE);
		} else {
			playIcon.setVisibility(View.VISIBLE);
		}

		premiumTag.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

		// Shows the full gallery when its data is present, or a count-only placeholder with the
		// selector hidden when only the photo count is known.
		if (article.hasPhotogallery()) {
			imagePanel.setBackgroundResource(R.color.placeholder_light);
			PhotoGallery photoGallery = article.getPhotogaGallery();
			if (photoGallery != null) {
				photoGalleryView.setPhotoGallery(photoGallery);
				photoGalleryView.setVisibility(View.VISIBLE);
				selector.setVisibility(View.VISIBLE);
			} else {
				int photoCount = article.getPhotosCount();
				if (photoCount > 0) {
					photoGalleryView.setPhotoGalleryPlaceholder(photoCount, 0);
					photoGalleryView.setVisibility(View.VISIBLE);
					selector.setVisibility(View.GONE);
				}
			}
		} else {
			imagePanel.setBackgroundResource(R.color.placeholder);
			photoGalleryView.setVisibility(View.GONE);
			selector.setVisibility(View.GONE);
		}

		if (article.hasFeed()) {
			feedPreview.setVisibility(View.VISIBLE);
			Feed.Info feedInfo = article.getFeedInfo();
			if (feedInfo != null) {
				feedText.setText(feedInfo.title);
				// Index 0 of the compound drawables is the start drawable, tinted with the
				// category colour.
				feedIcon.getCompoundDrawables()[0].setColorFilter(categoryColor, PorterDuff.Mode.SRC_IN);
				feedView.initFeed(feedInfo, categoryColor);
			} else {
				feedText.setText(null);
			}

		} else {
			feedPreview.setVisibility(View.GONE);
		}

		ArrayList<Tag> tags = article.getTags();
		// With tags present, tagView visibility is left to articleBodyReady.
		if (tags != null && tags.size() > 0) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			tagContentView.removeAllViews();
			int articleContentMargin = (int) getResources().getDimension(R.dimen.article_content_margin);
			int tagContentMargin = (int) getResources().getDimension(R.dimen.margin_12);
			int tagsSize = tags.size();
			for (int i = 0; i < tagsSize; i++) {
				Tag tag = tags.get(i);
				TextView tagView = (TextView) inflater.inflate(R.layout.cell_tag, tagContentView, false);
				tagView.setText(tag.getTitle());
				tagView.setTag(tag);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tagView.getLayoutParams();
				// Outer tags get the article margin and inner gaps get margin_12. Example: three
				// tags give the first left=article margin, right=12; the middle right=12; the last
				// right=article margin. A single tag gets the article margin on both sides.
				if (i == 0) {
					params.leftMargin = articleContentMargin;
					params.rightMargin = tagsSize == 1 ? articleContentMargin : tagContentMargin;
				} else if (i == tagsSize - 1) {
					params.rightMargin = articleContentMargin;
				} else {
					params.rightMargin = tagContentMargin;
				}
				tagContentView.addView(tagView);
				tagView.setOnClickListener((view) -> {
					// The URL comes from the Tag stored on the view.
					if (articleListener != null && tagView.getTag() != null && tagView.getTag() instanceof Tag) {
						articleListener.onUrlClicked(((Tag) tagView.getTag()).getUrl());
					}
				});
			}
		} else {
			tagView.setVisibility(View.GONE);
		}

		reportArticleOpen();
	}

	/**
	 * Serves article images from the local image cache and sends link clicks to the host.
	 */
	public class ArticleWebViewClient extends WebViewClient {

		private ArticleWebViewClient() {
		}

		/**
		 * favicon.ico gets an empty PNG response. A .jpg with an http or https origin is read from
		 * the cache, downloaded first if it isn't there. Null, including after any exception, lets
		 * the WebView load the request itself.
		 */
		private WebResourceResponse loadResource(String origUrl, String localUrl) {
			try {
				if (localUrl.toLowerCase().endsWith("/favicon.ico")) {
					return new WebResourceResponse("image/png", null, null);
				} else if (localUrl.toLowerCase().endsWith(".jpg") && origUrl.toLowerCase().startsWith("http")) {
					Image cnciImage = Image.getInstance();
					String path = cnciImage.getImagePath(origUrl);
					if (path == null) {
						Image.download(origUrl);
						path = cnciImage.getImagePath(origUrl);
					}
					if (path != null) {
						return new WebResourceResponse("image/jpeg", "UTF-8", new FileInputStream(path));
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// URLs without a path fall through to the WebView's normal loading.
			if (request.getUrl().getPath() != null) {
				return loadResource(request.getUrl().toString(), request.getUrl().getPath());
			}
			return null;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only a page finished during loading counts as the body becoming ready.
			if (loadingData) {
				articleBodyReady();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is handed to the host; with no listener the WebView loads the link
			// itself.
			return articleListener != null && articleListener.onUrlClicked(url);
		}
	}
}
