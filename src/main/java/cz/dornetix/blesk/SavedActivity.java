/*
 * Lists the articles the user has saved, loads them off the main thread, and lets the user remove
 * them by swiping left, with an undo option. Each onResume starts a DataLoadTask, which fills its
 * own list through the data manager in the background. If the activity is still running, the task
 * hands that list to RecyclerAdapter, which then owns it; swipe removal and undo edit that same
 * list. Removal and undo also update the data manager and log an analytics event. A long press on
 * the toolbar title opens a dialog that opens any article by its numeric id.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.blesk.holder.ArticleViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.blesk.util.RecyclerItemTouchHelper;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SavedActivity extends BaseActivity {

    /**
     * The load currently in flight. onDestroy cancels it if still set, and the task clears it
     * itself once it starts on the main thread.
     */
    private DataLoadTask dataLoadTask;
    private RecyclerView recyclerView;
    private RecyclerAdapter recyclerAdapter;
    private CircleProgressBar progressBar;
    private View emptyView;

    /**
     * Detects a press of about 1.2 seconds on the view it is attached to and then opens the
     * article-id dialog. It consumes every touch event, so the view receives no ordinary clicks.
     */
    public class LongClickListener implements View.OnTouchListener {

        /**
         * Set false on each press and true on release or cancel, so a delayed check that runs
         * after the finger lifted does nothing.
         */
        public boolean cancelled = true;

        public long touchStartTime;

        public Handler handler = new Handler();

        private LongClickListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelled = false;
                touchStartTime = System.currentTimeMillis();
                handler.postDelayed(() -> {
                    // The elapsed-time check rejects callbacks left over from an earlier press.
                    // Press at 0, release at 300, press again at 500: the first callback runs at
                    // 1200 and sees only 700 ms since the newest press, so it is skipped. The
                    // second runs at 1700, sees 1200 ms and opens the dialog if the finger is
                    // still down.
                    if (!cancelled && (System.currentTimeMillis() - touchStartTime >= 1150)) {
                        inputArticleId();
                    }
                }, 1200);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                cancelled = true;
            }
            return true;
        }

    }

    /**
     * Builds a dialog with a numeric field and opens the typed id as an article. Empty or
     * whitespace-only input does nothing and leaves the dialog open.
     */
    private void inputArticleId() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.edittext_promocode, null, false);
        final EditText editText = dialogLayout.findViewById(R.id.dialog_promocode);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.requestFocus();
        editText.setHint(R.string.article_id);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.input_article_id);
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.send, (dialogInterface, id) -> {
            String value = editText.getText().toString().trim();
            if (!TextUtils.isEmpty(value)) {
                dialogInterface.dismiss();
                    try {
                    // The id is decimal, so a leading zero is ignored. Text it cannot parse, or a
                    // number beyond the int range, throws and is silently ignored.
                    int articleId = Integer.parseInt(value);
                    // A minimal article built from the id alone and stamped with the current time
                    // is what the article screen receives.
                    Article article = new Article(articleId, 1);
                    article.setLastEditTime(System.currentTimeMillis());
                    ArticleActivity.openArticle(article, this);
                } catch (Exception ignored) {
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, id) -> dialogInterface.dismiss());
        final Dialog dialog = builder.create();
        // Touching outside does not close the dialog, so only the two buttons end it. The soft
        // keyboard is requested visible so typing can start at once.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Logs a save or a remove analytics event for the article, tagged with the list screen.
     */
    private void logArticleSaveRemove(Article article, boolean saved) {
        Bundle params = Analytics.bundleArticle(article);
        params.putString("screen", "list");
        Analytics.logEvent(saved ? "article_save" : "article_remove", params);
    }

    /**
     * Starts this screen from the caller unless Tools.isClickAllowed refuses the click.
     */
    public static void show(Activity caller) {
        if (Tools.isClickAllowed(caller)) {
            caller.startActivity(new Intent(caller, SavedActivity.class));
        }
    }

    @Override
    public void onApplyInsets(int statusHeight, int softkeysHeight) {
        super.onApplyInsets(statusHeight, softkeysHeight);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_4);
        // The bottom padding adds the soft-key height to the margin so the last row can scroll
        // clear of the navigation keys. For example, a margin of 8 and keys of 48 give 56 at the
        // bottom and 8 at the top.
        recyclerView.setPadding(0, padding, 0, softkeysHeight + padding);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        recyclerView = findViewById(R.id.recycler_view);

        setupLayout(findViewById(R.id.activity_saved));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        progressBar = findViewById(R.id.progressbar);
        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // The adapter starts with no list and reports zero items until DataLoadTask delivers one.
        recyclerAdapter = new RecyclerAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);

        // Only left swipes are enabled, with no drag directions; a completed swipe reaches the
        // adapter's onRemoveItem.
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT);
        itemTouchHelper.setOnRemoveListener(recyclerAdapter);
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);

        findViewById(R.id.title).setOnTouchListener(new LongClickListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a load still in progress when the screen goes away; the task's running-activity
        // checks keep it from touching views afterwards.
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
            dataLoadTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName("Saved", this);
        Gemius.sendScreenHit("Saved", this);
        // A fresh load on every resume picks up articles saved or removed on other screens while
        // this one was in the background.
        dataLoadTask = new DataLoadTask(this);
        dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Shows the shared article list as one deletable article row per entry. It serves as both the
     * row click listener and the swipe removal listener.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ArticleClickListener, RecyclerItemTouchHelper.OnRemoveListener {

        /**
         * Null until the first load. After that it is the very list the load task filled, edited
         * in place by removal and undo.
         */
        private ArrayList<Article> articles;

        private RecyclerAdapter() {
        }

        @Override
        public int getItemCount() {
            return articles != null ? articles.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return Item.ARTICLE;
        }

        @Override
        public void onArticleClicked(Article article, ImageView imageView) {
            // Looks the clicked article up by equality. An article no longer in the list yields -1
            // and nothing opens; otherwise the article screen receives the whole list and the
            // index.
            int index = articles.indexOf(article);
            if (index >= 0) {
                ArticleActivity.openArticle(index, articles, SavedActivity.this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == Item.ARTICLE) {
                ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;
                articleViewHolder.setArticle(articles.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == Item.ARTICLE) {
                return ArticleViewHolder.deletable(inflater, parent).setClickListener(this);
            } else {
                return SimpleViewHolder.empty(parent);
            }
        }

        @Override
        public void onRemoveItem(final int position) {
            // The article is kept before removal so the undo action can put the same object back
            // at the same position.
            final Article article = articles.get(position);
            articles.remove(position);
            // The last removal refreshes the whole list and reveals the empty view instead of
            // animating a single row out.
            if (articles.size() > 0) {
                notifyItemRemoved(position);
            } else {
                notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }
            // The stored copy is removed right away, not when the snackbar closes. Undo therefore
            // saves it again rather than cancelling the removal.
            App.getDataManager().removeSavedArticle(article, SavedActivity.this);
            logArticleSaveRemove(article, false);

            Snackbar.make(recyclerView, R.string.article_removed, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(ContextCompat.getColor(SavedActivity.this, R.color.red))
                    .setAction(R.string.undo, v -> {
                        // Reinserting at the old position, scrolling to it and hiding the empty
                        // view reverse what the swipe did on screen. The save and the event mirror
                        // the removal.
                        articles.add(position, article);
                        notifyItemInserted(position);
                        recyclerView.scrollToPosition(position);
                        emptyView.setVisibility(View.GONE);
                        App.getDataManager().saveArticle(article, SavedActivity.this);
                        logArticleSaveRemove(article, true);
                    }).show();
        }

        /**
         * Replaces the list and refreshes all rows. The list must not be null, and an empty one
         * shows the empty view in place of the rows.
         */
        public void setArticles(ArrayList<Article> articles) {
            this.articles = articles;
            notifyDataSetChanged();
            emptyView.setVisibility(articles.size() > 0 ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Loads the saved articles on a pool thread, showing the progress bar in place of the list
     * until it finishes. It holds the activity weakly so a destroyed screen is not kept alive, and
     * each callback first checks that the activity is still running.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Filled by the data manager in the background and then handed to the adapter, so each
         * task needs its own list.
         */
        private final ArrayList<Article> articles = new ArrayList<>();

        private final WeakReference<SavedActivity> activityRef;

        public DataLoadTask(SavedActivity savedActivity) {
            activityRef = new WeakReference<>(savedActivity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SavedActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                activity.dataLoadTask = null;
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.emptyView.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        public Integer doInBackground(Void... params) {
            SavedActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                // The data manager fills the list and returns a result code; onPostExecute shows
                // whatever the list holds regardless of that code.
                return App.getDataManager().getSavedArticles(articles);
            }
            // Used when the activity was gone before the background step began; the list stays
            // empty.
            return DataManager.RESULT_CANCELED;
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            SavedActivity activity = activityRef.get();
            if (cz.dornetix.tools.Tools.isActivityRunning(activity)) {
                activity.dataLoadTask = null;
                // setArticles also decides whether the empty view shows; the progress bar is then
                // hidden and the list shown.
                activity.recyclerAdapter.setArticles(articles);
                activity.progressBar.setVisibility(View.GONE);
                activity.recyclerView.setVisibility(View.VISIBLE);
            }
        }

    }

}
