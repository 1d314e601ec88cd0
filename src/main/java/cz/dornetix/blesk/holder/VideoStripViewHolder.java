/*
 * A list row with a title, a subtitle and a nested horizontal RecyclerView of video cells. The
 * inner adapter is a non-static inner class that reads the holder's videos field directly.
 * setVideos therefore only swaps the reference and calls notifyDataSetChanged. Every cell reports
 * its clicks to the adapter, which forwards them to the listener the outer holder has at click
 * time. This is why setClickListener works whether it is called before or after the cells exist.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.VideoClickListener;

import java.util.ArrayList;

public class VideoStripViewHolder extends RecyclerView.ViewHolder {
  private final TextView titleView;
  private final TextView subTitleView;
  private final RecyclerAdapter recyclerAdapter;

  private VideoClickListener clickListener;
  private ArrayList<Video> videos;

  private VideoStripViewHolder(View itemView) {
    super(itemView);

    Tools.applyFonts(itemView);

    titleView = itemView.findViewById(R.id.title);
    subTitleView = itemView.findViewById(R.id.subtitle);

    RecyclerView recyclerView = itemView.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
    // With nested scrolling disabled, the inner list does not pass its scrolls to nested-scrolling
    // parents.
    recyclerView.setNestedScrollingEnabled(false);

    recyclerAdapter = new VideoStripViewHolder.RecyclerAdapter();
    recyclerView.setAdapter(recyclerAdapter);
  }

  public static VideoStripViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new VideoStripViewHolder(inflater.inflate(R.layout.cell_video_strip, parent, false));
  }

  public VideoStripViewHolder setClickListener(VideoClickListener listener) {
    this.clickListener = listener;
    return this;
  }

  public void setSubTitle(String subTitle) {
    subTitleView.setText(subTitle);
  }

  public void setTitle(String title) {
    titleView.setText(title);
  }

  /**
   * The list is stored as given, not copied. Later changes made to the same list appear only after
   * another notifyDataSetChanged.
   */
  public void setVideos(ArrayList<Video> videos) {
    this.videos = videos;
    recyclerAdapter.notifyDataSetChanged();
  }

  public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements VideoClickListener {
    private RecyclerAdapter() {}

    @Override
    public int getItemCount() {
      // A null or empty list reports zero items, so onBindViewHolder is never asked to read a null
      // list.
      return (videos != null && videos.size() > 0) ? videos.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Video video = videos.get(position);
      // The cast holds because onCreateViewHolder creates only VideoStripCellViewHolder instances,
      // whatever the viewType.
      VideoStripCellViewHolder viewHolder = (VideoStripCellViewHolder) holder;
      viewHolder.setVideo(video);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The adapter registers itself as each cell's listener, so clicks reach the outer holder's
      // current listener.
      return VideoStripCellViewHolder.create(LayoutInflater.from(parent.getContext()), parent).setClickListener(this);
    }

    @Override
    public void onVideoClicked(Video video, ImageView imageView) {
      if (clickListener != null) {
        clickListener.onVideoClicked(video, imageView);
      }
    }
  }
}
