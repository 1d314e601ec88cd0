/*
 * Binds one large article cell (image, category label, title and premium tag) in a RecyclerView
 * item. The constructor caches the views, applies the app fonts, fixes the image panel height once
 * from its measured width at 280:170, and routes selector taps to onClick. setArticle(Article)
 * fills the views of a possibly recycled holder and resets each one it may have changed before.
 * The two-argument overload adds a background colour. Clicks reach the optional listener together
 * with the image view.
 */
package cz.dornetix.blesk.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.Image;

public class ArticleLargeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * With a measured panel width of 360 px, the height is 360*170/280 = 218 px, truncated by
     * integer division.
     */
    public static final int IMAGE_WIDTH = 280;
    public static final int IMAGE_HEIGHT = 170;

    private final View root;
    private final ImageView imageView;
    private final TextView categoryView;
    private final TextView titleView;
    private final View premiumTag;
    private Article article;
    private ArticleClickListener clickListener;

    public static ArticleLargeViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ArticleLargeViewHolder(inflater.inflate(R.layout.cell_article_large, parent, false));
    }

    private ArticleLargeViewHolder(View itemView) {
        super(itemView);
        root = itemView;
        imageView = itemView.findViewById(R.id.image);
        categoryView = itemView.findViewById(R.id.category);
        titleView = itemView.findViewById(R.id.title);
        premiumTag = root.findViewById(R.id.premium_tag);
        Tools.applyFonts(itemView);

        // Set image height by measured width (w*170/280)
        itemView.measure(View.MeasureSpec.makeMeasureSpec(cz.dornetix.tools.Tools.getFixedScreenWidth(itemView.getContext()), View.MeasureSpec.EXACTLY), 0);
        // The panel, not the image view, gets the height. Its width comes from the
        // itemView.measure call above, with the screen width exact and the height unspecified.
        View imagePanel = itemView.findViewById(R.id.image_panel);
        imagePanel.getLayoutParams().height = imagePanel.getMeasuredWidth() * IMAGE_HEIGHT / IMAGE_WIDTH;

        itemView.findViewById(R.id.selector).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onArticleClicked(article, imageView);
    }

    public void setArticle(Article article) {
        this.article = article;
        titleView.setText(article.getTitle());

        // TextUtils.isEmpty covers both null and empty names. Either hides the label with GONE, so
        // it takes no space.
        if (TextUtils.isEmpty(article.getCategoryName())) {
            categoryView.setVisibility(View.GONE);
        } else {
            categoryView.setTextColor(article.getCategoryColorThemed(categoryView.getContext()));
            categoryView.setText(article.getCategoryName());
            categoryView.setVisibility(View.VISIBLE);
        }

        // The feed icon is added only when no left drawable is set yet, and it is removed in every
        // other case, whether or not the category label is shown.
        if (article.hasFeed()) {
            Drawable[] drawables = categoryView.getCompoundDrawables();
            if (drawables[0] == null)
                categoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed, 0, 0, 0);
        } else {
            categoryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        premiumTag.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

        Image.set(article.getImageUrl()).to(imageView);
    }

    public void setArticle(Article article, int color) {
        setArticle(article);
        // -1 and 0 both mean transparent; other values are applied as ARGB colours after all
        // article fields are bound.
        if (color == -1 || color == 0)
            root.setBackgroundResource(android.R.color.transparent);
        else
            root.setBackgroundColor(color);
    }

    /**
     * Set click listener to {@link ArticleClickListener}.
     *
     * @param listener Click listener, may be null
     */
    public ArticleLargeViewHolder setClickListener(ArticleClickListener listener) {
        clickListener = listener;
        return this;
    }
}
