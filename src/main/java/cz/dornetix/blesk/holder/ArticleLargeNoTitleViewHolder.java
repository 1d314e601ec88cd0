/*
 * Shows a single article as an image alone, in a RecyclerView cell whose image height is fixed at
 * construction from the measured width, at a 640:427 ratio. setArticle keeps the article for
 * onClick, loads its image and sets the cell background. Taps on the selector view go to the
 * optional ArticleClickListener together with the image view.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

public class ArticleLargeNoTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 427;

    private final ImageView imageView;
    private Article article;
    private ArticleClickListener clickListener;

    public static ArticleLargeNoTitleViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ArticleLargeNoTitleViewHolder(inflater.inflate(R.layout.cell_article_large_no_title, parent, false));
    }

    private ArticleLargeNoTitleViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image);

        // Set image height by measured width (w*427/640)
        itemView.measure(View.MeasureSpec.makeMeasureSpec(Tools.getFixedScreenWidth(itemView.getContext()), View.MeasureSpec.EXACTLY), 0);
        // For example, a measured width of 1080 px gives 1080*427/640 = 720 px after integer
        // division.
        imageView.getLayoutParams().height = imageView.getMeasuredWidth() * IMAGE_HEIGHT / IMAGE_WIDTH;

        itemView.findViewById(R.id.selector).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Before setArticle has run, the stored article is null and is passed on as null.
        if (clickListener != null)
            clickListener.onArticleClicked(article, imageView);
    }

    public void setArticle(Article article, int color) {
        this.article = article;
        Image.set(article.getImageUrl()).to(imageView);

        // Both -1 and 0 select a transparent background; every other int is applied directly as an
        // ARGB colour.
        if (color == -1 || color == 0)
            itemView.setBackgroundResource(android.R.color.transparent);
        else
            itemView.setBackgroundColor(color);
    }

    /**
     * Set click listener to {@link ArticleClickListener}.
     *
     * @param listener Click listener, may be null
     */
    public ArticleLargeNoTitleViewHolder setClickListener(ArticleClickListener listener) {
        clickListener = listener;
        return this;
    }
}
