/*
 * Shows one gallery photo in a zoomable PhotoView with a caption, a progress bar and an empty view
 * for failed loads. setItem sets the caption and starts a PhotoSetTask, whose onPostExecute hides
 * the progress bar and either shows the bitmap or shows the empty view and tells the listener.
 * Taps, double taps and downward flings become listener calls or zoom changes, and setBarsVisible
 * slides the caption in or out. init must run first, as it finds the child views every other
 * method uses; onDestroy cancels a pending load.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.GalleryItem;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;

public class GalleryPage extends RelativeLayout {

    /**
     * Static with weak references, so a pending load doesn't keep the page or context alive; the
     * context only serves as a check before loading.
     */
    public static class PhotoSetTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<GalleryPage> pageRef;
        private final WeakReference<Context> contextRef;

        private final GalleryItem item;

        private boolean cached;

        public PhotoSetTask(GalleryPage page, GalleryItem item, Context context) {
            this.pageRef = new WeakReference<>(page);
            this.contextRef = new WeakReference<>(context);
            this.item = item;
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            GalleryPage page = pageRef.get();
            Context c = contextRef.get();
            if (page == null || c == null) return null;

            // Cache state is recorded before the load so onPostExecute fades in only images that
            // were not cached beforehand.
            cached = Image.isCached(item.getPhotoUrl());
            return Image.load(item.getPhotoUrl());
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            GalleryPage page = pageRef.get();
            if (page != null) {
                page.progressBar.setVisibility(View.GONE);
                // A null bitmap also clears whatever image the view held.
                page.photoView.setImageBitmap(bitmap);

                if (bitmap != null) {
                    if (!cached) {
                        page.photoView.startAnimation(AnimationUtils.loadAnimation(page.getContext(), android.R.anim.fade_in));
                    }
                } else {
                    page.emptyView.setVisibility(VISIBLE);
                    if (page.listener != null) {
                        page.listener.onImageLoadFailed(page, item);
                    }
                }

                // Cleared so onDestroy doesn't cancel a task that has already finished.
                page.photoSetTask = null;
            }
        }
    }

    public interface OnPageClickListener {
        void onPageClicked();

        void onPageSwipedDown();

        void onImageLoadFailed(GalleryPage page, GalleryItem item);
    }

    private PhotoView photoView;
    private TextView photoText;
    private ProgressBar progressBar;
    private View emptyView;
    private PhotoSetTask photoSetTask;
    private OnPageClickListener listener;
    private int defaultPaddingTop = 0;
    private int defaultPaddingLeft = 0;

    public GalleryPage(Context context) {
        super(context);
    }

    /**
     * insets must hold at least four values, in left, top, right, bottom order.
     */
    public void init(OnPageClickListener listener, int[] insets) {
        this.listener = listener;
        //noinspection ConstantConditions
        photoText = findViewById(R.id.photo_desc);
        //noinspection ConstantConditions
        progressBar = findViewById(R.id.progressbar);
        emptyView = findViewById(R.id.empty);
        // Base caption padding is read before onApplyInsets, which builds on it; every later call
        // starts from these values, so insets never pile up.
        defaultPaddingLeft = photoText.getPaddingLeft();
        defaultPaddingTop = photoText.getPaddingTop();

        onApplyInsets(insets[0], insets[1], insets[2], insets[3]);

        photoView = findViewById(R.id.photo_view);
        // Minimum, medium and maximum zoom; double tap toggles between 1x and the 4x level,
        // centred on the tap point.
        photoView.setScaleLevels(1.f, 4.f, 5.f);
        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.onPageClicked();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (photoView.getScale() > 1f) {
                    photoView.setScale(1f, e.getX(), e.getY(), true);
                } else {
                    photoView.setScale(4f, e.getX(), e.getY(), true);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            // Only an unzoomed photo turns flings into swipe-down; the fling must start below
            // twice the status bar height and move down more than 1.5 times its sideways distance.
            // Example: diffX 100, diffY 200 passes as 200 > 150; diffY 140 doesn't. Returning
            // false leaves the fling unconsumed.
            if (photoView.getScale() == 1f) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                if (e1.getY() > Tools.getStatusBarHeight(getContext())*2) {
                    if (diffY > 0 && Math.abs(diffY) > Math.abs(diffX)*1.5f) {
                        if (listener != null) listener.onPageSwipedDown();
                    }
                }
            }
            return false;
        });
    }


    public void onApplyInsets(int left, int top, int right, int bottom) {
        // The larger side inset is used on both sides so the caption padding stays even; the
        // bottom inset adds to the base top padding. Example: base 16, left 0, right 48, bottom 24
        // gives 64 on each side and 40 at the bottom.
        int h = Math.max(left, right) + defaultPaddingLeft;
        photoText.setPadding(h, defaultPaddingTop, h, defaultPaddingTop + bottom);
    }

    public void onDestroy() {
        if (photoSetTask != null) {
            photoSetTask.cancel(true);
            photoSetTask = null;
        }
        photoView.setImageBitmap(null);
    }

    public void setBarsVisible(final boolean visible) {
        // A caption without text is never animated, so it stays invisible as setItem left it.
        if (photoText.getText() == null || photoText.getText().length() <= 0) return;
        // Height spec 0 is UNSPECIFIED, so this yields the caption's full height at the exact
        // screen width, the distance it slides.
        photoText.measure(
                View.MeasureSpec.makeMeasureSpec(Tools.getScreenWidth(getContext()), View.MeasureSpec.EXACTLY),
                0);

        int contentHeight = photoText.getMeasuredHeight();
        // Showing moves the caption up from contentHeight below its place into place; hiding moves
        // it down the same distance. With fillAfter off, the end listener sets the final
        // visibility.
        float from = visible ? contentHeight : 0.f;
        float to = visible ? 0 : contentHeight;

        TranslateAnimation animation = new TranslateAnimation(0, 0, from, to);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(false);
        photoText.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                photoText.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                photoText.setVisibility(visible ? VISIBLE : INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setItem(GalleryItem item, boolean barsVisible) {
        photoText.setText(item.getText());
        // INVISIBLE rather than GONE, so the caption keeps its space when empty or when bars are
        // hidden.
        photoText.setVisibility(TextUtils.isEmpty(item.getText()) || !barsVisible ? INVISIBLE : VISIBLE);

        // The application context is passed so the task never holds an Activity context.
        photoSetTask = new PhotoSetTask(this, item, getContext().getApplicationContext());
        photoSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public GalleryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
