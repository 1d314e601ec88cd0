/*
 * Callback for a tapped article, passing the article and the image view shown for it.
 */
package cz.dornetix.blesk.util;

import android.widget.ImageView;

import cz.dornetix.blesk.model.Article;

public interface ArticleClickListener {
    void onArticleClicked(Article article, ImageView view);
}
