/*
 * Binds a row of two article cells, side by side, into one RecyclerView item. The constructor
 * splits the root LinearLayout into two Holder view groups, fixes both image panels to a single
 * height once, and tags each selector so one onClick can tell the halves apart. setArticle stores
 * both articles for later clicks. It then fills each half through the private setArticle, which
 * sets the title, category, feed icon, premium tag and image. The click listener is optional and
 * is set separately.
 */
package cz.dornetix.blesk.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.blesk.util.ArticleClickListener;
import cz.dornetix.tools.Image;

public class Article2ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * IMAGE_WIDTH and IMAGE_HEIGHT only give the aspect ratio, and integer math computes
     * width*170/280: a measured panel width of 170 px gives 28900/280 = 103 px.
     */
    private static final int IMAGE_WIDTH = 280; // Same ratio as in large article
    private static final int IMAGE_HEIGHT = 170;

    private final Holder holder1;
    private final Holder holder2;
    private Article article1;
    private Article article2;
    private ArticleClickListener clickListener;

    public static Article2ViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return Article2ViewHolder.create(inflater, parent, false);
    }

    public static Article2ViewHolder create(LayoutInflater inflater, ViewGroup parent, boolean heightAsWidth) {
        return new Article2ViewHolder(inflater.inflate(R.layout.cell_article_2, parent, false), heightAsWidth);
    }

    private Article2ViewHolder(View itemView, boolean heightAsWidth) {
        super(itemView);
        Tools.applyFonts(itemView);

        LinearLayout root = (LinearLayout) itemView;
        holder1 = new Holder(root.getChildAt(0));
        holder2 = new Holder(root.getChildAt(1));

        // Set height by measured width (w*170/280) or full width (w).
        itemView.measure(View.MeasureSpec.makeMeasureSpec(cz.dornetix.tools.Tools.getFixedScreenWidth(itemView.getContext()), View.MeasureSpec.EXACTLY), 0);
        // Measuring the whole row with an exact width and an unspecified height lets the panel
        // report its width before any layout pass. The first half's width is used for both panels,
        // so both images share one height.
        int measuredWidth = holder1.imagePanel.getMeasuredWidth();
        int targetHeight = measuredWidth * IMAGE_HEIGHT / IMAGE_WIDTH;
        int imageHeight = heightAsWidth ? measuredWidth : targetHeight;
        holder1.imagePanel.getLayoutParams().height = imageHeight;
        holder2.imagePanel.getLayoutParams().height = imageHeight;

        // Buttons
        View button1 = holder1.root.findViewById(R.id.selector);
        // Tags 0 and 1 are autoboxed Integers that onClick unboxes; any tag other than 0 is
        // treated as the second half.
        button1.setTag(0);
        button1.setOnClickListener(this);
        View button2 = holder2.root.findViewById(R.id.selector);
        button2.setTag(1);
        button2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        if (clickListener != null)
            clickListener.onArticleClicked(pos == 0 ? article1 : article2, pos == 0 ? holder1.imageView : holder2.imageView);
    }

    /**
     * Both articles must be non-null, since the private overload dereferences each one. They are
     * kept so that onClick can report the tapped half's article, together with that half's image
     * view, to the listener.
     */
    public void setArticle(Article article1, Article article2) {
        this.article1 = article1;
        this.article2 = article2;
        setArticle(article1, holder1);
        setArticle(article2, holder2);
    }

    /**
     * Set click listener to {@link ArticleClickListener}.
     *
     * @param listener Click listener, may be null
     */
    public Article2ViewHolder setClickListener(ArticleClickListener listener) {
        clickListener = listener;
        return this;
    }

    private void setArticle(Article article, Holder h) {
        h.titleView.setText(article.getTitle());

        if (TextUtils.isEmpty(article.getCategoryName())) {
            h.categoryView.setVisibility(View.GONE);
        } else {
            h.categoryView.setTextColor(article.getCategoryColorThemed(h.categoryView.getContext()));
            h.categoryView.setText(article.getCategoryName());
            h.categoryView.setVisibility(View.VISIBLE);
        }

        // Holders are recycled, so every branch resets state. The feed icon is set only when no
        // left drawable is present; otherwise all compound drawables are cleared.
        if (article.hasFeed()) {
            Drawable[] drawables = h.categoryView.getCompoundDrawables();
            if (drawables[0] == null)
                h.categoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed, 0, 0, 0);
        } else {
            h.categoryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        h.premiumTag.setVisibility(article.isPremium() ? View.VISIBLE : View.GONE);

        Image.set(article.getImageUrl()).to(h.imageView);
    }

    /**
     * Holder looks up one half's views by id inside that half's own root, so both halves can use
     * the same ids.
     */
    public static class Holder {
        public final View root;
        public final ImageView imageView;
        public final TextView categoryView;
        public final TextView titleView;
        public final View imagePanel;
        public final View premiumTag;

        public Holder(View itemView) {
            root = itemView;
            imagePanel = itemView.findViewById(R.id.image_panel);
            imageView = itemView.findViewById(R.id.image);
            categoryView = itemView.findViewById(R.id.category);
            titleView = itemView.findViewById(R.id.title);
            premiumTag = root.findViewById(R.id.premium_tag);
        }
    }
}
