/*
 * Shows a photo gallery's title and its first two thumbnails side by side, with panel heights
 * fixed once at construction to a 280:170 ratio of the measured panel width. A click on the root
 * view or either selector reads a picture index from the clicked view's string tag and reports the
 * gallery and that index to a GalleryClickListener.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.GalleryItem;
import cz.dornetix.blesk.model.PhotoGallery;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.Image;

public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  /**
   * Only the ratio of these two values is used, not pixel sizes.
   */
  private static final int IMAGE_WIDTH = 280;
  private static final int IMAGE_HEIGHT = 170;

  private GalleryClickListener clickListener;
  private PhotoGallery gallery;

  private final ImageView image1;
  private final ImageView image2;
  private final TextView titleView;

  private GalleryViewHolder(View rootView) {
    super(rootView);

    titleView = rootView.findViewById(R.id.title);
    image1 = rootView.findViewById(R.id.image_1);
    image2 = rootView.findViewById(R.id.image_2);

    // Apply custom fonts
    Tools.applyFonts(rootView);

    // Find the image panels and adjust their height
    rootView.measure(View.MeasureSpec.makeMeasureSpec(cz.dornetix.tools.Tools.getFixedScreenWidth(rootView.getContext()), View.MeasureSpec.EXACTLY), 0);

    // The root was measured just above with an exact width equal to the fixed screen width and a
    // height spec of 0, which is UNSPECIFIED, so the panels have a measured width before any
    // layout.
    View imagePanel1 = rootView.findViewById(R.id.image_panel1);
    View imagePanel2 = rootView.findViewById(R.id.image_panel2);

    // Integer math, e.g. a 500 px wide panel gets 500 * 170 / 280 = 303 px; the second panel
    // reuses the first panel's width.
    int width = imagePanel1.getMeasuredWidth();
    imagePanel1.getLayoutParams().height = width * IMAGE_HEIGHT / IMAGE_WIDTH;
    imagePanel2.getLayoutParams().height = width * IMAGE_HEIGHT / IMAGE_WIDTH;

    // Set click listener
    rootView.setOnClickListener(this);
    // Find selectors and set click listener
    rootView.findViewById(R.id.selector1).setOnClickListener(this);
    rootView.findViewById(R.id.selector2).setOnClickListener(this);
  }

  public static GalleryViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    View rootView = inflater.inflate(R.layout.cell_gallery, parent, false);
    return new GalleryViewHolder(rootView);
  }

  @Override
  public void onClick(View v) {
    // Resolve picture index
    int pictureIndex = 0;
    // A view without a tag gives index 0; any tag must be a String holding a number, or the cast
    // or parseInt throws.
    String index = (String) v.getTag();
    if (index != null) {
      pictureIndex = Integer.parseInt(index);
    }
    // Perform click callback
    if (clickListener != null) {
      // gallery is null if a click comes before setGallery.
      clickListener.onGalleryClicked(gallery, pictureIndex);
    }
  }

  public GalleryViewHolder setClickListener(GalleryClickListener listener) {
    this.clickListener = listener;
    return this;
  }

  /**
   * Galleries with fewer than two items leave the missing slot empty rather than showing an
   * earlier gallery's picture.
   */
  public void setGallery(PhotoGallery gallery, int backgroundColor) {
    this.gallery = gallery;

    titleView.setText(gallery.getTitle());

    // A missing item clears the thumbnail of an earlier gallery.
    GalleryItem item = gallery.getItem(0);
    if (item != null) {
      Image.set(item.getThumbUrl()).to(image1);
    } else {
      image1.setImageDrawable(null);
    }

    item = gallery.getItem(1);
    if (item != null) {
      Image.set(item.getThumbUrl()).to(image2);
    } else {
      image2.setImageDrawable(null);
    }

    // The background is set on every bind, so a recycled cell always takes the color passed in.
    itemView.setBackgroundColor(backgroundColor);
  }

  public interface GalleryClickListener {
    void onGalleryClicked(PhotoGallery gallery, int pictureIndex);
  }
}
