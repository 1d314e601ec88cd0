/*
 * Shows one news feed as a titled card: a header, a non-scrolling list of posts, and an empty view
 * shown instead when there is nothing to list. initFeed picks the feed, and reload or
 * requestReload start a DataLoadTask, whose result comes back through onFeedReady to rebuild
 * RecyclerAdapter and swap the content and empty views. The isLoading flag keeps at most one task
 * running per view, and lastUpdateTime decides in requestReload whether a load is due. Child views
 * are looked up in onFinishInflate, so the rest needs a view built by inflating the layout, as
 * create does.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.holder.FeedPostViewHolder;
import cz.dornetix.blesk.holder.SimpleViewHolder;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.Item;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedView extends RelativeLayout implements View.OnClickListener {

    /**
     * Created with the view so onFinishInflate can attach it; it reads feed and recyclerView from
     * this view.
     */
    private final RecyclerAdapter recyclerAdapter = new RecyclerAdapter();

    private Feed feed;
    private boolean isLoading = false;
    /**
     * Stamped only when a non-empty feed is shown; the starting 0 makes the first requestReload
     * see a huge age and load.
     */
    private long lastUpdateTime = 0;
    private OnCLickListener listener;

    private View contentView;
    private View emptyView;
    private RecyclerView recyclerView;
    private TextView titleView;
    private View headerLine;
    private TextView headerIcon;

    /**
     * Static, so it holds no implicit reference to FeedView; the weak reference lets the view go
     * while a load runs, and a gone view makes the task return RESULT_CANCELED and skip
     * onFeedReady.
     */
    public static class DataLoadTask extends AsyncTask<Void, Void, Integer>{

        private final Feed feed;

        private final WeakReference<FeedView> viewRef;

        public DataLoadTask(Feed feed, FeedView view){
            this.feed = feed;
            viewRef = new WeakReference<>(view);
        }

        @Override
        public Integer doInBackground(Void... voids) {
            FeedView view = viewRef.get();
            if(view == null){
                return DataManager.RESULT_CANCELED;
            }

            ArrayList<Feed.Post> outPosts = new ArrayList<>();
            // Feed data is refreshed first; only if that succeeds are the posts for the feed's
            // current page fetched into outPosts, and any other result is returned as is.
            int updateResult = App.getDataManager().updateFeedData(feed);
            if(updateResult == DataManager.RESULT_OK){
                int result = App.getDataManager().getPostsForFeed(feed, feed.getPage(), outPosts, null, null);
                // A failed fetch keeps the posts loaded before.
                if(result == DataManager.RESULT_OK){
                    feed.setPosts(outPosts);
                }
                return result;
            }

            return updateResult;
        }

        @Override
        public void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            FeedView view = viewRef.get();
            if(view != null){
                view.onFeedReady(feed);
            }
        }

    }

    /**
     * attachToRoot is false: root only supplies layout params and the caller adds the view. The
     * cast needs the feed_view layout's root element to be a FeedView.
     */
    public static FeedView create(Context context, ViewGroup root) {
        return (FeedView) LayoutInflater.from(context).inflate(R.layout.feed_view, root, false);
    }

    private void onFeedReady(Feed feed){
        if(feed != this.feed){
            // initFeed replaced the feed while this one loaded: the current feed is loaded now.
            isLoading = false;
            reload();
            return;
        }

        // The adapter is rebuilt from the feed's posts before the views are switched, so an empty
        // feed also empties the list.
        recyclerAdapter.initAdapterData();
        isLoading = false;

        if(feed == null || feed.isEmpty()){
            contentView.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
        }else{
            titleView.setText(feed.getTitle());
            contentView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Only a different feed id creates a new Feed and restyles the header; a call with the same id
     * keeps the loaded posts and ignores bgColor. No load starts here, so reload or requestReload
     * must follow.
     */
    public void initFeed(Feed.Info feedInfo, @ColorInt int bgColor){
        if(feed == null || feedInfo.id != feed.getId()){
            feed = Feed.from(feedInfo);
            titleView.setText(feed.getTitle());
            headerLine.setBackgroundColor(bgColor);
            // Index 0 is the left compound drawable, so the layout must give headerIcon one.
            headerIcon.getCompoundDrawables()[0].setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public boolean initialized(){
        return feed != null;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) listener.onFeedClicked();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        contentView = findViewById(R.id.content);
        emptyView = findViewById(R.id.empty);
        titleView = findViewById(R.id.title);
        headerIcon = findViewById(R.id.header_icon);
        headerLine = findViewById(R.id.header_line);

        // Hidden until a load finds the feed empty.
        emptyView.setVisibility(GONE);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // With nested scrolling off, an enclosing scrolling parent scrolls the list along with the
        // rest of the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(recyclerAdapter);

        findViewById(R.id.header).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.selector).setOnClickListener(this);

        Tools.applyFonts(this);
    }

    public void refreshTimes(){
        recyclerAdapter.refreshTimes();
    }

    public void reload(){
        // Without a feed nothing happens; while a load runs the call is dropped rather than
        // queued, and onFeedReady reloads if the feed was swapped meanwhile.
        if(!isLoading && feed != null){
            isLoading = true;
            new DataLoadTask(feed,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void requestReload(){
        if(feed != null) {
            // Example: a non-empty feed shown 120000 ms ago only updates displayed times, while
            // one shown 360000 ms ago, or an empty feed, starts reload.
            long diff = System.currentTimeMillis() - lastUpdateTime;
            // data older than five minutes is loaded again
            if (!feed.isEmpty() && diff <= 300000L) {
                if (feed != null) refreshTimes();
            } else {
                reload();
            }
        }
    }

    public void setListener(OnCLickListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class reading the outer feed and recyclerView, so it only works inside its FeedView;
     * the private constructor keeps creation there.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Item> items =new ArrayList<>();

        private RecyclerAdapter() {}

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        /**
         * Builds a fresh list and swaps it in whole, then notifyDataSetChanged redraws every row;
         * with no feed the list becomes empty.
         */
        public void initAdapterData(){
            final ArrayList<Item> items = new ArrayList<>();

            if(feed != null){
                ArrayList<Feed.Post> posts = feed.getPosts();
                for (int i = 0; i < posts.size(); i++) {
                    Feed.Post post = posts.get(i);
                    items.add(new Item(Item.FEED_POST, post));
                }
            }

            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final int viewType = getItemViewType(position);

            Item item = items.get(position);

            // Posts are bound together with their feed; rows of other types are left as created.
            if(viewType == Item.FEED_POST && feed != null) {
                ((FeedPostViewHolder) holder).setPost((Feed.Post) item.object,feed);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Only FEED_POST gets a real holder; any other type gets an empty one, which the bind
            // and lifecycle calls skip.
            if(viewType == Item.FEED_POST){
                FeedPostViewHolder vh = FeedPostViewHolder.create(inflater,parent);
                vh.setCellMargin((int)getResources().getDimension(R.dimen.margin_8));
                return vh;
            }else {
                return SimpleViewHolder.empty(parent);
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if(holder instanceof FeedPostViewHolder){
                ((FeedPostViewHolder) holder).onAttached();
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if(holder instanceof FeedPostViewHolder){
                ((FeedPostViewHolder) holder).onDetached();
            }
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder instanceof FeedPostViewHolder){
                ((FeedPostViewHolder) holder).onRecycled();
            }
        }

        /**
         * findViewHolderForAdapterPosition gives null for rows not laid out, which fails the
         * instanceof test, so only visible post rows update their time.
         */
        public void refreshTimes(){
            for (int i = 0; i < items.size(); i++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if(holder instanceof FeedPostViewHolder){
                    ((FeedPostViewHolder) holder).updateTime();
                }
            }
        }

    }

    public FeedView(Context context) {
        super(context);
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnCLickListener{
        void onFeedClicked();
    }

}
