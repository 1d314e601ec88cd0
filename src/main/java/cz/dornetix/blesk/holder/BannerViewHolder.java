/*
 * Shows a banner image in a RecyclerView cell and reports taps through the holder's own
 * OnClickListener interface. setBanner stores the banner for onClick and sizes the image view to
 * keep the banner's aspect ratio at full screen width. It then loads the image.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Banner;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

public class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView imageView;
    private Banner banner;
    private OnClickListener clickListener;

    public static BannerViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new BannerViewHolder(inflater.inflate(R.layout.cell_banner, parent, false));
    }

    private BannerViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image);
        itemView.findViewById(R.id.selector).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onBannerClicked(banner);
    }

    public void setBanner(Banner banner) {
        this.banner = banner;

        // Set image height according to its real size, scaled to screen width.
        imageView.getLayoutParams().height = Tools.getScreenWidth(imageView.getContext()) * banner.getImageHeight() / banner.getImageWidth();

        // For a 600x150 banner on a 1080 px screen, the height set above is 1080*150/600 = 270 px.
        // It uses the screen width rather than a measured one, and it is recomputed on each bind.
        Image.set(banner.getImageUrl()).to(imageView);
    }

    public BannerViewHolder setClickListener(OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public interface OnClickListener {
        void onBannerClicked(Banner banner);
    }
}
