/*
 * Shows a short article as its time and title inside a grouped card, with the card style also
 * deciding the content padding. Taps on the selector view report the bound article to an
 * ArticleClickListener.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.ui.GroupedCardView;
import cz.dornetix.blesk.util.ArticleClickListener;

public class FlashViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private Article article;
  private ArticleClickListener clickListener;

  private final View contentPanel;
  private final TextView timeView;
  private final TextView titleView;
  private final GroupedCardView cardView;

  private final int padding;

  /**
   * Card margin and corner radius are set once per holder from dimension resources, so they are
   * the same for every article bound later.
   */
  private FlashViewHolder(View rootView) {
    super(rootView);

    contentPanel = rootView.findViewById(R.id.content_panel);
    timeView = rootView.findViewById(R.id.time);
    titleView = rootView.findViewById(R.id.title);
    cardView = rootView.findViewById(R.id.card_view);

    cardView.setBaseMargin((int) rootView.getResources().getDimension(R.dimen.margin_8));
    cardView.setCornerRadius(rootView.getResources().getDimension(R.dimen.corner_radius));

    // Converted to pixels once here and reused by every setArticle call.
    padding = (int) rootView.getContext().getResources().getDimension(R.dimen.margin_4);

    // Apply custom fonts
    Tools.applyFonts(rootView);

    // Set click listener
    rootView.findViewById(R.id.selector).setOnClickListener(this);
  }

  public static FlashViewHolder create(LayoutInflater inflater, ViewGroup parent) {
    View rootView = inflater.inflate(R.layout.cell_flash, parent, false);
    return new FlashViewHolder(rootView);
  }

  @Override
  public void onClick(View v) {
    if (clickListener != null) {
      // The second argument is always null here; a tap before setArticle passes a null article.
      clickListener.onArticleClicked(article, null);
    }
  }

  public void setArticle(Article article, int cardStyle) {
    this.article = article;

    long time = article.getUpdateTime();
    // An update time of 0 is read as never updated, so the publish time is shown instead.
    if (time == 0) {
      time = article.getTime();
    }

    timeView.setText(Tools.formatTime(time));
    titleView.setText(article.getTitle());

    // Every padding branch below sets all four sides, so any style other than 1 or 3 resets
    // padding left by an earlier binding of this recycled cell.
    cardView.setCardStyle(cardStyle);

    // Extra padding at the top for style 1 and at the bottom for style 3
    if (cardStyle == 1)
      contentPanel.setPadding(0, padding, 0, 0);
    else if (cardStyle == 3)
      contentPanel.setPadding(0, 0, 0, padding);
    else
      contentPanel.setPadding(0, 0, 0, 0);
  }

  /**
   * Returns this so the call can be chained after create.
   */
  public FlashViewHolder setClickListener(ArticleClickListener listener) {
    this.clickListener = listener;
    return this;
  }
}
