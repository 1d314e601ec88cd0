/*
 * A gallery teaser showing up to three thumbnails, a title, a photo-count line and lock icons, and
 * reporting taps as a gallery index. init must run after the child views exist: it caches them,
 * tags the root and the three panels with indexes for onClick, hides the locks and, on non-phone
 * devices, moves the count panel to the right. setPhotoGallery then fills the slots from loaded
 * data, while setPhotoGalleryPlaceholder shows empty slots from counts alone. Both drop the third
 * slot on screens under 360 dp wide.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.GalleryItem;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

public class PhotoGalleryView extends LinearLayout implements View.OnClickListener {

    private PhotoClickListener listener;

    private View panel1, panel2, panel3;
    private ImageView image1, image2, image3;
    private ImageView lock1, lock2, lock3;
    private TextView textView, countView;

    public PhotoGalleryView(Context context) {
        super(context);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A missing item leaves the panel INVISIBLE, so it still takes up its space and the other
     * thumbnails keep their positions.
     */
    private void setGalleryThumb(int galleryIndex, View panel, ImageView image, PhotoGallery photoGallery) {
        GalleryItem galleryItem = photoGallery.getItem(galleryIndex);
        if (galleryItem != null) {
            panel.setVisibility(VISIBLE);
            Image.set(galleryItem.getThumbUrl()).to(image);
        } else {
            panel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Zero or less hides every lock, and so does any count above 3; a count of 2, for example,
     * hides lock1 and shows lock2 and lock3.
     */
    private void setLocks(int lockCount) {
        if (lockCount > 0) {
            lock1.setVisibility(lockCount > 1 ? GONE : VISIBLE);
            lock2.setVisibility(lockCount > 2 ? GONE : VISIBLE);
            lock3.setVisibility(lockCount > 3 ? GONE : VISIBLE);
        } else {
            lock1.setVisibility(GONE);
            lock2.setVisibility(GONE);
            lock3.setVisibility(GONE);
        }
    }

    public void init() {
        panel1 = findViewById(R.id.panel_1);
        panel2 = findViewById(R.id.panel_2);
        panel3 = findViewById(R.id.panel_3);
        image1 = findViewById(R.id.image_1);
        image2 = findViewById(R.id.image_2);
        image3 = findViewById(R.id.image_3);
        lock1 = findViewById(R.id.gallery_lock_1);
        lock2 = findViewById(R.id.gallery_lock_2);
        lock3 = findViewById(R.id.gallery_lock_3);
        textView = findViewById(R.id.gallery_title);
        countView = findViewById(R.id.gallery_subtitle);

        // These tags are the indexes onClick reports; a tap on the root outside the panels reports
        // 0.
        setTag(0);
        setOnClickListener(this);
        panel1.setTag(0);
        panel1.setOnClickListener(this);
        panel2.setTag(1);
        panel2.setOnClickListener(this);
        panel3.setTag(2);
        panel3.setOnClickListener(this);

        // Every threshold is exceeded, so all three locks start hidden until data arrives.
        setLocks(32767);

        if (!Tools.isPhoneDevice(getContext())) {
            LinearLayout countPanel = findViewById(R.id.gallery_count_panel);
            // The cast requires the count panel's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) countPanel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int dp10 = (int) getResources().getDimension(R.dimen.dp_10);
            countPanel.setPadding(dp10, 0, dp10, 0);
        }
    }

    public interface PhotoClickListener {
        void onPhotoClicked(int galleryIndex);
    }

    @Override
    public void onClick(View v) {
        int galleryIndex;
        try {
            // A missing or non-Integer tag makes the unboxing cast throw, and the tap falls back
            // to index 0.
            galleryIndex = (int) v.getTag();
        } catch (Exception e) {
            galleryIndex = 0;
        }
        if (listener != null) {
            listener.onPhotoClicked(galleryIndex);
        }
    }

    public void setListener(PhotoClickListener listener) {
        this.listener = listener;
    }

    public void setPhotoGallery(PhotoGallery photoGallery) {
        if (photoGallery != null) {
            setLocks(photoGallery.getPhotoLock());
            setGalleryThumb(0, panel1, image1, photoGallery);
            setGalleryThumb(1, panel2, image2, photoGallery);
            // On narrow screens the third panel is GONE, so it frees its space instead of staying
            // as a blank slot; a null gallery instead makes all three panels INVISIBLE.
            if (Tools.getScreenWidthDp(getContext()) >= 360) {
                setGalleryThumb(2, panel3, image3, photoGallery);
            } else {
                panel3.setVisibility(GONE);
            }
            int photosCount = photoGallery.getPhotosCount();
            // photosCount picks the plural form and also fills in the number shown.
            String items = getResources().getQuantityString(R.plurals.gallery_photo, photosCount, photosCount);
            countView.setText(items);
            countView.setVisibility(VISIBLE);
            textView.setVisibility(VISIBLE);
        } else {
            panel1.setVisibility(INVISIBLE);
            panel2.setVisibility(INVISIBLE);
            panel3.setVisibility(INVISIBLE);
            textView.setVisibility(GONE);
            countView.setVisibility(GONE);
        }
    }

    public void setPhotoGalleryPlaceholder(int photosCount, int photosLocked) {
        setLocks(photosLocked);
        // Slots are shown by count, e.g. 2 photos shows panels 1 and 2 and leaves panel 3 blank.
        // Old bitmaps are cleared so no earlier gallery shows through.
        panel1.setVisibility(photosCount >= 1 ? VISIBLE : INVISIBLE);
        image1.setImageBitmap(null);
        panel2.setVisibility(photosCount >= 2 ? VISIBLE : INVISIBLE);
        image2.setImageBitmap(null);
        if (Tools.getScreenWidthDp(getContext()) >= 360) {
            panel3.setVisibility(photosCount >= 3 ? VISIBLE : INVISIBLE);
            image3.setImageBitmap(null);
        } else {
            panel3.setVisibility(GONE);
        }
        String items = getResources().getQuantityString(R.plurals.gallery_photo, photosCount, photosCount);
        countView.setText(items);
        countView.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
    }
}
