/*
 * Shows print issues in a RecyclerView, two per row, under a filter row that switches between
 * every issue fetched from DataManager and only those saved on the device. Background AsyncTasks
 * load the list, load more pages, load saved issues, and download or delete an issue. Each task
 * holds the activity through a WeakReference and checks that it is still running before touching
 * it. Results are written into the shared allIssues and savedIssues lists, and the adapter's
 * initAdapterData then recomputes the rows. Both lists and the filter flag are kept in the saved
 * instance bundle and restored in onCreate.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.blesk.holder.IssueFilterViewHolder;
import cz.dornetix.blesk.holder.IssueViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Issue;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.blesk.ui.LoadMoreAdapter;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IssueListActivity extends BaseActivity {
	/**
	 * Bundle keys for the full list, the saved list and the filter flag, written in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_ISSUES = "fris";
    private static final String KEY_SAVED = "frsv";
	private static final String KEY_FILTER = "frfl";
    /**
     * Page size for LoadMoreTask. A page returning exactly this many issues keeps the load-more
     * row, and a shorter page ends paging.
     */
    private static final int ISSUES_PER_PAGE = 14;

    /**
     * Row view types from getItemViewType. TYPE_LOAD_MORE is not handled here and is passed on to
     * LoadMoreAdapter's onCreateViewHolder.
     */
    private static final int TYPE_FILTER = 50;
    private static final int TYPE_ISSUE = 51;
    private static final int TYPE_WARNING = 52;
    private static final int TYPE_LOAD_MORE = 1001;
	
	private RecyclerAdapter recyclerAdapter;
	/**
	 * allIssues grows page by page, savedIssues comes from getDownloadedIssues, and
	 * filterSavedOnly picks which of the two the adapter shows.
	 */
	private ArrayList<Issue> allIssues = new ArrayList<Issue>();
    private ArrayList<Issue> savedIssues = new ArrayList<Issue>();
    private boolean filterSavedOnly = false;

    private RecyclerView recyclerView;
	private CircleProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;

    /**
     * Kept so onDestroy can cancel them; each task clears its own field in onPostExecute.
     */
    private DataLoadTask dataLoadTask = null;
    private LoadMoreTask loadMoreTask = null;

    /**
     * Message with an action button that opens a web page and a close button; used by the warning
     * row and by the purchase button.
     */
    private void displayTerminationDialog() {
        Tools.showMessage(null, getString(R.string.print_terminated_warning), getString(R.string.print_terminated_ikiosek),
                v -> cz.dornetix.tools.Tools.openUrl("https://www.ikiosek.cz/vydani/1041-blesk", this),
                getString(R.string.close), null, this);
    }

	/**
	 * Called on first creation and by swipe-to-refresh; the new task replaces the stored
	 * reference.
	 */
	private void reloadData() {
        dataLoadTask = new DataLoadTask(this);
        dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Starts the activity only when Tools.isClickAllowed returns true for the caller.
	 */
	public static void show(Activity activity) {
	    if (Tools.isClickAllowed(activity))
		    activity.startActivity(new Intent(activity, IssueListActivity.class));
	}
	
	/**
	 * Rereads the downloaded issues in the background; the task rebuilds the rows only while the
	 * saved filter is on.
	 */
	private void updateSavedIssues() {
        new LoadSavedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onApplyInsets(int top, int bottom) {
		super.onApplyInsets(top, bottom);
		// The bottom inset becomes list padding so the last row can scroll clear of it.
		recyclerView.setPadding(0, 0, 0, bottom);
	}

	public void logoPressed(View view) {
		// Example: with row 40 first visible, the list jumps to row 3 and then smooth-scrolls only
		// three rows to the top.
		LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		// jump close to the top first so the smooth scroll stays short
		if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 3) {
			recyclerView.scrollToPosition(3);
		}
		recyclerView.smoothScrollToPosition(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 7001 with RESULT_OK rebuilds the rows from the lists already held, without
		// fetching.
		if (requestCode == 7001) {
            if (resultCode == RESULT_OK) {
                recyclerAdapter.initAdapterData();
            }
		}
		// A login's result rebuilds the list only if the user is now logged in.
		if (requestCode == LoginActivity.REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
                if (CNCData.isLoggedIn())
                    recyclerAdapter.initAdapterData();
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_list);
        recyclerView = findViewById(R.id.recycler_view);
        setupLayout(findViewById(R.id.activity_issue_list));

		Toolbar toolbar =  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		progressBar = findViewById(R.id.progressbar);
        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // Starts disabled; initAdapterData enables it only while all issues are shown, so the
        // saved view cannot be pulled to refresh.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(this::reloadData);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerAdapter = new RecyclerAdapter();
		// Each restored issue is swapped for the instance DataManager still reports as
		// downloading, if any, so a running download keeps updating the object the row shows.
		if (savedInstanceState != null) {
            ArrayList<Issue> arrayList = savedInstanceState.getParcelableArrayList(KEY_ISSUES);
            ArrayList<Issue> downloadingIssues = new ArrayList<Issue>();
            if (arrayList != null) {
	        	for (Issue issue : arrayList) {
		        	Issue downloadingIssue  = App.getDataManager().getDownloadingIssue(issue.getId());
		        	if (downloadingIssue != null)
			        	downloadingIssues.add(downloadingIssue);
		        	else
			        	downloadingIssues.add(issue);
		        	allIssues = downloadingIssues;
	        	}
	        }

            ArrayList<Issue> savedIssuesList = savedInstanceState.getParcelableArrayList(KEY_SAVED);
            if (savedIssuesList != null)
                this.savedIssues = savedIssuesList;

            filterSavedOnly = savedInstanceState.getBoolean(KEY_FILTER, false);
		}
		
		// Nothing restored means both lists are fetched, and the progress bar stays until
		// DataLoadTask finishes. Otherwise the restored lists are shown at once and no fetch
		// happens.
		if (allIssues == null || allIssues.size() <= 0) {
			reloadData();
            updateSavedIssues();
		} else {
            progressBar.setVisibility(View.GONE);
            recyclerAdapter.setIssues(allIssues);
			progressBar.setVisibility(View.GONE);
		}
		// Attached after setIssues so rowsCount is already computed for restored data.
		recyclerView.setAdapter(recyclerAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Requests cancellation of running tasks; their onPostExecute also skips all work once the
        // activity is no longer running.
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
            dataLoadTask = null;
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the current activity and sends the screen hits on every resume, not only on
		// creation.
		App.setCurrectActivity(IssueListActivity.class.getName());
        Analytics.setScreenName("Issue List", this);
        Gemius.sendScreenHit("Print", this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // All three values are needed together, since initAdapterData chooses the list by
        // filterSavedOnly.
        outState.putBoolean(KEY_FILTER, filterSavedOnly);
	    outState.putParcelableArrayList(KEY_ISSUES, allIssues);
		outState.putParcelableArrayList(KEY_SAVED, savedIssues);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

    /**
     * Fetches the first page of issues and puts the result in its own list. Any issue whose id is
     * already in allIssues is replaced by that existing object, so a download in progress keeps
     * its state after a refresh.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<IssueListActivity> activityRef;
        private final ArrayList<Issue> list = new ArrayList<>();

        public DataLoadTask(IssueListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Integer doInBackground(Void... params) {
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                ArrayList<Issue> issues = new ArrayList<>();
                // The result code is returned even when some issues were read, so onPostExecute
                // can show an error and still use a partial list.
                final int result = App.getDataManager().getIssueList(true, issues, activity);
                // reuse already known instances so their download state is kept
                for (Issue localIssue : issues) {
                    // Searches allIssues from the end. Example: fetched id A matches the object
                    // already shown, and that object goes into list instead of the new one.
                    for (int i = activity.allIssues.size(); --i >= 0; ) {
                        Issue foundIssue = activity.allIssues.get(i);
                        if (localIssue.getId().equals(foundIssue.getId())) {
                            localIssue = foundIssue;
                            break;
                        }
                    }
                    list.add(localIssue);
                }
                return result;
            }
            // RESULT_CANCELED is returned when the activity is no longer running. The list then stays empty.
            return DataManager.RESULT_CANCELED;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            // Nothing is applied if the activity finished or was collected while loading.
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                activity.dataLoadTask = null;
                // A failed load that read no list keeps the issues shown, and the error is shown.
                if (result == DataManager.RESULT_OK || !list.isEmpty()) {
                    activity.recyclerAdapter.setIssues(list);
                }
                if (result != DataManager.RESULT_OK) {
                    Tools.showMessage(DataManager.getErrorMessage(result, activity), activity);
                }
                // Both indicators are cleared whatever the result, covering the initial load
                // (progress bar) and a swipe refresh (spinner).
                activity.swipeRefreshLayout.setRefreshing(false);
                activity.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes an issue's stored data off the main thread, then makes the in-memory lists match
     * before rebuilding the rows.
     */
    public static class IssueDeleteTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<IssueListActivity> activityRef;
        private final Issue issue;

        public IssueDeleteTask(IssueListActivity activity, Issue issue) {
            this.issue = issue;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... params) {
            App.getDataManager().deleteIssue(issue);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // In the saved view the issue object came from savedIssues and is removed
                // directly, while its copy in allIssues, found by id, is marked not downloaded. In
                // the all view the saved copy is found by id and removed.
                if (activity.filterSavedOnly) {
                    activity.savedIssues.remove(issue);
                    for (int i = activity.allIssues.size(); --i >= 0; ) {
                        Issue foundIssue = activity.allIssues.get(i);
                        if (foundIssue.getId().equals(issue.getId())) {
                            foundIssue.setDownloaded(false);
                            break;
                        }
                    }
                } else {
                    for (int i = activity.savedIssues.size(); --i >= 0; ) {
                        if (activity.savedIssues.get(i).getId().equals(issue.getId())) {
                            activity.savedIssues.remove(i);
                            break;
                        }
                    }
                }
                activity.recyclerAdapter.initAdapterData();
            }
        }
    }

    /**
     * Downloads one issue. DataManager and the issue object are both flagged as downloading first,
     * so a recreated activity can find it through getDownloadingIssue and the row shows zero
     * progress at once.
     */
    public static class IssueDownloadTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<IssueListActivity> activityRef;
        private final Issue issue;

        public IssueDownloadTask(IssueListActivity activity, Issue issue) {
            this.issue = issue;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                App.getDataManager().setIssueDownloading(issue, true);
                issue.setDownloading(true);
                issue.setProgress(0, false);
                activity.recyclerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public Integer doInBackground(Void... params) {
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // Returns RESULT_CANCELED without downloading if the activity is gone, which
                // onPostExecute treats as a failure.
                final int result = App.getDataManager().downloadIssue(issue, activity);
                if (result == DataManager.RESULT_OK) {
                    try {
                        // After a successful download there is an 800 ms pause before
                        // onPostExecute clears the downloading state.
                        Thread.sleep(800);
                    } catch (Exception ignored) {
                    }
                }
                return result;
            }
            return DataManager.RESULT_CANCELED;
        }

        @Override
        public void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // The flags are cleared even when the activity is gone, so DataManager stops listing
            // the issue as downloading. On any non-OK result, including cancellation, the issue's
            // data is deleted on a plain thread, because onPostExecute runs on the main thread.
            App.getDataManager().setIssueDownloading(issue, false);
            issue.setDownloading(false);
            if (result != DataManager.RESULT_OK) {
                new Thread() {
                    @Override
                    public void run() {
                        App.getDataManager().deleteIssue(issue);
                    }
                }.start();
            }

            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // Refreshes savedIssues so a finished download appears in the saved filter. An
                // error is shown, prefixed with the issue id, only when getErrorMessage returns
                // text.
                activity.updateSavedIssues();
                activity.recyclerAdapter.initAdapterData();
                String errorMsg = DataManager.getErrorMessage(result, activity);
                if (errorMsg != null)
                    Tools.showMessage(activity.getString(R.string.error), issue.getId() + ": " + errorMsg, activity);
            }
        }
    }

    /**
     * Fetches the next page starting at the offset given at creation. Example: with 14 issues
     * loaded, the offset is 14 and up to 14 more are requested.
     */
    public static class LoadMoreTask extends AsyncTask<Void, Void, Integer> {
        private final WeakReference<IssueListActivity> activityRef;
        private final ArrayList<Issue> list = new ArrayList<>();
        private final int offset;

        public LoadMoreTask(IssueListActivity activity, int length) {
            this.offset = length;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Integer doInBackground(Void... params) {
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity))
                return App.getDataManager().getMoreIssueList(offset, ISSUES_PER_PAGE, list, activity);
            return DataManager.RESULT_CANCELED;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // The list is appended whatever the result. An empty list from a failed load gives
                // 0 != 14 in addIssues, which turns the load-more row off.
                activity.loadMoreTask = null;
                activity.recyclerAdapter.addIssues(list);
            }
        }
    }

    /**
     * Returns an empty list when the activity is gone. The result replaces savedIssues, and the
     * rows are rebuilt only in the saved view, because the all view does not read this list.
     */
    public static class LoadSavedTask extends AsyncTask<Void, Void, ArrayList<Issue>> {
        private final WeakReference<IssueListActivity> activityRef;

        public LoadSavedTask(IssueListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public ArrayList<Issue> doInBackground(Void... params) {
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity))
                return App.getDataManager().getDownloadedIssues(activity);
            return new ArrayList<>();
        }

        @Override
        public void onPostExecute(ArrayList<Issue> result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                activity.savedIssues = result;
                if (activity.filterSavedOnly) {
                    activity.recyclerAdapter.initAdapterData();
                }
            }
        }
    }

    /**
     * Row 0 is the filter, then come issue rows with two issues each, then an optional load-more
     * row. issues points at whichever activity list is shown, not at a copy.
     */
    public class RecyclerAdapter extends LoadMoreAdapter implements IssueFilterViewHolder.IssueFilterListener,
            IssueViewHolder.IssueListener {
		/**
		 * Recomputed by initAdapterData and read by getItemCount and getItemViewType; they must
		 * change only together with issues.
		 */
		private int rowsCount = 0;
        private int issueRowsCount = 0;

        private ArrayList<Issue> issues;

        private RecyclerAdapter() {
        }

        /**
         * Called by LoadMoreTask. Paging stays on only if a full page arrived and the saved filter
         * is off.
         */
        private void addIssues(ArrayList<Issue> issuesToAdd) {
            allIssues.addAll(issuesToAdd);
            loadingMore = false;
            loadMoreEnabled = !filterSavedOnly && issuesToAdd.size() == ISSUES_PER_PAGE;
            initAdapterData();
        }

        /**
         * Example: 5 issues give 5/2 = 2 rows, and 4 < 5 makes it 3, so rowsCount is 4, or 5 with
         * the load-more row. An empty list leaves only the filter row, and rowsCount <= 1 shows
         * emptyView.
         */
        private void initAdapterData() {
            issues = filterSavedOnly ? savedIssues : allIssues;
            if (issues.size() > 0) {
                // two issues per row
                issueRowsCount = (issues.size() / 2);
                if (issueRowsCount * 2 < issues.size())
                    issueRowsCount++;
                rowsCount = 1 + issueRowsCount;
                if (loadMoreEnabled && !filterSavedOnly)
                    rowsCount++;
            } else {
                issueRowsCount = 0;
                rowsCount = 1;
            }
            swipeRefreshLayout.setEnabled(!filterSavedOnly);
            emptyView.setVisibility(rowsCount <= 1 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }
			
		/**
		 * Unlike addIssues, this uses >=, so a first load of 20 issues also keeps paging on.
		 */
		private void setIssues(ArrayList<Issue> issues) {
            allIssues = issues;
            loadMoreEnabled = !filterSavedOnly && allIssues.size() >= ISSUES_PER_PAGE;
            initAdapterData();
		}

		@Override
		public int getItemCount() {
			return rowsCount;
		}

		@Override
		public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_FILTER;
			// Every position after the issue rows is the load-more row.
			if (position >= 1 + issueRowsCount)
				return TYPE_LOAD_MORE;
			return TYPE_ISSUE;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			if (type == TYPE_ISSUE) {
				// Example: position 3 gives index 4, so issues 4 and 5. With 5 issues, 4 < 4 fails
				// and the second slot stays null, so an odd count leaves half of the last row
				// empty.
				int index = 2 * (position - 1);
				Issue issue1 = null;
				Issue issue2 = null;
				if (index >= 0 && index <= issues.size() - 1)
					issue1 = issues.get(index);
				if (1 + index >= 1 && index < issues.size() - 1)
					issue2 = issues.get(1 + index);
				((IssueViewHolder)holder).setIssues(issue1, issue2);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		    if (viewType == TYPE_WARNING) {
                TextView textView = (TextView) inflater.inflate(R.layout.cell_issue_warning, parent, false);
                final String text = getString(R.string.print_warning);
                SpannableString spanString = new SpannableString(text);
                // One past the last space, so the span covers the last word; with no space atIndex
                // is 0 and the text is left plain.
                final int atIndex = 1 + text.lastIndexOf(" ");
                if (atIndex > 0) {
                    spanString.setSpan(new UnderlineSpan(), atIndex, text.length(), 0);
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(IssueListActivity.this, R.color.primary)), atIndex, text.length(), 0);
                }
                textView.setText(spanString);
                textView.setOnClickListener(view -> displayTerminationDialog());
                return SimpleViewHolder.with(textView);
		    } else if (viewType == TYPE_FILTER) {
                // The holder receives the current filter state so a recreated header shows the
                // right toggle.
                IssueFilterViewHolder holder = IssueFilterViewHolder.create(inflater, parent).setListener(this);
                holder.setFilterEnabled(filterSavedOnly);
                return holder;
            } else if (viewType == TYPE_ISSUE) {
				return IssueViewHolder.create(inflater, parent).setListener(this);
		    }
			return super.onCreateViewHolder(parent, viewType);
		}

        @Override
        public void onDeletePressed(Issue issue) {
            // Only downloaded issues are deleted; other presses do nothing.
            if (issue.isDownloaded()) {
                new IssueDeleteTask(IssueListActivity.this, issue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onDownloadPressed(Issue issue) {
            // Skipped while downloading or once downloaded, so repeated taps start no second task.
            // Offline, the DataManager message for code -3 is shown instead.
            if (!issue.isDownloading() && !issue.isDownloaded()) {
                if (cz.dornetix.tools.Tools.isConnected(IssueListActivity.this))
                    new IssueDownloadTask(IssueListActivity.this, issue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Tools.showMessage(DataManager.getErrorMessage(-3, IssueListActivity.this), IssueListActivity.this);
            }
        }

        @Override
        public void onIssueFilterStateChanged(boolean savedOnly) {
            // Turning the saved filter off allows the load-more row again. A later addIssues sets
            // it from the size of the page that arrives.
            filterSavedOnly = savedOnly;
            loadMoreEnabled = !filterSavedOnly;
            recyclerAdapter.initAdapterData();
        }

        @Override
        public void onLoadMoreData() {
            super.onLoadMoreData();
            // loadingMore is set for LoadMoreAdapter, and allIssues.size() is the offset, so the
            // page continues after the last issue held.
            loadingMore = true;
            loadMoreTask = new LoadMoreTask(IssueListActivity.this, allIssues.size());
            loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onOpenPressed(Issue issue) {
            // Opens the issue through IssueActivity with no state check here.
            IssueActivity.openIssue(issue, IssueListActivity.this);
        }

        @Override
        public void onPurchasePressed(Issue issue) {
            // The purchase button shows the same dialog as the warning row.
            displayTerminationDialog();
        }
    }
}
