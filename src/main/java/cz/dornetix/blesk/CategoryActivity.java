/*
 * Shows the articles of one category or tag in a scrolling list and keeps that list current.
 * DataLoadTask fetches the first page and replaces the list. MoreArticlesTask appends later pages
 * when the adapter asks for more. Both tasks work on a thread pool and hand their results to
 * RecyclerAdapter on the main thread. The category object holds the full article list and the page
 * index, which the adapter and both tasks share. A reload runs on resume or reconnect once
 * lastUpdateTime is older than the short update interval. While the list is empty, errors show in
 * a full-screen empty view. Otherwise they show as a snackbar.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;
import cz.dornetix.blesk.holder.ArticleViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.blesk.ui.LoadMoreAdapter;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CategoryActivity extends BaseActivity {

	/**
	 * The same key names the launch intent extra and the saved-state entry, but
	 * onSaveInstanceState stores only the time, so a recreated activity normally reads the
	 * category from its intent.
	 */
	private static final String KEY_CATEGORY = "ctg";
	private static final String KEY_TIME = "tim";

	private Category category;
	/**
	 * Wall-clock millis of the last first-page load that returned RESULT_OK; 0 means none yet,
	 * which keeps swipe-to-refresh disabled and makes requestReload always reload.
	 */
	public long lastUpdateTime = 0;

	/**
	 * True while the full-screen progress bar is shown; swipe-to-refresh gestures are ignored
	 * during that time.
	 */
	private boolean isLoading = false;
	private boolean isRefreshing = false;

	private RecyclerView recyclerView;
	private RecyclerAdapter recyclerAdapter;

	private CoordinatorLayout coordinator;

	private View emptyView;
	private CircleProgressBar progressBar;
	private Button retryButton;
	private TextView emptyTextView;
	private ImageView emptyImageView;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Both tasks are kept so onDestroy can cancel them; each task clears its own field when it
	 * delivers a result.
	 */
	private DataLoadTask dataLoadTask;
	private MoreArticlesTask moreArticlesTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored state wins; the intent extra is the fallback when no saved category exists.
		if (savedInstanceState != null) {
			category = savedInstanceState.getParcelable(KEY_CATEGORY);
			lastUpdateTime = savedInstanceState.getLong(KEY_TIME);
		}
		if (category == null) {
			category = getIntent().getParcelableExtra(KEY_CATEGORY);
		}

		if (category == null) {
			// Must have category to work
			finish();
			return;
		}

		setContentView(R.layout.activity_category);

		recyclerView = findViewById(R.id.recycler_view);

		coordinator = findViewById(R.id.coordinator);

		emptyView = findViewById(R.id.empty_view);
		emptyTextView = findViewById(R.id.text);
		emptyImageView = findViewById(R.id.image);
		retryButton = findViewById(R.id.button);
		progressBar = findViewById(R.id.progressbar);

		TextView categoryTextView = findViewById(R.id.title);
		String categoryName = category.getName();
		categoryName = Tools.capitalize(categoryName);
		categoryTextView.setText(categoryName);

		View rootView = findViewById(R.id.activity_category);
		setupLayout(rootView);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		recyclerAdapter = new RecyclerAdapter();

		retryButton.setOnClickListener(v -> onRetryPressed());

		emptyView.setVisibility(View.GONE);

		// A category color of 0 falls back to the app's primary color for the refresh spinner.
		int color = category.getColor();
		if (color == 0) {
			color = ContextCompat.getColor(this, R.color.primary);
		}

		swipeRefreshLayout = findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setColorSchemeColors(color);
		swipeRefreshLayout.setRefreshing(isRefreshing);
		// During a full-screen load a pull gesture only stops its own spinner, so a second
		// DataLoadTask is not started.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			if (!isLoading) {
				onReloadData();
			} else {
				setRefreshing(false);
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(recyclerAdapter);

		// Pull-to-refresh stays off until a first load has succeeded; initAdapterData later ties
		// it to whether the list has items.
		setRefreshEnabled(lastUpdateTime != 0);
	}

	@Override
	public void onApplyInsets(int statusBarHeight, int navigationBarHeight) {
		super.onApplyInsets(statusBarHeight, navigationBarHeight);

		// The coordinator starts below the status bar, and the list gets extra bottom padding
		// equal to the navigation bar height, so the last item can scroll clear of it.
		ViewGroup.MarginLayoutParams coordinatorParams = (ViewGroup.MarginLayoutParams) coordinator.getLayoutParams();
		coordinatorParams.topMargin = statusBarHeight;

		int padding = getResources().getDimensionPixelSize(R.dimen.margin_4);
		recyclerView.setPadding(0, padding, 0, navigationBarHeight + padding);
	}

	/**
	 * Reconnecting reloads only when the data is stale, through the same time check as onResume.
	 */
	@Override
	public void onConnectionChange(boolean isConnected) {
		if (isConnected) {
			requestReload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		applySoftkeysBackground();

		if (category.isTagCategory()) {
			Analytics.setScreenName("Tag: " + category.getName(), this);
			Gemius.sendScreenHit("Tag: " + category.getName(), this);
		} else {
			Analytics.setScreenName("Category: " + category.getName(), this);
			Gemius.sendScreenHit("Category: " + category.getName(), this);
		}


		// Runs on every resume, so returning from an article reloads only if the short interval
		// has passed.
		requestReload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling here stops pending work; each task also checks that the activity is running
		// before touching it.
		if (dataLoadTask != null) {
			dataLoadTask.cancel(true);
			dataLoadTask = null;
		}

		if (moreArticlesTask != null) {
			moreArticlesTask.cancel(true);
			moreArticlesTask = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(KEY_TIME, lastUpdateTime);
	}

	/**
	 * Compares elapsed time since the last success with two thresholds. With lastUpdateTime 0 the
	 * elapsed time is the current epoch millis, so it reloads and, if online, scrolls to the top.
	 * At 15 minutes it reloads without scrolling. At 5 minutes it does nothing.
	 */
	private void requestReload() {
		final long time = System.currentTimeMillis() - lastUpdateTime;
		if (time > Constants.UPDATE_DURATION_SHORT) {
			onReloadData();
		}

		// After a long pause scroll back to the top
		if (time > Constants.UPDATE_DURATION_LONG && Tools.isConnected(this)) {
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Keeps the isRefreshing flag and the spinner in step.
	 */
	private void setRefreshing(boolean refreshEnabled) {
		isRefreshing = refreshEnabled;
		swipeRefreshLayout.setRefreshing(refreshEnabled);
	}

	/**
	 * Opens this screen for the given category, passed as a parcelable extra, but only when
	 * Tools.isClickAllowed permits it.
	 */
	public static void show(Category category, Activity activity) {
		if (cz.dornetix.blesk.tools.Tools.isClickAllowed(activity)) {
			Intent intent = new Intent(activity, CategoryActivity.class);
			intent.putExtra(CategoryActivity.KEY_CATEGORY, category);
			activity.startActivity(intent);
		}
	}

	/**
	 * An empty list gets the full-screen progress bar. A filled list stays visible and shows the
	 * pull spinner instead.
	 */
	public void onReloadData() {
		if (recyclerAdapter.getItemCount() == 0) {
			setLoading(true);
		} else {
			setLoading(false);
			setRefreshing(true);
		}

		// A load still running is cancelled, so only this one fills the list.
		if (dataLoadTask != null) {
			dataLoadTask.cancel(true);
		}
		dataLoadTask = new DataLoadTask(this);
		dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onRetryPressed() {
		onReloadData();
	}

	@Override
	public void onBackPressed() {
		supportFinishAfterTransition();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Text, image and retry button are always hidden here; the empty view itself is shown only to
	 * hold the progress bar.
	 */
	public void setLoading(boolean visible) {
		isLoading = visible;
		emptyTextView.setVisibility(View.GONE);
		emptyImageView.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Called only when the list is still empty after a load. RESULT_OK just hides the empty view,
	 * and any other code fills it with an error message and image.
	 */
	public void setUpdateResult(int updateResult) {
		progressBar.setVisibility(View.GONE);

		if (updateResult != DataManager.RESULT_OK) {
			String text = cz.dornetix.tools.DataManager.getErrorMessage(updateResult, progressBar.getContext());
			boolean showRetry;
			// RESULT_NO_CONNECTION gets the no-internet image and no retry button, since reconnecting
			// triggers a reload through onConnectionChange. Every other nonzero code offers retry.
			if (updateResult == DataManager.RESULT_NO_CONNECTION) {
				setEmptyImageResource(R.drawable.ic_no_internet);
				showRetry = false;
			} else {
				setEmptyImageResource(R.drawable.ic_error);
				showRetry = true;
			}
			setMessage(text);
			retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * A result code with no message shows nothing, and no snackbar appears while the coordinator
	 * is null.
	 */
	private void showSnackbarResult(int updateResult) {
		String text = DataManager.getErrorMessage(updateResult, getApplicationContext());
		if (text == null) {
			return;
		}

		if (coordinator != null) {
			cz.dornetix.blesk.tools.Tools.showSnackBar(text, coordinator);
		}
	}

	/**
	 * An empty or null message hides the whole empty view. Otherwise the image is shown only if a
	 * drawable has been set through setEmptyImageResource.
	 */
	public void setMessage(String message) {

		emptyTextView.setText(message);
		if (TextUtils.isEmpty(message)) {
			emptyTextView.setVisibility(View.GONE);
			emptyImageView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			emptyImageView.setVisibility(emptyImageView.getDrawable() != null ? View.VISIBLE : View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		swipeRefreshLayout.setEnabled(refreshEnabled);
	}

	public void setEmptyImageResource(int resId) {
		emptyImageView.setImageResource(resId);
	}

	/**
	 * Loads the first page. The task is static and holds the activity through a WeakReference, so
	 * it does not keep a destroyed activity alive. The list is filled in the background and read
	 * in onPostExecute.
	 */
	public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {
		private final ArrayList<Article> articles = new ArrayList<>();

		private final WeakReference<CategoryActivity> activityRef;

		public DataLoadTask(CategoryActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public Integer doInBackground(Void... params) {
			CategoryActivity activity = activityRef.get();
			// RESULT_CANCELED marks a run whose activity was gone before the request.
			if (!Tools.isActivityRunning(activity)) {
				return DataManager.RESULT_CANCELED;
			}

			// Tags fetch page 1 explicitly; categories go through updateCategory with its flag set
			// to true.
			if (activity.category.isTagCategory()) {
				return App.getDataManager().getArticlesForTag(activity.category, articles, 1);
			} else {
				return App.getDataManager().updateCategory(activity.category, true, articles);
			}
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);

			CategoryActivity activity = activityRef.get();
			if (!Tools.isActivityRunning(activity)) {
				return;
			}

			// A non-empty result replaces the whole list and resets paging. An empty result leaves
			// the previous articles in place.
			activity.dataLoadTask = null;
			if (articles.size() > 0) {
				activity.recyclerAdapter.addArticles(articles, true);
			}
			// Only a fully successful load moves the staleness clock, so a failed load is retried
			// on the next resume.
			if (result == DataManager.RESULT_OK) {
				activity.lastUpdateTime = System.currentTimeMillis();
			}

			activity.setRefreshing(false);
			activity.setLoading(false);
			// The error is full-screen only when there is nothing to show; otherwise the existing
			// list stays and the error shows as a snackbar.
			if (activity.recyclerAdapter.getItemCount() == 0) {
				activity.setUpdateResult(result);
			} else {
				activity.showSnackbarResult(result);
			}

		}
	}

	/**
	 * Holds one ARTICLE item per article in category.getArticlesFull(), plus a single trailing
	 * LOAD_MORE item while the inherited loadMoreEnabled flag is set.
	 */
	public class RecyclerAdapter extends LoadMoreAdapter implements ArticleClickListener {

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
		 * Rebuilds every item from the category's full article list. The LOAD_MORE row is added
		 * only when there is at least one article.
		 */
		public void initAdapterData() {
			if (category == null) {
				return;
			}

			// Create items
			ArrayList<Item> items = new ArrayList<>();

			// Add articles
			ArrayList<Article> articles = category.getArticlesFull();
			for (int i = 0; i < articles.size(); i++) {
				Article article = articles.get(i);
				Item item = new Item(Item.ARTICLE, article);
				items.add(item);
			}
			if (items.size() > 0 && loadMoreEnabled) {
				items.add(new Item(Item.LOAD_MORE));
			}

			// Update local adapter
			this.items = items;
			notifyDataSetChanged();

			setRefreshEnabled(items.size() > 0);
		}

		/**
		 * With refresh, the list replaces the category's articles and sets the page index to 1.
		 * Without refresh, articles whose id is already present are dropped, and the rest are
		 * appended and inserted just before the LOAD_MORE row.
		 */
		public void addArticles(ArrayList<Article> articles, boolean refresh) {
			if (category == null) {
				return;
			}
			if (refresh) {
				// An empty refresh turns off load-more, so no LOAD_MORE row is built.
				loadMoreEnabled = articles.size() > 0;
				category.setArticlesFull(articles);
				category.setPageIndex(1);

				initAdapterData();
			} else {
				ArrayList<Article> categoryArticles = category.getArticlesFull();
				ArrayList<Item> newItems = new ArrayList<>();
				for (Article newArticle : articles) {
					boolean isContained = false;
					for (int i = categoryArticles.size() - 1; i >= 0; i--) {
						Article oldArticle = categoryArticles.get(i);
						if (oldArticle.getId() == newArticle.getId()) {
							isContained = true;
						}
					}
					if (!isContained) {
						categoryArticles.add(newArticle);
						Item item = new Item(Item.ARTICLE, newArticle);
						newItems.add(item);
					}
				}

				// Example: items [A, B, LOAD_MORE] with new articles [B, C] leaves only C.
				// LOAD_MORE is at index 2, so C is inserted there, giving [A, B, C, LOAD_MORE].
				int startPosition = 0;
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i).type == Item.LOAD_MORE) {
						startPosition = i;
						break;
					}
				}
				items.addAll(startPosition, newItems);
				notifyItemRangeInserted(startPosition, newItems.size());

				// A page that adds nothing new ends paging. With new articles [B] above, newItems
				// is empty and the LOAD_MORE row at index 2 + 0 is removed.
				loadMoreEnabled = newItems.size() > 0;
				loadingMore = false;

				// Remove "load more" progressbar
				if (!loadMoreEnabled) {
					items.remove(startPosition + newItems.size());
					notifyItemRemoved(startPosition + newItems.size());
				}

				// Increment paging counter
				if (articles.size() > 0) {
					// The page counter advances whenever the server returned articles, even if all
					// were duplicates, so the next request asks for the following page.
					category.setPageIndex(category.getPageIndex() + 1);
				}
			}
		}

		@Override
		public void onLoadMoreData() {
			super.onLoadMoreData();

			if (category != null) {
				// The task is given the current page index and requests the next one. After a
				// refresh the index is 1, so it asks for page 2, and a non-empty answer moves the
				// index to 2.
				moreArticlesTask = new MoreArticlesTask(CategoryActivity.this, category.getPageIndex());
				moreArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		/**
		 * Only article rows need data bound; the LOAD_MORE row is created and handled by
		 * LoadMoreAdapter.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final int type = getItemViewType(position);
			final Item item = items.get(position);

			switch (type) {
				case Item.ARTICLE:
					((ArticleViewHolder) holder).setArticle((Article) item.object);
					break;
			}
		}

		/**
		 * Article rows report clicks back to this adapter; every other view type is built by
		 * LoadMoreAdapter.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (viewType) {
				case Item.ARTICLE:
					return ArticleViewHolder.create(inflater, parent).setClickListener(this);
				default:
					return super.onCreateViewHolder(parent, viewType);
			}
		}

		/**
		 * Opens the article pager with the whole article list, starting at the clicked article. An
		 * article not found by indexOf opens nothing.
		 */
		@Override
		public void onArticleClicked(Article article, ImageView imageView) {
			ArrayList<Article> articles = category.getArticlesFull();
			int index = articles.indexOf(article);
			if (index >= 0) {
				ArticleActivity.openArticle(index, articles, CategoryActivity.this);
			}
		}
	}

	/**
	 * Loads one further page and feeds it to addArticles without refresh. It uses the same
	 * weak-reference pattern as DataLoadTask.
	 */
	public static class MoreArticlesTask extends AsyncTask<Void, Void, Integer> {
		private final ArrayList<Article> articles = new ArrayList<>();

		private final WeakReference<CategoryActivity> activityRef;
		/**
		 * Page index captured when the task was created; the request and the analytics event both
		 * use page + 1.
		 */
		private final int page;

		public MoreArticlesTask(CategoryActivity activity, int page) {
			activityRef = new WeakReference<>(activity);
			this.page = page;
		}

		@Override
		public Integer doInBackground(Void... params) {
			CategoryActivity activity = activityRef.get();
			if (!Tools.isActivityRunning(activity)) {
				return DataManager.RESULT_CANCELED;
			}

			if (activity.category.isTagCategory()) {
				return App.getDataManager().getArticlesForTag(activity.category, articles, this.page + 1);
			} else {
				return App.getDataManager().getMoreArticlesForCategory(activity.category, articles, this.page + 1);
			}
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);

			CategoryActivity activity = activityRef.get();
			if (!Tools.isActivityRunning(activity)) {
				return;
			}

			activity.moreArticlesTask = null;
			// An empty page is still passed on, so the adapter can remove the LOAD_MORE row and
			// stop paging.
			activity.recyclerAdapter.addArticles(articles, false);

			// The snackbar appears only when the page came back empty, which covers both errors
			// and reaching the end.
			if (articles.size() == 0) {
				activity.showSnackbarResult(result);
			}

			Category category = activity.category;
			if (category != null) {
				// Logs which page was requested, for which category, and whether it was the end,
				// with "end" true when no articles came back.
				Bundle bundle = new Bundle();
				bundle.putString("id", Integer.toString(category.getId()));
				bundle.putString("name", category.getName());
				bundle.putString("page", Integer.toString(page + 1));
				bundle.putString("end", Boolean.toString(articles.size() == 0));
				Analytics.logEvent("category_load_more", bundle);
			}
		}
	}
}
