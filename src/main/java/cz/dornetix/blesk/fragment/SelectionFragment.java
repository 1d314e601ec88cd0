/*
 * A bottom-sheet dialog that lists text items, each with an optional icon, reports the tapped
 * position to a listener and then closes. The factories turn commentators (name and image URL) or
 * flags (name only) into parallel string lists and set them straight onto a new instance. Title,
 * items and icons go into the saved-state bundle and are read back in onCreateView. The listener
 * is not saved, so after recreation a tap only dismisses. The inner adapter reads the outer fields
 * whenever it binds or handles a click.
 */
package cz.dornetix.blesk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.tools.Image;

import java.util.ArrayList;

public class SelectionFragment extends BottomSheetDialogFragment {

    public static final String TAG = "fr_slct";
    private static final String KEY_TITLE = "fttl";
    private static final String KEY_ITEMS = "fditms";
    private static final String KEY_ICONS = "fdicns";
    /**
     * Starts empty so getItemCount works even if no factory filled it.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Matched to items by index; it may be null or shorter than items.
     */
    private ArrayList<String> icons;
    private String title;
    private OnItemSelectionListener listener;

    /**
     * Both lists are filled in one loop, so the nth name lines up with the nth image URL.
     */
    public static SelectionFragment createCommentatorSelection(String title,
                                                               ArrayList<Feed.Commentator> items,
                                                               OnItemSelectionListener listener) {
        ArrayList<String> newItems = new ArrayList<>();
        ArrayList<String> icons = new ArrayList<>();
        for (Feed.Commentator commentator : items) {
            newItems.add(commentator.getName());
            icons.add(commentator.getImageUrl());
        }
        return createItemSelection(title, newItems, icons, listener);
    }

    public static SelectionFragment createFlagSelection(String title,
                                                        ArrayList<Feed.Flag> items,
                                                        OnItemSelectionListener listener) {
        ArrayList<String> newItems = new ArrayList<>();
        for (Feed.Flag flag : items) {
            newItems.add(flag.getName());
        }
        // Null icons make every row text-only.
        return createItemSelection(title, newItems, null, listener);
    }

    /**
     * Data goes onto fields rather than fragment arguments; onSaveInstanceState is what carries it
     * across recreation.
     */
    public static SelectionFragment createItemSelection(String title,
                                                        ArrayList<String> items,
                                                        ArrayList<String> icons,
                                                        OnItemSelectionListener listener) {
        SelectionFragment fragment = new SelectionFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.icons = icons;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetSelectionDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_selection, container, false);

        if (savedInstanceState != null) {
            // The default keeps the current title if the key is absent.
            title = savedInstanceState.getString(KEY_TITLE, title);
            icons = savedInstanceState.getStringArrayList(KEY_ICONS);
            ArrayList<String> items = savedInstanceState.getStringArrayList(KEY_ITEMS);
            // items is never left null, so the adapter's size call stays valid.
            this.items = items != null ? items : new ArrayList<String>();
        }

        TextView textView = layout.findViewById(R.id.title);
        textView.setText(title);
        // An empty title hides the header line.
        if (TextUtils.isEmpty(title)) {
            textView.setVisibility(View.GONE);
        }

        RecyclerAdapter adapter = new RecyclerAdapter();
        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        outState.putStringArrayList(KEY_ITEMS, items);
        outState.putStringArrayList(KEY_ICONS, icons);
    }

    public interface OnItemSelectionListener {
        void onItemSelected(int position);
    }

    /**
     * A non-static inner class, so it always sees the fragment's current items, icons and
     * listener.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private RecyclerAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_selection, parent, false);
            // The position is read from the tag set at bind time, because one holder is reused for
            // many rows.
            itemView.setOnClickListener(v -> {
                final int position = (Integer) itemView.getTag();
                if (listener != null) {
                    listener.onItemSelected(position);
                }
                // Dismisses after every tap, with or without a listener.
                dismiss();
            });
            return SimpleViewHolder.with(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SimpleViewHolder) {
                View view = ((SimpleViewHolder) holder).getView();
                view.setTag(position);

                CardView cardView = view.findViewById(R.id.image_cardview);
                ImageView imageView = view.findViewById(R.id.image);
                TextView titleView = view.findViewById(R.id.title);

                titleView.setText(items.get(position));

                String imageUrl = null;
                // The bounds check turns a missing or short icon list into "no image" for that
                // row.
                if (icons != null && position < icons.size()) {
                    imageUrl = icons.get(position);
                }
                // With no URL the image card is hidden, so recycled rows do not keep a previous
                // row's picture visible.
                if (TextUtils.isEmpty(imageUrl)) {
                    cardView.setVisibility(View.GONE);
                } else {
                    cardView.setVisibility(View.VISIBLE);
                    Image.set(imageUrl).to(imageView);
                }
            }
        }
    }
}
