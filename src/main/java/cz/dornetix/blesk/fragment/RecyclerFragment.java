/*
 * A base fragment that shows a RecyclerView inside a pull-to-refresh layout, with an overlay for a
 * progress bar, an error image and message, and a retry button. Reloads all go through
 * onReloadData, which runs on resume when the data is stale, on a swipe and on retry. Callers then
 * report progress through setLoading and setRefreshing, and the outcome through setResult.
 * lastUpdateTime and messageShown are saved to the bundle so they survive recreation. The view
 * fields are assigned in onCreateView, so every view setter needs it to have run first.
 */
package cz.dornetix.blesk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.Constants;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.CircleProgressBar;
import cz.dornetix.tools.DataManager;

public class RecyclerFragment extends Fragment implements Constants {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;

    private View emptyView;
    private Button retryButton;
    private CircleProgressBar progressBar;
    private TextView emptyTextView;
    private ImageView emptyImageView;

    /**
     * Bundle keys for lastUpdateTime and messageShown.
     */
    private final String KEY_TIME = "tim";
    private final String KEY_MESSAGE = "msg";
    /**
     * Time of last update
     */
    public long lastUpdateTime = 0;

    /**
     * While true, a swipe starts no new load and only stops the spinner.
     */
    private boolean isLoading = false;
    /**
     * Remembered so that a re-created swipe layout starts with the same spinner state.
     */
    private boolean isRefreshing = false;
    private boolean showRetryButton = false;
    /**
     * Set once a snackbar for a result has been shown, so it is not repeated. It is cleared by a
     * swipe and by a successful result, and kept across recreation.
     */
    private boolean messageShown = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_recycler, container, false);

        emptyView = layout.findViewById(R.id.empty_view);
        emptyTextView = layout.findViewById(R.id.text);
        emptyImageView = layout.findViewById(R.id.image);
        retryButton = layout.findViewById(R.id.button);
        progressBar = layout.findViewById(R.id.progressbar);

        // A retry reloads without asking for the result to be saved to the database.
        retryButton.setOnClickListener(v -> onRetryPressed());
        emptyView.setVisibility(View.GONE);

        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        swipeRefreshLayout.setRefreshing(isRefreshing);
        // Clearing messageShown before a user-started reload lets its result show a snackbar
        // again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (!isLoading) {
                messageShown = false;
                onReloadData(false);
            } else {
                setRefreshing(false);
            }
        });

        recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The bottom padding of the navigation bar's height keeps the last rows from sitting under
        // that bar.
        recyclerView.setPadding(0, 0, 0, App.getNavigationBarHeight());

        // Only plain fields are restored here; the overlay is rebuilt by later setLoading or
        // setResult calls.
        if (savedInstanceState != null) {
            lastUpdateTime = savedInstanceState.getLong(KEY_TIME);
            messageShown = savedInstanceState.getBoolean(KEY_MESSAGE);
        }

        return layout;
    }

    /**
     * The base version drops the flag and calls the no-argument hook, which does nothing here, so
     * the actual loading lives wherever these are overridden.
     */
    public void onReloadData(boolean saveToDatabase) {
        onReloadData();
    }

    public void onReloadData() {
    }

    @Override
    public void onResume() {
        super.onResume();

        long now = System.currentTimeMillis();
        // Reloads only when data is at least 10 minutes old, and asks for it to be saved to the
        // database only past 30 minutes. With lastUpdateTime at 0 the difference is huge, so the
        // first resume always loads and saves.
        if (now - lastUpdateTime >= Constants.UPDATE_DURATION_SHORT) {
            onReloadData(now - lastUpdateTime >= Constants.UPDATE_DURATION_LONG);
        }
    }

    public void onRetryPressed() {
        onReloadData(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_TIME, lastUpdateTime);
        outState.putBoolean(KEY_MESSAGE, messageShown);
    }

    public void setEmptyImageResource(int resId) {
        emptyImageView.setImageResource(resId);
    }

    /**
     * Text, image and button are hidden in both cases, so loading shows the overlay with only the
     * progress bar. Ending a load hides the whole overlay, which means any message must be set
     * after this call.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;

        emptyTextView.setVisibility(View.GONE);
        emptyImageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty message hides the whole overlay. Otherwise the image shows only if a
     * drawable was set beforehand, and the retry button is left as it is.
     */
    public void setMessage(String message) {
        emptyTextView.setText(message);
        if (!TextUtils.isEmpty(message)) {
            emptyTextView.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(emptyImageView.getDrawable() != null ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * The progress bar is hidden first whatever the result. For example, RESULT_NO_CONNECTION
     * gives the no-internet image and no retry button. Any other non-OK code gives the error image
     * with retry. RESULT_OK hides the overlay and clears messageShown.
     */
    public void setResult(int result) {
        progressBar.setVisibility(View.GONE);

        if (result != DataManager.RESULT_OK) {
            String message = DataManager.getErrorMessage(result, progressBar.getContext());
            int imageRes;

            // RESULT_NO_CONNECTION means there is no internet connection, retrying makes no sense
            if (result == DataManager.RESULT_NO_CONNECTION) {
                imageRes = R.drawable.ic_no_internet;
                showRetryButton = false;
            } else {
                imageRes = R.drawable.ic_error;
                showRetryButton = true;
            }

            setEmptyImageResource(imageRes);
            setMessage(message);
            // This must follow setMessage, because setMessage never touches the button.
            retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            messageShown = false;
        }
    }

    /**
     * Only the field changes, not the button. The next failed setResult overwrites it.
     */
    public void setShowRetryButton(boolean show) {
        this.showRetryButton = show;
    }

    /**
     * Tools reports whether a snackbar was shown; once it says true, later calls do nothing until
     * messageShown is reset.
     */
    public void showSnackbarResult(int result) {
        if (!messageShown)
            messageShown = Tools.showSnackBarResult(result, this);
    }
}
