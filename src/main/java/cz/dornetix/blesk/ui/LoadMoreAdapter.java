/*
 * A RecyclerView adapter base that holds no items of its own and adds infinite-scroll support:
 * once the last item scrolls into view it calls onLoadMoreData. loadMoreEnabled turns the trigger
 * on, and loadingMore blocks it while a load is running. onLoadMoreData sets loadingMore and
 * nothing in this class clears it, so whoever finishes the load must reset it before the next
 * trigger can fire.
 */
package cz.dornetix.blesk.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Item;

public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public boolean loadMoreEnabled = false;
    public boolean loadingMore = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener is added only if a LinearLayoutManager is already set when the adapter
        // attaches; that manager is captured once here and used for every scroll event.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int totalItemCount = layoutManager.getItemCount();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (loadMoreEnabled && !loadingMore) {
                        // Fires when the last visible position reaches the final index, e.g.
                        // position 19 of 20 items; with no items, findLastVisibleItemPosition
                        // gives -1, and -1 >= -1 also triggers.
                        if (lastItemPosition >= totalItemCount - 1) {
                            onLoadMoreData();
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // view type of the load-more cell
        if (viewType == Item.LOAD_MORE) {
            View view = layoutInflater.inflate(R.layout.cell_load_more, parent, false);
            return SimpleViewHolder.with(view);
        }
        return SimpleViewHolder.empty(parent);
    }

    public void onLoadMoreData() {
        loadingMore = true;
    }
}
