/*
 * One cell of a horizontal video strip, showing a thumbnail, a title and a premium tag. The
 * constructor sizes the cell from the screen width, measures the inflated view once and gives the
 * tap selector the content's measured height. setVideo stores the video, which onClick passes to a
 * VideoClickListener together with the image view. It also gives the image a transition name built
 * from the class name and the video id.
 */
package cz.dornetix.blesk.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.VideoClickListener;
import cz.dornetix.tools.Image;

import androidx.core.view.ViewCompat;

public class VideoStripCellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private Video video;
  private final ImageView imageView;
  private final TextView titleView;
  private final TextView premiumTag;

  private VideoClickListener clickListener;

  private VideoStripCellViewHolder(View itemView) {
    super(itemView);

    Tools.applyFonts(itemView);

    Context context = itemView.getContext();

    // The panel is 45% of the screen width minus dp_10, at a 640:360 ratio. On a 1080 px screen
    // with dp_10 at 30 px this gives 486 - 30 = 456 px wide and 456 * 360 / 640 = 256 px tall.
    int width = (int) (cz.dornetix.tools.Tools.getScreenWidth(context) * 0.45f) - (int) context.getResources().getDimension(R.dimen.dp_10);
    int height = width * 360 / 640;

    View imagePanel = itemView.findViewById(R.id.image_panel);
    imagePanel.getLayoutParams().width = width;
    imagePanel.getLayoutParams().height = height;

    imageView = itemView.findViewById(R.id.image);
    titleView = itemView.findViewById(R.id.title);
    premiumTag = itemView.findViewById(R.id.premium_tag);

    // This measure runs after the image panel is sized, so the content's measured height already
    // includes the new thumbnail height.
    itemView.measure(0, 0);
    View content = itemView.findViewById(R.id.content);
    View selector = itemView.findViewById(R.id.selector);
    selector.getLayoutParams().height = content.getMeasuredHeight();

    selector.setOnClickListener(this);
  }

  public static VideoStripCellViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new VideoStripCellViewHolder(inflater.inflate(R.layout.cell_video_strip_cell, parent, false));
  }

  @Override
  public void onClick(View view) {
    if (clickListener != null) {
      clickListener.onVideoClicked(video, imageView);
    }
  }

  public VideoStripCellViewHolder setClickListener(VideoClickListener listener) {
    this.clickListener = listener;
    return this;
  }

  public void setVideo(Video video) {
    this.video = video;
    titleView.setText(video.getTitle());
    Image.set(video.getImageUrl()).to(imageView);
    premiumTag.setVisibility(video.isPremium() ? View.VISIBLE : View.GONE);

    // Cells for videos with different ids get different transition names. The class-name prefix
    // keeps these names apart from names set by other classes.
    String trName = this.getClass().getName() + video.getId();
    ViewCompat.setTransitionName(imageView, trName);
  }
}
