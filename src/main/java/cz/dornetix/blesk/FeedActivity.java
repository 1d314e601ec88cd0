/*
 * Shows one feed's posts in a list, with optional flag and commentator filters, paging and
 * pull-to-refresh. onCreate resolves the feed from the intent and calls reloadData, which starts a
 * DataLoadTask on a thread pool. The task's result returns through onFeedReady into
 * RecyclerAdapter.setPosts, which either rebuilds the list or appends a page. The loadTask field
 * allows one pending task at a time: reloadData cancels it, onLoadMoreData waits for it to be
 * null, and onFeedReady clears it. The feed object's page counter is shared by all of these and
 * decides which page the next task asks for.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.blesk.fragment.SelectionFragment;
import cz.dornetix.blesk.holder.FeedPostViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.blesk.ui.ItemSelector;
import cz.dornetix.blesk.ui.LoadMoreAdapter;
import cz.dornetix.blesk.util.VideoDataTask;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.webview.VideoWebChromeClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedActivity extends BaseActivity implements ItemSelector.SelectionListener {

	private static final String KEY_FEED = "fed";
	private static final String KEY_FEED_ID = "fid";
	private static final String KEY_FEED_NAME = "fnm";
	private static final String KEY_FEED_MAGAZINE = "fmg";
	private RecyclerView recyclerView;
	/**
	 * Created once in onCreate and kept for the activity's life; setPosts and initAdapterData
	 * rebuild its rows.
	 */
	private RecyclerAdapter recyclerAdapter;
	private Feed feed;
	private ItemSelector selectorFlag;
	private ItemSelector selectorCommentator;
	private CircleProgressBar progressBar;
	private View emptyView;
	private View emptyFilterView;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Every post shown so far, across pages; setPosts checks new pages against it to drop
	 * duplicate ids.
	 */
	private ArrayList<Feed.Post> posts = new ArrayList<>();
	/**
	 * Null when no load is running; the paging and reload paths use it to keep a single task in
	 * flight.
	 */
	private DataLoadTask loadTask;
	private VideoWebChromeClient videoWebChromeClient;
	private Feed.Flag flag;
	private Feed.Commentator commentator;
	/**
	 * Set only after a successful reload, so connection changes stop forcing reloads once data has
	 * arrived.
	 */
	private boolean updated = false;

	@Override
	public void onBackPressed() {
		// The video client gets the back press first, and the activity handles it only when the
		// client returns false.
		if (!videoWebChromeClient.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConnectionChange(boolean isOnline) {
		super.onConnectionChange(isOnline);

		if (!updated) {
			reloadData();
		}
	}

	@Override
	public void onApplyInsets(int statusBarHeight, int navigationBarHeight) {
		super.onApplyInsets(statusBarHeight, navigationBarHeight);

		// 32 dp in pixels from the system density; at density 2.0 this is 64 px of extra bottom
		// padding below the navigation bar inset.
		int space = (int) (32 * Resources.getSystem().getDisplayMetrics().density);
		AppBarLayout appbarLayout = findViewById(R.id.appbar_layout);
		((ViewGroup.MarginLayoutParams) appbarLayout.getLayoutParams()).topMargin = statusBarHeight;
		View cornersLayout = findViewById(R.id.appbar_corners);
		((ViewGroup.MarginLayoutParams) cornersLayout.getLayoutParams()).topMargin = statusBarHeight;

		int recyclerTopPadding = getResources().getDimensionPixelSize(R.dimen.margin_6);
		recyclerView.setPadding(0, recyclerTopPadding, 0, navigationBarHeight + space);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feed);

		recyclerView = findViewById(R.id.recycler_view);
		setupLayout(findViewById(R.id.activity_feed));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		videoWebChromeClient = VideoWebChromeClient.create(findViewById(R.id.content_panel), (ViewGroup) findViewById(R.id.video_panel), this);

		selectorFlag = findViewById(R.id.selector_flag);
		selectorCommentator = findViewById(R.id.selector_commentator);
		progressBar = findViewById(R.id.progressbar);
		emptyView = findViewById(R.id.empty);
		emptyFilterView = findViewById(R.id.empty_filter);
		emptyView.setVisibility(View.GONE);
		swipeRefreshLayout = findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.primary);
		// Pull-to-refresh stays off until a load finishes, so a swipe cannot start a second reload
		// during the first.
		swipeRefreshLayout.setEnabled(false);
		swipeRefreshLayout.setOnRefreshListener(this::reloadData);

		recyclerAdapter = new RecyclerAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(recyclerAdapter);

		selectorFlag.initialize(getString(R.string.feed_flag), this);
		selectorCommentator.initialize(getString(R.string.feed_commentator), this);

		emptyFilterView.setVisibility(View.GONE);

		Intent i = getIntent();
		// A full Feed extra is used first; otherwise one is built from the id, magazine and name
		// extras, with magazine defaulting to 1 and ids of 0 or less rejected.
		feed = i.getParcelableExtra(KEY_FEED);
		if (feed == null) {
			int feedId = i.getIntExtra(KEY_FEED_ID, 0);
			int magazineId = i.getIntExtra(KEY_FEED_MAGAZINE, 1);
			String feedName = i.getStringExtra(KEY_FEED_NAME);
			if (feedId > 0) {
				feed = Feed.from(feedId, magazineId, feedName);
			}
		}

		if (savedInstanceState != null) {
			// A feed in the saved state, when present, replaces the one from the intent.
			Feed restoredFeed = savedInstanceState.getParcelable(KEY_FEED);
			if (restoredFeed != null) {
				feed = restoredFeed;
			}
		}

		if (feed != null) {
			recyclerView.setVisibility(View.GONE);
			setTitle(feed.getTitle());
			// A selector that already has a selection keeps its state; otherwise it is enabled
			// only if the feed has entries to choose from.
			if (!selectorCommentator.isSelected()) {
				selectorCommentator.setEnabled(feed.getCommentators().size() > 0);
			}
			if (!selectorFlag.isSelected()) {
				selectorFlag.setEnabled(feed.getFlags().size() > 0);
			}
			reloadData();
		}
		else {
			// Without a usable feed there is nothing to load, so the screen closes.
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Analytics.setScreenName("OnlineFeed", this);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	@Override
	public void onSelectionClicked(ItemSelector itemSelector) {
		// Two independent checks rather than an else chain; each selector reaches only its own
		// handler.
		if (itemSelector.equals(selectorFlag)) {
			onFlagClicked();
		}
		if (itemSelector.equals(selectorCommentator)) {
			onCommentatorClicked();
		}
	}

	@Override
	public void onSelectionCleared(ItemSelector itemSelector) {
		if (itemSelector.equals(selectorFlag)) {
			flag = null;
		}
		if (itemSelector.equals(selectorCommentator)) {
			commentator = null;
		}

		// The list is hidden and the spinner shown until the unfiltered reload returns; scrolling
		// to the top keeps the old offset from carrying over to the new list.
		recyclerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyFilterView.setVisibility(View.GONE);

		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager != null) {
			layoutManager.scrollToPosition(0);
		}
		reloadData();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Static and holding only a weak reference, so a pending load does not keep a closed activity
	 * alive. Filter and feed are captured at creation, so a task reports results for the filter
	 * that was active when it started.
	 */
	public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {

		private final WeakReference<FeedActivity> activityRef;
		private final ArrayList<Feed.Post> posts = new ArrayList<>();
		private final Feed feed;
		private final boolean reload;
		private final Feed.Flag flag;
		private final Feed.Commentator commentator;

		public DataLoadTask(Feed feed, Feed.Flag flag, Feed.Commentator commentator, FeedActivity owner, boolean reload) {
			activityRef = new WeakReference<>(owner);
			this.feed = feed;
			this.flag = flag;
			this.commentator = commentator;
			this.reload = reload;
		}

		@Override
		public Integer doInBackground(Void... voids) {
			// Returns RESULT_CANCELED if the activity is already gone, so no network or database work is done
			// for a dead screen.
			if (cz.dornetix.tools.Tools.isActivityRunning(activityRef.get())) {
				int result = DataManager.RESULT_OK;
				if (reload) {
					// A reload first refreshes the feed data, and a page is fetched only when that
					// refresh returns RESULT_OK.
					result = App.getDataManager().updateFeedData(feed);
				}
				if (result == DataManager.RESULT_OK) {
					DataManager manager = App.getDataManager();
					// Fills this task's own posts list for the feed's current page, which
					// reloadData sets to 1 and setPosts advances after each page that adds posts.
					result = manager.getPostsForFeed(feed, feed.getPage(), posts, flag, commentator);
				}
				return result;
			}
			return DataManager.RESULT_CANCELED;
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);

			FeedActivity activity = activityRef.get();
			// The result is dropped if the activity is no longer running.
			if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
				activity.onFeedReady(posts, reload, result);
			}
		}
	}

	/**
	 * Rows are Item wrappers: FEED_POST rows hold a post, and a trailing LOAD_MORE row, built by
	 * the base class, triggers onLoadMoreData.
	 */
	public class RecyclerAdapter extends LoadMoreAdapter implements FeedPostViewHolder.FeedPostListener {

		private ArrayList<Item> items = new ArrayList<>();

		private RecyclerAdapter() {
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		/**
		 * Rebuilds every row from the activity's posts. The page is set to 2 because page 1 has
		 * just been loaded, and the load-more footer is added only when more than one post came
		 * back.
		 */
		public void initAdapterData() {
			ArrayList<Item> arrayList = new ArrayList<>();
			ArrayList<Feed.Post> posts = FeedActivity.this.posts;
			for (Feed.Post post : posts) {
				arrayList.add(new Item(Item.FEED_POST, post));
			}
			feed.setPage(2);

			loadMoreEnabled = posts.size() > 1;
			loadingMore = false;
			if (arrayList.size() > 0 && loadMoreEnabled) {
				arrayList.add(new Item(Item.LOAD_MORE));
			}
			items = arrayList;
			notifyDataSetChanged();

			swipeRefreshLayout.setEnabled(items.size() > 0);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			Item feedItem = items.get(position);
			if (type == Item.FEED_POST) {
				((FeedPostViewHolder) holder).setPost((Feed.Post) feedItem.object, feed);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == Item.FEED_POST) {
				return FeedPostViewHolder.create(inflater, parent)
						.setWebChromeClient(videoWebChromeClient)
						.setListener(this);

			}
			else {
				return super.onCreateViewHolder(parent, viewType);
			}
		}

		@Override
		public void onLoadMoreData() {
			super.onLoadMoreData();
			// No page request starts while any task is pending; onFeedReady clears loadTask so a
			// later scroll can retry.
			if (loadTask == null) {
				loadTask = new DataLoadTask(FeedActivity.this.feed, flag, commentator, FeedActivity.this, false);
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void onPhotoClicked(PhotoGallery gallery, int index, Feed.Post post) {
			PhotoGalleryActivity.openGallery(gallery, index, FeedActivity.this);
		}

		/**
		 * For a path such as /clanek/sekce/123456/nazev, the search starts after "/clanek/", skips
		 * the section segment, and takes "123456" up to the next slash as the id.
		 */
		@Override
		public void onUrlClicked(String url, Feed.Post post) {
			// article links carry the numeric article id in the path segment after the section
			if (url.contains("blesk.cz/clanek/")) {
				int p = url.indexOf("/", url.indexOf("/clanek/") + 8) + 1;
				int e = url.indexOf("/", p);
				if (e > 0) {
					try {
						// Integer.decode throws on non-numeric text; that exception and an id of 0
						// or less both fall through to the generic handling below.
						int id = Integer.decode(url.substring(p, e));
						if (id > 0) {
							int type = 1;
							// Links on the isport host open as article type 2, and all other
							// matching links as type 1.
							if (url.contains("isport.blesk.cz")) {
								type = 2;
							}
							Article article = new Article(id, type);
							ArticleActivity.openArticle(article, FeedActivity.this);
							return;
						}
					}
					catch (Exception e2) {
						// ignored
					}
				}
			}
			// Non-article links, and article links that fail to parse, go to the app's deep-link
			// handler first and open in a custom tab only if it declines.
			if (!Tools.handleDeepLink(url, FeedActivity.this)) {
				Tools.openUrlInChromeCustomTab(url, FeedActivity.this);
			}
		}

		@Override
		public void onVideoClicked(Video video, Feed.Post post) {
			// A premium video needs an active subscription; otherwise the purchase screen opens
			// instead of playback.
			if (video.isPremium() && !CNCData.isSubscriptionActive(FeedActivity.this)) {
				PurchaseActivity.show(FeedActivity.this);
			}
			else if (video.hasVideoFiles()) {
				VideoPlayerActivity.openVideo(video, FeedActivity.this);
			}
			else {
				// Videos that have no files yet are fetched in the background by VideoDataTask.
				new VideoDataTask(video, FeedActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			// Attach, detach and recycle events go only to post holders; the footer needs none of
			// them.
			if (holder instanceof FeedPostViewHolder) {
				((FeedPostViewHolder) holder).onAttached();
			}
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
			if (holder instanceof FeedPostViewHolder) {
				((FeedPostViewHolder) holder).onDetached();
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);
			if (holder instanceof FeedPostViewHolder) {
				((FeedPostViewHolder) holder).onRecycled();
			}
		}

		@Override
		public void onPostLoaded(Feed.Post post, FeedPostViewHolder holder) {

		}

		/**
		 * With reload false, incoming posts whose id is already listed are skipped, and the rest
		 * are appended to the posts list and inserted as rows.
		 */
		private void setPosts(ArrayList<Feed.Post> posts, boolean reload) {
			if (!reload) {
				ArrayList<Feed.Post> currentPosts = FeedActivity.this.posts;
				ArrayList<Item> newItems = new ArrayList<>();
				for (Feed.Post newPost : posts) {
					boolean exists = false;
					int a = currentPosts.size();
					while (--a >= 0) {
						if (currentPosts.get(a).id == newPost.id) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						currentPosts.add(newPost);
						newItems.add(new Item(Item.FEED_POST, newPost));
					}
				}

				// new items go before the loading-more item, or at the start if there is none
				int positionStart = items.size();
				while (--positionStart >= 0) {
					if (items.get(positionStart).type == Item.LOAD_MORE) {
						break;
					}
				}
				if (positionStart < 0) {
					positionStart = 0;
				}
				items.addAll(positionStart, newItems);
				notifyItemRangeInserted(positionStart, newItems.size());

				// A page that adds no new posts is taken as the end of the feed, and the footer,
				// which now sits right after the inserted run, is removed.
				loadMoreEnabled = newItems.size() > 0;
				loadingMore = false;
				if (!loadMoreEnabled) {
					items.remove(positionStart + newItems.size());
					notifyItemRemoved(positionStart + newItems.size());
				}

				if (loadMoreEnabled) {
					// The page number advances only after a page that added posts, so the next
					// load-more requests the following page.
					feed.setPage(feed.getPage() + 1);
				}
				FeedActivity.this.posts = currentPosts;
			}
			else {
				// A reload replaces the posts and rebuilds all rows; an empty result under the
				// current filter shows the empty-filter view.
				FeedActivity.this.posts = posts;
				loadMoreEnabled = posts.size() > 0;
				initAdapterData();
				if (items.isEmpty()) {
					emptyFilterView.setVisibility(View.VISIBLE);
				}
				else {
					emptyFilterView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void onCommentatorClicked() {
		if (feed != null) {
			// The callback receives an index into the feed's commentator list. The flag already
			// chosen is kept, so both filters can apply together.
			SelectionFragment fragment = SelectionFragment.createCommentatorSelection(getString(R.string.select_commentator), feed.getCommentators(), which -> {
				Feed.Commentator commentator = feed.getCommentators().get(which);
				selectorCommentator.setSelectedItem(commentator.getName());
				onFilterChanged(flag, commentator);
			});
			fragment.show(getSupportFragmentManager(), "fr_slct");
		}
	}

	private void onFeedReady(ArrayList<Feed.Post> posts, boolean reload, int result) {
		// Cleared before anything else so load-more can start a new task once this result is
		// shown.
		loadTask = null;

		// The feed's title and filter lists may have changed during the refresh, so the header and
		// selector states are set again.
		if (feed != null) {
			setTitle(feed.getTitle());
			if (!selectorCommentator.isSelected()) {
				selectorCommentator.setEnabled(feed.getCommentators().size() > 0);
			}
			if (!selectorFlag.isSelected()) {
				selectorFlag.setEnabled(feed.getFlags().size() > 0);
			}
		}

		if (result == DataManager.RESULT_OK) {
			if (reload) {
				updated = true;
			}

			progressBar.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);

			recyclerAdapter.setPosts(posts, reload);
		}
		else {
			progressBar.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);
			// On failure the empty view is shown, but the list's visibility is left as it was, so
			// rows from an earlier load stay visible.
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void onFilterChanged(Feed.Flag flag, Feed.Commentator commentator) {
		this.flag = flag;
		this.commentator = commentator;

		recyclerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyFilterView.setVisibility(View.GONE);

		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if (layoutManager != null) {
			layoutManager.scrollToPosition(0);
		}
		reloadData();
	}

	private void onFlagClicked() {
		if (feed != null) {
			SelectionFragment fragment = SelectionFragment.createFlagSelection(getString(R.string.select_flag), feed.getFlags(), which -> {
				Feed.Flag flag = feed.getFlags().get(which);
				selectorFlag.setSelectedItem(flag.getName());
				onFilterChanged(flag, commentator);
			});
			fragment.show(getSupportFragmentManager(), "fr_slct");
		}
	}

	private void reloadData() {
		// A pending task, including a load-more for the previous filter, is cancelled, so only the
		// reload's result is shown.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// Any reload starts again from page 1, whatever page paging had reached.
		feed.setPage(1);
		loadTask = new DataLoadTask(feed, flag, commentator, this, true);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setTitle(String title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}

	/**
	 * Both entry points are blocked when Tools.isClickAllowed refuses the click. This one passes
	 * the whole feed as a parcelable extra.
	 */
	public static void show(Feed feed, Activity parent) {
		if (Tools.isClickAllowed(parent)) {
			Intent intent = new Intent(parent, FeedActivity.class);
			intent.putExtra(KEY_FEED, feed);
			parent.startActivity(intent);
		}
	}

	/**
	 * Passes only id, title and magazine id; onCreate builds the Feed from these extras when no
	 * full feed was sent.
	 */
	public static void show(Feed.Info feedInfo, Activity parent) {
		if (Tools.isClickAllowed(parent)) {
			Intent intent = new Intent(parent, FeedActivity.class);
			intent.putExtra(KEY_FEED_ID, feedInfo.id);
			intent.putExtra(KEY_FEED_NAME, feedInfo.title);
			intent.putExtra(KEY_FEED_MAGAZINE, feedInfo.magazineId);
			parent.startActivity(intent);
		}
	}
}
