/*
 * Binds a feed post into a recycled RecyclerView cell whose body is drawn by a WebView stored on
 * the post itself, so one WebView moves between cells as posts scroll in and out. setPost fills
 * the commentator, icons and photo and video strips, and creates and loads the WebView only when
 * the post has none yet. PostWebViewClient marks the post loaded and calls back into whichever
 * holder the post's weak reference points to, and that holder fades the panel in. The adapter is
 * expected to call onAttached, onDetached and onRecycled so the WebView is reparented, paused and
 * resumed, and so a scaled snapshot is cached to cover the panel while a reattached WebView
 * repaints.
 */
package cz.dornetix.blesk.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.blesk.model.GalleryItem;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.Image;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedPostViewHolder extends RecyclerView.ViewHolder {

  /**
   * Height-to-width ratio of the photo and video image panels; a 1000 px wide image gives a panel
   * (int)(1000 * 0.59) = 590 px tall.
   */
  private static final float IMAGE_RATIO = 0.59F;
  /**
   * How long the cached snapshot stays over a reattached, already loaded WebView before updatePost
   * hides it.
   */
  private static final long THUMB_HIDE_DELAY_MS = 500;

  /**
   * Null until the first setPost; onAttached, onDetached and updateTime check for that, onRecycled
   * does not.
   */
  private Feed.Post post;
  private FeedPostListener listener;
  /**
   * Only WebViews created after this is set receive it, so it has to be set before setPost creates
   * the post's WebView.
   */
  private WebChromeClient webChromeClient;

  private final ImageView iconImportant;
  private final ImageView iconCzech;
  private final CardView imageCardView;
  private final ImageView imageView;
  private final View placeholder;
  private final TextView titleView;
  private final TextView subtitleView;
  private final FrameLayout webViewPanel;
  private final ImageView webViewThumb;
  private final ViewGroup photoPanel;
  private final ViewGroup videoPanel;

  private FeedPostViewHolder(View rootView) {
    super(rootView);

    iconImportant = rootView.findViewById(R.id.icon_important);
    iconCzech = rootView.findViewById(R.id.icon_czech);
    imageCardView = rootView.findViewById(R.id.image_cardview);
    imageView = rootView.findViewById(R.id.image);
    placeholder = rootView.findViewById(R.id.placeholder);
    titleView = rootView.findViewById(R.id.title);
    subtitleView = rootView.findViewById(R.id.subtitle);
    webViewPanel = rootView.findViewById(R.id.webview_panel);
    webViewThumb = rootView.findViewById(R.id.webview_thumb);
    photoPanel = rootView.findViewById(R.id.photo_panel);
    videoPanel = rootView.findViewById(R.id.video_panel);
  }

  /**
   * Moves the post's WebView into this cell's panel. It is first taken out of any other ViewGroup,
   * because a view can have only one parent and addView would throw otherwise. When the WebView is
   * already in this panel it is left in place and only resumed. Does nothing when the post has no
   * WebView because creation failed.
   */
  private void attachWebView(Feed.Post post) {
    WebView webView = post.webView;
    if (webView != null) {
      // Remove previous parent, if necessary
      if (!webViewPanel.equals(webView.getParent())) {
        if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
          ((ViewGroup) webView.getParent()).removeView(webView);
        }
      }
      // Add only if not attached
      if (webView.getParent() == null) {
        // Clearing first drops a WebView of a previously bound post that is still sitting in this
        // panel.
        webViewPanel.removeAllViews();
        webViewPanel.addView(webView);
      }
      webView.onResume();
    }
  }

  /**
   * attachToRoot is false because RecyclerView adds the item view to the parent itself.
   */
  public static FeedPostViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    View rootView = inflater.inflate(R.layout.cell_feed_post, parent, false);
    return new FeedPostViewHolder(rootView);
  }

  /**
   * Draws the view into an RGB_565 bitmap (two bytes per pixel, no alpha) of its current size;
   * returns null while the view is not laid out and its width or height is 0.
   */
  private static Bitmap createBitmapFromView(View view) {
    int width = view.getWidth();
    int height = view.getHeight();
    if (width > 0 && height > 0) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      view.draw(new Canvas(bitmap));
      return bitmap;
    }
    return null;
  }

  /**
   * Any exception thrown while constructing or configuring the WebView yields null, and setPost
   * then stores null on the post, so the next binding of that post tries again.
   */
  private WebView createWebView(Context context) {
    try {
      WebView webView = new WebView(context);
      webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      webView.getSettings().setAllowFileAccess(true);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      // A plain WebChromeClient is used when none was supplied through setWebChromeClient.
      webView.setWebChromeClient(webChromeClient != null ? webChromeClient : new WebChromeClient());
      // The client finds its post through the view tag that setPost sets right after this method
      // returns.
      webView.setWebViewClient(new PostWebViewClient());
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Disable focus, long clicks and scroll bars
      webView.setFocusable(false);
      webView.setFocusableInTouchMode(false);
      webView.setLongClickable(false);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      // Returning true consumes every long press, so the WebView starts no selection or context
      // action.
      webView.setOnLongClickListener(v -> true);

      webView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
      return webView;
    } catch (Exception ignored) { }
    return null;
  }

  /**
   * Unlike attachWebView, this removes the WebView from whatever parent holds it, even a different
   * cell, and then pauses it.
   */
  private void detachWebView(Feed.Post post) {
    WebView webView = post.webView;
    if (webView != null) {
      if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
      webView.onPause();
    }
  }

  /**
   * Runs after the page finished loading; show only acts when this holder still shows the post,
   * but the listener is notified either way.
   */
  private void onPostLoaded(Feed.Post post) {
    show(post);
    if (listener != null) {
      listener.onPostLoaded(post, this);
    }
  }

  /**
   * With no listener set, the link is opened directly in a Chrome Custom Tab instead.
   */
  private void onUrlClicked(String url, Feed.Post post) {
      // Perform click callback
      if (listener != null) {
        listener.onUrlClicked(url, post);
      } else {
        Tools.openUrlInChromeCustomTab(url, itemView.getContext());
      }
  }

  private void setupPhotos(Feed.Post post) {
    Context ctx = itemView.getContext();
    LayoutInflater inflater = LayoutInflater.from(ctx);

    // Two margin_24 margins, one per side, are taken from the screen width; for a 1080 px screen
    // and a 72 px margin the image is 1080 - 144 = 936 px wide and (int)(936 * 0.59) = 552 px
    // tall.
    int margin = (int) (ctx.getResources().getDimension(R.dimen.margin_24) * 2.0F);
    int screenWidth = cz.dornetix.tools.Tools.getScreenWidth(ctx);
    int imageWidth = screenWidth - margin;
    int imageHeight = (int) (imageWidth * IMAGE_RATIO);

    // Rows of an earlier post are removed first, so rebinding a recycled cell does not stack
    // galleries.
    photoPanel.removeAllViews();
    final PhotoGallery gallery = post.gallery;
    if (gallery == null || gallery.getItemsCount() <= 0) {
      photoPanel.setVisibility(View.GONE);
      return;
    }
    photoPanel.setVisibility(View.VISIBLE);

    // Null items are skipped, but the index passed on click is still i, so it matches the position
    // in the gallery.
    for (int i = 0; i < gallery.getItemsCount(); i++) {
      GalleryItem item = gallery.getItem(i);
      if (item == null) continue;

      final int index = i;

      // Inflate view
      View view = inflater.inflate(R.layout.cell_feed_photo, photoPanel, false);
      View imagePanel = view.findViewById(R.id.image_panel);
      ImageView imageView = view.findViewById(R.id.image);
      TextView textView = view.findViewById(R.id.text);
      View selector = view.findViewById(R.id.selector);

      // Change image height
      imagePanel.getLayoutParams().height = imageHeight;

      // Fill image and text
      Image.set(item.getThumbUrl()).to(imageView);
      // Each row is freshly inflated, so no earlier text carries over; without text the text view
      // stays as the layout defines it.
      if (!TextUtils.isEmpty(item.getText())) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(item.getText());
      }

      // Set click listener
      selector.setOnClickListener(v -> {
        // The listener is read at click time, so one set after binding still receives the click.
        if (listener != null) {
          listener.onPhotoClicked(gallery, index, post);
        }
      });

      photoPanel.addView(view);
    }
  }

  /**
   * Same sizing and rebuild as setupPhotos, plus a premium tag; unlike photos, video entries are
   * not checked for null.
   */
  private void setupVideos(Feed.Post post) {
    Context ctx = itemView.getContext();
    LayoutInflater inflater = LayoutInflater.from(ctx);

    int margin = (int) (ctx.getResources().getDimension(R.dimen.margin_24) * 2.0F);
    int screenWidth = cz.dornetix.tools.Tools.getScreenWidth(ctx);
    int imageWidth = screenWidth - margin;
    int imageHeight = (int) (imageWidth * IMAGE_RATIO);

    videoPanel.removeAllViews();
    final ArrayList<Video> videos = post.videos;
    if (videos == null || videos.size() <= 0) {
      videoPanel.setVisibility(View.GONE);
      return;
    }
    videoPanel.setVisibility(View.VISIBLE);

    // The bound is read from post.videos, the same list held in videos.
    for (int i = 0; i < post.videos.size(); i++) {
      final Video video = videos.get(i);

      // Inflate view
      View view = inflater.inflate(R.layout.cell_feed_video, videoPanel, false);
      View imagePanel = view.findViewById(R.id.image_panel);
      ImageView imageView = view.findViewById(R.id.image);
      TextView textView = view.findViewById(R.id.text);
      View premiumTag = view.findViewById(R.id.premium_tag);
      View selector = view.findViewById(R.id.selector);

      // Change image height
      imagePanel.getLayoutParams().height = imageHeight;

      // Fill image and text
      Image.set(video.getImageUrl()).to(imageView);
      if (!TextUtils.isEmpty(video.getText())) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(video.getText());
      }

      // Set premium tag
      premiumTag.setVisibility(video.isPremium() ? View.VISIBLE : View.GONE);

      // Set click listener
      selector.setOnClickListener(v -> {
        if (listener != null) {
          listener.onVideoClicked(video, post);
        }
      });

      videoPanel.addView(view);
    }
  }

  /**
   * Called when loading finished; the fade-in only runs if this holder still shows that post. The
   * placeholder and thumb are hidden when the fade ends, and again only if no other post was bound
   * during the animation.
   */
  private void show(Feed.Post post) {
    if (post.equals(this.post)) {
      attachWebView(post);
      Animation fadeInAnim = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
      fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationEnd(Animation animation) {
          // If post wasn't changed, hide placeholder and thumb
          if (post.equals(FeedPostViewHolder.this.post)) {
            placeholder.setVisibility(View.GONE);
            webViewThumb.setVisibility(View.GONE);
          }
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
      });
      webViewPanel.setVisibility(View.VISIBLE);
      webViewPanel.startAnimation(fadeInAnim);
    }
  }

  /**
   * Only a loaded post is handled here: its panel is shown at once without the fade. An unloaded
   * post keeps its placeholder until onPageFinished leads to show.
   */
  private void updatePost() {
    // If post is already loaded, we can show the webview immediately
    if (post.isLoaded) {
      attachWebView(post);
      webViewPanel.setVisibility(View.VISIBLE);
      placeholder.setVisibility(View.GONE);

      // Pause and resume webview
      if (post.webView != null) {
          post.webView.onPause();
          post.webView.onResume();
      }

      // If we have a thumb, show it
      String key = "Feed.Post:" + post.id;
      Bitmap thumb = Image.getInstance().getBitmapFromMemoryCache(key);
      if (thumb != null) {
        webViewThumb.setImageBitmap(thumb);
        webViewThumb.setVisibility(View.VISIBLE);
        webViewThumb.requestLayout();
        // The thumb is hidden once the reattached WebView has had time to repaint, unless the
        // holder shows another post by then.
        final Feed.Post thumbPost = post;
        // The lambda compares with the post field when it runs, so a rebinding within the delay
        // leaves the new post's thumb state alone.
        webViewThumb.postDelayed(() -> {
          if (thumbPost.equals(post)) {
            webViewThumb.setVisibility(View.GONE);
          }
        }, THUMB_HIDE_DELAY_MS);
      }
    }
  }

  /**
   * For a loaded post, attachWebView runs again inside updatePost, where the WebView is already in
   * the panel and is only resumed.
   */
  public void onAttached() {
    if (post != null) {
      // Attach web view to panel
      attachWebView(post);
      // Update time
      updateTime();
      // Update all pending information
      updatePost();
    }
  }

  /**
   * Pausing on detach keeps a WebView that scrolled off screen from running while it is not shown.
   */
  public void onDetached() {
    if (post != null) {
      // Detach web view
      detachWebView(post);
    }
  }

  /**
   * Caches a snapshot of a loaded WebView before this holder is reused, so a later updatePost can
   * cover the panel while the WebView repaints. Expects setPost to have run, because post is
   * dereferenced without a null check.
   */
  public void onRecycled() {
    // Before we recycle this view holder, cache a thumb of our webview
    if (post.webView != null && post.isLoaded) {
      Bitmap thumb = createBitmapFromView(post.webView);
      if (thumb != null && thumb.getWidth() > 0 && thumb.getHeight() > 0) {
        // Scales from pixels down by the density, e.g. a 1080 x 600 px snapshot at density 3
        // becomes 360 x 200.
        float scale = 1f / itemView.getResources().getDisplayMetrics().density;
        int width = (int) (thumb.getWidth() * scale);
        int height = (int) (thumb.getHeight() * scale);
        // Truncation can give 0, e.g. a 2 px wide view at density 3 gives (int)(2 / 3) = 0, which
        // createScaledBitmap would reject.
        if (width > 0 && height > 0) {
          Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, width, height, true);
          String key = "Feed.Post:" + post.id;
          Image.getInstance().addBitmapToMemoryCache(key, scaledThumb);
        }
      }
    }
  }

  /**
   * The cast holds once the item view carries RecyclerView layout params, which extend
   * MarginLayoutParams; the new margins show on the next layout.
   */
  public void setCellMargin(int margin) {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
    layoutParams.leftMargin = margin;
    layoutParams.rightMargin = margin;
  }

  public FeedPostViewHolder setListener(FeedPostListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Rebinding the same post skips all view setup and only refreshes the time and loaded state
   * below.
   */
  public void setPost(Feed.Post post, Feed feed) {
    // Don't change post, if it stays the same
    if (!post.equals(this.post)) {
      // Store new post
      this.post = post;

      // A weak reference lets the post's WebView client reach the holder showing the post without
      // keeping a discarded holder alive; each new binding overwrites it.
      this.post.viewHolderRef = new WeakReference<>(this);

      // Update photos and videos
      setupVideos(post);
      setupPhotos(post);

      // Find commentator and fill data
      Feed.Commentator commentator = feed.getCommentator(post.commentatorId);
      // Without a commentator the title and avatar are hidden and cleared, so a recycled cell
      // shows nothing of its previous post.
      if (commentator != null) {
        titleView.setVisibility(View.VISIBLE);
        imageCardView.setVisibility(View.VISIBLE);
        titleView.setText(commentator.getName());
        Image.set(commentator.getImageUrl()).to(imageView);
      } else {
        titleView.setVisibility(View.GONE);
        imageCardView.setVisibility(View.GONE);
        titleView.setText(null);
        imageView.setImageBitmap(null);
      }

      // Show/hide important icon
      if (post.isImportant()) {
        iconImportant.setVisibility(View.VISIBLE);
      } else {
        iconImportant.setVisibility(View.GONE);
      }

      // Show/hide czech icon
      if (post.isCzech()) {
        iconCzech.setVisibility(View.VISIBLE);
      } else {
        iconCzech.setVisibility(View.GONE);
      }

      Context context = itemView.getContext();

      // Hide webview panel and thumb
      webViewPanel.clearAnimation();
      // INVISIBLE keeps the panel's space in the layout while hidden, until show or updatePost
      // makes it visible.
      webViewPanel.setVisibility(View.INVISIBLE);
      webViewThumb.setImageBitmap(null);
      webViewThumb.setVisibility(View.GONE);

      // Create new webview, if the post has none yet
      if (post.webView == null) {
        // Creating the WebView only when the post has none means scrolling back to a post reuses
        // its page instead of loading it again.
        WebView webView = createWebView(context);
        if (webView != null) {
          // The body HTML comes from Feed.getBodyForPost and is loaded with a fixed base URL, so
          // relative references in it resolve against that address.
          webView.loadDataWithBaseURL("https://www.news.example", Feed.getBodyForPost(post, context), "text/html", "utf-8", null);
          // The tag is how PostWebViewClient maps its callbacks back to the post.
          webView.setTag(post);
        }
        post.webView = webView;
        // Keeping isLoaded false makes updatePost leave the panel hidden until onPageFinished sets
        // it.
        post.isLoaded = false;
        placeholder.setVisibility(View.VISIBLE);
      }
    }

    // Runs on every call, even when the post did not change.
    updateTime();
    updatePost();
  }

  public FeedPostViewHolder setWebChromeClient(WebChromeClient webChromeClient) {
    this.webChromeClient = webChromeClient;
    return this;
  }

  /**
   * Shows a relative time such as "5 minutes ago", never finer than minutes; FORMAT_NUMERIC_DATE
   * applies when the span is long enough that a date is shown instead.
   */
  public void updateTime() {
    if (post != null) {
      CharSequence text = DateUtils.getRelativeTimeSpanString(post.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);
      subtitleView.setText(text);
    }
  }

  /**
   * Static, so it holds no holder itself; each callback reaches the post through the WebView tag
   * and the holder through the post's weak reference.
   */
  public static class PostWebViewClient extends WebViewClient {
    private PostWebViewClient() { }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Feed.Post post = (Feed.Post) view.getTag();
      if (post != null && post.viewHolderRef != null) {
          FeedPostViewHolder viewHolder = post.viewHolderRef.get();
          if (viewHolder != null) {
            viewHolder.onUrlClicked(url, post);
          }
      }
      return true;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Posted to the view's queue, so the loaded flag and the holder update run after this
      // callback returns.
      view.post(() -> {
        Feed.Post post = (Feed.Post) view.getTag();
        if (post != null) {
          post.isLoaded = true;
          if (post.viewHolderRef != null) {
            FeedPostViewHolder viewHolder = post.viewHolderRef.get();
            if (viewHolder != null) {
              viewHolder.onPostLoaded(post);
            }
          }
        }
      });
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // A new page load clears isLoaded, so the post counts as unloaded until onPageFinished.
      Feed.Post post = (Feed.Post) view.getTag();
      if (post != null) {
        post.isLoaded = false;
      }
    }
  }

  /**
   * Receives taps on photos, videos and links in the body, and the end of a post's load together
   * with the holder that showed it.
   */
  public interface FeedPostListener {
    void onPhotoClicked(PhotoGallery gallery, int index, Feed.Post post);
    void onUrlClicked(String url, Feed.Post post);
    void onVideoClicked(Video video, Feed.Post post);
    void onPostLoaded(Feed.Post post, FeedPostViewHolder holder);
  }
}
