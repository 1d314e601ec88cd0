/*
 * Adds swipe-to-remove to a RecyclerView. Only ArticleViewHolder rows can be swiped, and for them
 * the draw, selection and clear callbacks act on the holder's contentView instead of the whole
 * item view, so only that foreground view moves. Dragging is refused because onMove returns false.
 * A finished swipe passes the row's adapter position to the OnRemoveListener, if one was set
 * through setOnRemoveListener.
 */
package cz.dornetix.blesk.util;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.holder.ArticleViewHolder;

public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private RecyclerItemTouchHelper.OnRemoveListener listener;


    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ArticleViewHolder) {
            View foregroundView = ((ArticleViewHolder) viewHolder).contentView;
            // Resets the translation that the swipe applied to the foreground view, so a recycled
            // holder is not shown shifted.
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
        }
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ArticleViewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
        // Returning zero turns off swiping for every holder that is not an ArticleViewHolder.
        return 0;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof ArticleViewHolder) {
            View foregroundView = ((ArticleViewHolder) viewHolder).contentView;
            // Only the foreground view is translated by dX, so anything behind it in the item
            // stays in place and shows as it slides.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder instanceof ArticleViewHolder) {
            final View foregroundView = ((ArticleViewHolder) viewHolder).contentView;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null here when an action ends, so the cast is only tried for a
        // newly selected holder.
        if (viewHolder != null) {
            if (viewHolder instanceof ArticleViewHolder) {
                View foregroundView = ((ArticleViewHolder) viewHolder).contentView;
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (listener != null) {
            // The position is read when the swipe completes. If the holder is no longer bound,
            // this is RecyclerView.NO_POSITION, and the listener gets it unchanged.
            listener.onRemoveItem(viewHolder.getAdapterPosition());
        }
    }

    public void setOnRemoveListener(RecyclerItemTouchHelper.OnRemoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Receives the adapter position of a row that was swiped away.
     */
    public interface OnRemoveListener {
        void onRemoveItem(int position);
    }


}
