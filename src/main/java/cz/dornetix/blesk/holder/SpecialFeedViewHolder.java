/*
 * Displays one row that stands for either a feed or a live stream, with its title, a background
 * colour and a leading icon for its kind. setFeed and setStream each clear the other field, so at
 * most one of the two is non-null. onClick hands both to the listener, which can tell the tapped
 * kind by the non-null one. Only the selector view receives taps; the constructor stretches it to
 * the row's height.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Special;

public class SpecialFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private final View rootView;
  private final TextView feedIcon;
  private final TextView titleView;

  private OnClickListener clickListener;

  private Special.Feed feed = null;
  private Special.LiveStream stream = null;

  private SpecialFeedViewHolder(View itemView) {
    super(itemView);
    this.rootView = itemView;
    this.feedIcon = itemView.findViewById(R.id.feed_icon);
    this.titleView = itemView.findViewById(R.id.feed_text);

    View selector = itemView.findViewById(R.id.feed_selector);
    // MATCH_PARENT makes the tap area cover the whole row instead of the selector's layout height.
    selector.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    selector.setOnClickListener(this);
  }

  public static SpecialFeedViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new SpecialFeedViewHolder(inflater.inflate(R.layout.cell_special_feed, parent, false));
  }

  private void styleFeed() {
    feedIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed, 0, 0, 0);
  }

  private void styleStream() {
    feedIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_live_stream, 0, 0, 0);
  }

  @Override
  public void onClick(View view) {
    if (clickListener != null) {
      clickListener.onSpecialFeedClicked(feed, stream);
    }
  }

  public SpecialFeedViewHolder setClickListener(OnClickListener clickListener) {
    this.clickListener = clickListener;
    return this;
  }

  public void setFeed(Special.Feed feed, int backgroundColor) {
    // The icon is set only when the holder is fresh or last showed a stream. Feed-to-feed rebinds
    // keep the drawable already in place.
    if (this.feed == null) {
      styleFeed();
    }

    this.feed = feed;
    this.stream = null;

    titleView.setText(feed.title);
    rootView.setBackgroundColor(backgroundColor);
  }

  public void setStream(Special.LiveStream stream, int backgroundColor) {
    // The same rule as in setFeed applies: the stream icon is set only after a feed or on a fresh
    // holder.
    if (this.stream == null) {
      styleStream();
    }

    this.feed = null;
    this.stream = stream;

    titleView.setText(stream.title);
    rootView.setBackgroundColor(backgroundColor);
  }

  public static interface OnClickListener {
    void onSpecialFeedClicked(Special.Feed item, Special.LiveStream stream);
  }
}
