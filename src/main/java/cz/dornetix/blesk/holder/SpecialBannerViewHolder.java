/*
 * Shows one banner image as a list row and reports taps on its selector overlay to an
 * OnClickListener. setBanner stores the banner that onClick later passes on, colours the row,
 * sizes the image to a 340:66 ratio of the screen width and loads the image. When the banner has
 * no click URL the selector is hidden, which removes the tap target.
 */
package cz.dornetix.blesk.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Special;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

public class SpecialBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final ImageView imageView;
  private final View selector;

  private OnClickListener clickListener;

  private Special.Banner banner;

  private SpecialBannerViewHolder(View itemView) {
    super(itemView);
    imageView = itemView.findViewById(R.id.image);
    selector = itemView.findViewById(R.id.selector);
    selector.setOnClickListener(this);
  }

  public static SpecialBannerViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new SpecialBannerViewHolder(inflater.inflate(R.layout.cell_special_banner, parent, false));
  }

  @Override
  public void onClick(View view) {
    if (clickListener != null) {
      clickListener.onSpecialBannerClicked(banner);
    }
  }

  public void setBanner(Special.Banner banner, int backgroundColor) {
    this.banner = banner;
    itemView.setBackgroundColor(backgroundColor);

    // Multiplying before dividing keeps integer precision: on a 1080 px screen, 1080 * 66 / 340 =
    // 209 px.
    int height = Tools.getScreenWidth(imageView.getContext()) * 66 / 340;
    imageView.getLayoutParams().height = height;

    Image.set(banner.imageUrl).to(imageView);
    // Both a null and an empty clickUrl hide the selector, so such banners cannot be tapped.
    selector.setVisibility(TextUtils.isEmpty(banner.clickUrl) ? View.GONE : View.VISIBLE);
  }

  public SpecialBannerViewHolder setClickListener(OnClickListener clickListener) {
    this.clickListener = clickListener;
    return this;
  }

  public static interface OnClickListener {
    void onSpecialBannerClicked(Special.Banner item);
  }
}
