/*
 * Binds a standard article cell, with an optional delete control, in a RecyclerView. create
 * inflates the cell and fixes the image panel height at 280:170 from its measured width. deletable
 * does the same and then inflates the ViewStub that holds the delete view. setArticle fills the
 * title, category, feed icon, premium tag and image, and keeps the article for onClick. onClick
 * reports the article with the image view to the optional listener, and contentView is exposed to
 * callers.
 */
package cz.dornetix.blesk.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.Image;

public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final int IMAGE_WIDTH = 280;
    public static final int IMAGE_HEIGHT = 170;

    private final View root;
    private final ImageView imageView;
    private final TextView categoryView;
    private final TextView titleView;
    private final View premiumTag;
    /**
     * A ViewStub can be inflated only once, so deletable inflates it right after creation and
     * plain create leaves it untouched.
     */
    private final ViewStub deleteStub;
    private Article article;
    private ArticleClickListener clickListener;

    /**
     * Public and non-final, so callers can read or replace it; it holds the view with id content
     * found inside the cell.
     */
    public View contentView;

    public static ArticleViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ArticleViewHolder(inflater.inflate(R.layout.cell_article, parent, false));
    }

    public static ArticleViewHolder deletable(LayoutInflater inflater, ViewGroup parent) {
        ArticleViewHolder holder = create(inflater, parent);
        holder.deleteStub.inflate();
        return holder;
    }

    private ArticleViewHolder(View itemView) {
        super(itemView);
        root = itemView;
        contentView = itemView.findViewById(R.id.content);
        imageView = itemView.findViewById(R.id.image);
        categoryView = itemView.findViewById(R.id.category);
        titleView = itemView.findViewById(R.id.title);
        premiumTag = root.findViewById(R.id.premium_tag);
        deleteStub = root.findViewById(R.id.stub_delete);
        Tools.applyFonts(itemView);

        // Set image height by measured width (w*170/280)
        itemView.measure(View.MeasureSpec.makeMeasureSpec(cz.dornetix.tools.Tools.getFixedScreenWidth(itemView.getContext()), View.MeasureSpec.EXACTLY), 0);
        View imagePanel = itemView.findViewById(R.id.image_panel);
        // For a 360 px measured width, the panel height becomes 360*170/280 = 218 px after integer
        // truncation.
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

        if (TextUtils.isEmpty(article.getCategoryName())) {
            categoryView.setVisibility(View.GONE);
        } else {
            categoryView.setTextColor(article.getCategoryColorThemed(categoryView.getContext()));
            categoryView.setText(article.getCategoryName());
            categoryView.setVisibility(View.VISIBLE);

            // Here the feed icon is handled only inside the branch for a non-empty category. A
            // hidden label keeps whatever compound drawable it had from an earlier bind.
            if (article.hasFeed()) {
                Drawable[] drawables = categoryView.getCompoundDrawables();
                if (drawables[0] == null)
                    categoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed, 0, 0, 0);
            } else {
                categoryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Premium tag visibility is set on each bind because holders are reused across articles.
        premiumTag.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

        Image.set(article.getImageUrl()).to(imageView);
    }

    public void setArticle(Article article, int color) {
        setArticle(article);
        // -1 and 0 fall back to a transparent background; any other value is set as an ARGB
        // colour.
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
    public ArticleViewHolder setClickListener(ArticleClickListener listener) {
        clickListener = listener;
        return this;
    }
}
