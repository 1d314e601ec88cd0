/*
 * Shows one category's articles in a RecyclerView, with two banner ads and one native ad placed
 * between them and a load-more row at the end. The category is looked up by id in the home page
 * from App.getDataManager(), either through setCategoryId or, in onCreateView, from the saved id.
 * onReloadData starts DataLoadTask, which updates the category in the background and hands the
 * result to the adapter's addArticles as new articles. onLoadMoreData, called by the
 * LoadMoreAdapter base, starts MoreArticlesTask for the next page, whose articles are merged
 * without duplicates. The ad views belong to the fragment rather than its view: they are detached
 * in onDestroyView, paused and resumed with the fragment, and destroyed in onDestroy.
 */
package cz.dornetix.blesk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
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
import cz.dornetix.blesk.Constants;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.ArticleViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.ui.LoadMoreAdapter;
import cz.dornetix.blesk.util.AdMobViewEventListener;
import cz.dornetix.blesk.util.AdMobViewTools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CategoryFragment extends RecyclerFragment {

	/**
	 * Order matters here: onCreateViewHolder maps view type AD_1 + i to adViews index i, and
	 * adViews is built in this array's order.
	 */
	private static final String[] AD_UNIT_IDS = {
			"/NETWORK_CODE/account/app/mobile_rectangle_2/category/ostatni",
			"/NETWORK_CODE/account/app/under_article/category/ostatni"
	};
	/**
	 * The first size also sets the placeholder shown before an ad loads.
	 */
	private static final AdSize[] AD_SIZES = {Constants.AD_SIZE_300x250, Constants.AD_SIZE_336x280};
	/**
	 * Null until the first onCreateView; the same instances are then reused when the view is
	 * recreated.
	 */
	@Nullable private ArrayList<AdMobView> adViews;
	@Nullable private NativeAdMobView nativeAdView;

	private static final String KEY_ID = "cid";
	private RecyclerAdapter recyclerAdapter;
	private DataLoadTask dataLoadTask;
	private MoreArticlesTask moreArticlesTask;
	private int categoryId;
	/**
	 * Resolved from categoryId and may stay null when the home page has no category with that id;
	 * the adapter then shows nothing and both tasks return RESULT_CANCELED.
	 */
	private Category category;

	public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {
		private final WeakReference<CategoryFragment> fragmentRef;
		/**
		 * Filled on the background thread and read in onPostExecute, so each task instance serves
		 * a single run.
		 */
		private final ArrayList<Article> articles = new ArrayList<>();

		public DataLoadTask(CategoryFragment instance) {
			fragmentRef = new WeakReference<>(instance);
		}

		@Override
		public Integer doInBackground(Void... v) {
			CategoryFragment fragment = fragmentRef.get();
			// The tasks hold the fragment weakly; a collected fragment or missing category yields
			// RESULT_CANCELED and no network call.
			if (fragment != null && fragment.category != null) {
				return App.getDataManager().updateCategory(fragment.category, true, articles);
			} else {
				return DataManager.RESULT_CANCELED;
			}
		}

		@Override
		public void onPostExecute(Integer r) {
			super.onPostExecute(r);
			CategoryFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Clearing the field marks that no load is in flight, so onDestroy has nothing
				// left to cancel.
				fragment.dataLoadTask = null;
				// An empty result keeps the current list, because addArticles with true would
				// replace the category's articles with nothing.
				if (articles.size() > 0) {
					fragment.recyclerAdapter.addArticles(articles, true);
				}
				// Only result code 0 records the update time.
				if (r == 0) {
					fragment.lastUpdateTime = System.currentTimeMillis();
				}
				fragment.setRefreshing(false);
				fragment.setLoading(false);
				if (fragment.recyclerAdapter.getItemCount() == 0) {
					// With an empty list, a success code is mapped to RESULT_ERROR_UNKNOWN so the
					// full-screen result shows an empty state rather than success; errors pass
					// through unchanged.
					fragment.setResult(r == DataManager.RESULT_OK ? DataManager.RESULT_ERROR_UNKNOWN : r);
				} else {
					// When rows are already on screen, the outcome goes to a snackbar instead of
					// replacing the list.
					fragment.showSnackbarResult(r);
				}
			}
		}
	}

	public static class MoreArticlesTask extends AsyncTask<Void, Void, Integer> {
		private final WeakReference<CategoryFragment> fragmentRef;
		private final ArrayList<Article> articles = new ArrayList<>();
		/**
		 * This is the page the category has reached, and the request asks for page + 1: after a
		 * fresh load the page index is 1, so page 2 is fetched.
		 */
		private final int page;

		public MoreArticlesTask(CategoryFragment instance, int page) {
			fragmentRef = new WeakReference<>(instance);
			this.page = page;
		}

		@Override
		public Integer doInBackground(Void... v) {
			CategoryFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.category != null) {
				return App.getDataManager().getMoreArticlesForCategory(fragment.category, articles, page + 1);
			} else {
				return DataManager.RESULT_CANCELED;
			}
		}

		@Override
		public void onPostExecute(Integer r) {
			super.onPostExecute(r);
			CategoryFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.moreArticlesTask = null;
				// This is called even with an empty list so that addArticles clears loadingMore
				// and drops the load-more row.
				fragment.recyclerAdapter.addArticles(articles, false);
				if (articles.size() == 0) {
					fragment.showSnackbarResult(r);
				}
				if (fragment.category != null) {
					Bundle bundle = new Bundle();
					bundle.putString("id", Integer.toString(fragment.category.getId()));
					bundle.putString("name", fragment.category.getName());
					bundle.putString("page", Integer.toString(page + 1));
					// The end flag is true when the page brought no articles.
					bundle.putString("end", Boolean.toString(articles.size() == 0));
					Analytics.logEvent("category_load_more", bundle);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Context context = inflater.getContext();

		int padding = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.margin_4);
		// The bottom padding adds the navigation bar height so the last row can scroll clear of
		// it.
		recyclerView.setPadding(0, padding, 0, App.getNavigationBarHeight() + padding);

		recyclerAdapter = new RecyclerAdapter(context);
		recyclerView.setAdapter(recyclerAdapter);

		// Pull-to-refresh stays off until initAdapterData finds at least one row.
		setRefreshEnabled(false);
		// category is already set when setCategoryId ran before the view existed; otherwise the id
		// comes from saved state, or keeps its field value (0 unless set) when there is none.
		if (category == null) {
			if (savedInstanceState != null) {
				categoryId = savedInstanceState.getInt(KEY_ID);
			}
			category = App.getDataManager().getHomePage().getCategoryWithId(categoryId);
		}
		if (category != null) {
			swipeRefreshLayout.setColorSchemeColors(category.getColorThemed(context));
			recyclerAdapter.addArticles(category.getArticlesFull(), true);
			// lastUpdateTime is kept only while the category still holds articles.
			if (lastUpdateTime != 0 && category.getArticlesFull().size() == 0) {
				lastUpdateTime = 0;
			}
		}

		Tools.nightModeWebViewFix(context);

		if (adViews == null) {
			adViews = new ArrayList<>();

			for (String adUnitId : AD_UNIT_IDS) {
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
			// The native ad uses the category's themed colour, or the app primary colour when no
			// category was resolved.
			@ColorInt int primaryColor = category != null ? category.getColorThemed(context) : ContextCompat.getColor(context, R.color.primary);
			nativeAdView = AdMobViewTools.createNativeAdMobView("/NETWORK_CODE/account/app/mobile_rectangle_repeater/category/ostatni", primaryColor, container, context);
		}

		// After recreation from saved state, the kept native ad is asked to load again.
		if (savedInstanceState != null && nativeAdView != null) {
			nativeAdView.reload();
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dataLoadTask != null) {
			dataLoadTask.cancel(true);
			dataLoadTask = null;
		}
		if (moreArticlesTask != null) {
			moreArticlesTask.cancel(true);
			moreArticlesTask = null;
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				// The ad views outlive the fragment's view, and a View can have only one parent,
				// so they must leave the old parent before a new RecyclerView can attach them.
				ViewGroup parent = (ViewGroup)adView.getParent();
				if (parent != null) {
					parent.removeView(adView);
				}
			}
		}
		if (nativeAdView != null) {
			ViewGroup parent = (ViewGroup)nativeAdView.getParent();
			if (parent != null) {
				parent.removeView(nativeAdView);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onPause();
			}
		}
	}

	@Override
	public void onReloadData(boolean refresh) {
		super.onReloadData(refresh);
		FragmentActivity activity = getActivity();
		// Only a refresh while connected jumps to the top, without animation.
		if (activity != null && refresh) {
			if (Tools.isConnected(activity)) {
				scrollToTop(false);
			}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ID, categoryId);
	}

	public void refresh() {
		recyclerAdapter.initAdapterData();
	}

	public boolean scrollToTop(boolean smoothTop) {
		if (smoothTop) {
			LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
			if (layoutManager != null) {
				// The smooth scroll starts only when the list is not at the top. From far down,
				// for example with position 40 last visible, it first jumps to position 8 so the
				// animation covers only a few rows. It returns true only when a smooth scroll was
				// started.
				if (layoutManager.findFirstVisibleItemPosition() > 0) {
					if (layoutManager.findLastVisibleItemPosition() > 8) {
						recyclerView.scrollToPosition(8);
					}
					recyclerView.smoothScrollToPosition(0);
					return true;
				}
			}
		} else {
			recyclerView.scrollToPosition(0);
		}
		return false;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
		// The category is looked up again only when the id changes; the view fields are checked
		// for null because this can run before onCreateView.
		if (category == null || category.getId() != categoryId) {
			category = App.getDataManager().getHomePage().getCategoryWithId(categoryId);
			if (category != null) {
				if (swipeRefreshLayout != null) {
					swipeRefreshLayout.setColorSchemeColors(category.getColor());
				}
				if (recyclerAdapter != null) {
					recyclerAdapter.addArticles(category.getArticlesFull(), true);
				}
				if (lastUpdateTime != 0 && category.getArticlesFull().size() == 0) {
					lastUpdateTime = 0;
				}
			}
		}
	}

	@Override
	public void onReloadData() {
		super.onReloadData();
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// An empty list shows the full-screen loading state. Otherwise the list stays visible
			// with the pull-to-refresh spinner, which is shown only when connected.
			if (recyclerAdapter.getItemCount() == 0) {
				setLoading(true);
			} else {
				setLoading(false);
				if (Tools.isConnected(activity)) {
					setRefreshing(true);
				}
			}
			dataLoadTask = new DataLoadTask(this);
			dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			if (nativeAdView != null) {
				nativeAdView.reload();
			}
		}
	}

	// View types: 1 = article, 100-102 = banner ads, 103 = native ad, 1001 = load-more row
	public class RecyclerAdapter extends LoadMoreAdapter implements ArticleClickListener {

		/**
		 * A flat list of rows: articles, ad markers and at most one trailing LOAD_MORE row.
		 * initAdapterData replaces it as a whole, and addArticles splices new rows into it.
		 */
		private ArrayList<Item> items = new ArrayList<>();
		private final Context context;

		public RecyclerAdapter(Context context) {
			this.context = context;
		}

		/**
		 * With newArticles true, the category's list is replaced, the page index is reset to 1 and
		 * the rows are rebuilt; load more stays on only if the list is not empty. Otherwise any
		 * article whose id is already in the category is dropped. For example, a page of 20 with 3
		 * already shown inserts 17 rows just before the load-more row.
		 */
		public synchronized void addArticles(ArrayList<Article> articles, boolean newArticles) {
			if (category != null) {
				if (newArticles) {
					loadMoreEnabled = articles.size() > 0;
					category.setArticlesFull(articles);
					category.setPageIndex(1);
					initAdapterData();
					return;
				}

				ArrayList<Article> categoryArticles = category.getArticlesFull();
				ArrayList<Item> uniqueArticles = new ArrayList<>();
				for (Article article : articles) {
					boolean found = false;
					// Accepted articles are added to categoryArticles at once, so this scan also
					// catches duplicates within the same page; each merge costs page size ×
					// category size comparisons.
					for (int i = categoryArticles.size(); --i >= 0; ) {
						Article articleFull = categoryArticles.get(i);
						if (articleFull.getId() == article.getId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						categoryArticles.add(article);
						uniqueArticles.add(new Item(Item.ARTICLE, article));
					}
				}
				// With no load-more row, the insertion point is the end of the list.
				int position = items.size();
				boolean hasLoadMore = false;
				for (int i = items.size(); --i >= 0; ) {
					Item item = items.get(i);
					if (item.type == Item.LOAD_MORE) {
						hasLoadMore = true;
						position = i;
						break;
					}
				}
				items.addAll(position, uniqueArticles);
				notifyItemRangeInserted(position, uniqueArticles.size());
				// A page with no new articles ends paging, and the load-more row, which now sits
				// right after the inserted rows, is removed.
				loadMoreEnabled = uniqueArticles.size() > 0;
				loadingMore = false;
				if (!loadMoreEnabled && hasLoadMore) {
					items.remove(position + uniqueArticles.size());
					notifyItemRemoved(position + uniqueArticles.size());
				}
				// The page counter advances whenever the server returned anything, even when every
				// article was a duplicate.
				if (articles.size() > 0) {
					category.setPageIndex(category.getPageIndex() + 1);
				}
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		public void initAdapterData() {
			if (category != null) {
				// Ads follow the articles at indexes 5, 11 and 17. For example, 12 articles give
				// six articles, AD_1, six articles, AD_2, then the load-more row.
				boolean adsEnabled = CNCData.adsEnabled(context);
				ArrayList<Item> newItems = new ArrayList<>();

				ArrayList<Article> articles = category.getArticlesFull();
				for (int i = 0; i < articles.size(); i += 1) {
					Article article = articles.get(i);
					newItems.add(new Item(Item.ARTICLE, article));

					if (adsEnabled) {
						if (i == 5) {
							newItems.add(new Item(Item.AD_1));
						} else if (i == 11) {
							newItems.add(new Item(Item.AD_2));
						} else if (i == 17) {
							AdMobViewTools.setCategoryColor(nativeAdView, category.getColorThemed(context));
							newItems.add(new Item(Item.AD_NATIVE));
						}
					}
				}

				// While an offline download runs, paging is turned off until a later addArticles
				// sets loadMoreEnabled again.
				if (App.getDataManager().isDownloadingOffline()) {
					loadMoreEnabled = false;
				}
				// The load-more row is added only behind at least one other row.
				if (newItems.size() > 0 && loadMoreEnabled) {
					newItems.add(new Item(Item.LOAD_MORE));
				}

				items = newItems;
				notifyDataSetChanged();
				setRefreshEnabled(newItems.size() > 0);
			}
		}

		@Override
		public void onArticleClicked(Article article, ImageView imageView) {
			FragmentActivity activity = getActivity();
			if (activity != null && category != null) {
				ArrayList<Article> articles = category.getArticlesFull();
				// indexOf relies on Article.equals. The position indexes the category's full list,
				// which has no ad rows, so it can differ from the adapter position.
				int position = articles.indexOf(article);
				if (position >= 0) {
					ArticleActivity.openArticle(position, articles, activity);
				}
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			Item item = items.get(position);
			if (type == Item.ARTICLE) {
				((ArticleViewHolder)holder).setArticle((Article)item.object);
			} else if (type >= Item.AD_1 && type <= Item.AD_3) {
				// Banner holders wrap the shared AdMobView, and each bind asks it to reload.
				AdMobView adView = (AdMobView)((SimpleViewHolder)holder).getView();
				adView.requestReload();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == Item.ARTICLE) {
				return ArticleViewHolder.create(inflater, parent).setClickListener(this);
			} else if (viewType == Item.AD_NATIVE && nativeAdView != null) {
				return SimpleViewHolder.with(nativeAdView);
			} else if (viewType >= Item.AD_1 && viewType <= Item.AD_3 && adViews != null) {
				// AD_1 maps to adViews index 0 and AD_2 to index 1.
				AdMobView adView = adViews.get(viewType - Item.AD_1);
				return SimpleViewHolder.with(adView);
			}
			// Other types, including the load-more row, are left to the base adapter.
			return super.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onLoadMoreData() {
			super.onLoadMoreData();
			if (category != null) {
				// Passes the current page index, and MoreArticlesTask requests the page after it.
				moreArticlesTask = new MoreArticlesTask(CategoryFragment.this, category.getPageIndex());
				moreArticlesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}
	}
}
