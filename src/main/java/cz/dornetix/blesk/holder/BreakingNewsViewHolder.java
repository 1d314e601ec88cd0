/*
 * Shows a breaking-news title in a RecyclerView cell and scrolls it sideways in an endless loop
 * when it is wider than the screen. setArticle stores the article for clicks. Only when the title
 * text changes does it write the title and its copy, after which prepareAnimation measures the
 * title and either builds a linear repeating translation or sets none. The animation moves the
 * panel holding both texts. The owner must call onAttachedToWindow to restart a stored animation.
 */
package cz.dornetix.blesk.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.tools.Tools;

public class BreakingNewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final LinearLayout contentPanel;
    private final TextView titleView;
    private final TextView dummyTitleView;
    private Article article;
    private String title;
    private OnClickListener clickListener;
    /**
     * Null when the current title fits on screen; otherwise it holds the animation built for that
     * title, which onAttachedToWindow reuses.
     */
    private TranslateAnimation animation;

    public static BreakingNewsViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new BreakingNewsViewHolder(inflater.inflate(R.layout.cell_breaking_news, parent, false));
    }

    private BreakingNewsViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title);
        dummyTitleView = itemView.findViewById(R.id.title_negative);
        contentPanel = itemView.findViewById(R.id.content);
        itemView.findViewById(R.id.selector).setOnClickListener(this);
        Tools.applyFonts(itemView);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onBreakingNewsClicked(article);
    }

    public void setArticle(Article article, String title) {
        this.article = article;

        // Comparing with the previous title skips rebuilding and restarting the scroll when the
        // same title is bound again, so a running loop isn't reset on rebind.
        if (this.title == null || !this.title.equals(title)) {
            this.title = title;
            titleView.setText(title);
            dummyTitleView.setText(title); // Second copy that follows the title while scrolling

            prepareAnimation();

            if (animation != null) {
                contentPanel.startAnimation(animation);
            } else {
                // A title that fits needs no trailing copy, so the copy is cleared, and a scroll
                // left from an earlier title stops.
                dummyTitleView.setText(null);
                contentPanel.clearAnimation();
            }
        }
    }

    private void prepareAnimation() {
        // measure(0, 0) passes unspecified specs, so the title reports its natural width rather
        // than one limited by the panel. Its margins are then added to get the total space it
        // needs.
        titleView.measure(0, 0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        int titleWidth = titleView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        int screenWidth = cz.dornetix.tools.Tools.getScreenWidth(titleView.getContext());

        if (titleWidth > screenWidth) {
            int dummyLeft = ((ViewGroup.MarginLayoutParams) dummyTitleView.getLayoutParams()).leftMargin;
            // The panel moves left by the title width plus the copy's left margin, minus the
            // title's own left margin, so the copy placed after the title ends where the title
            // began. For example, a 1500 px title, a 40 px gap and a 16 px margin give -1524 px.
            int xTo = -(titleWidth + dummyLeft - params.leftMargin);
            // A 1500 px title on a 1000 px screen scrolls for 7500 ms per cycle, after a 1000 ms
            // start delay.
            int duration = 5000 * titleWidth / screenWidth; // 5000 ms per screen width

            animation = new TranslateAnimation(0, xTo, 0, 0);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(duration);
            animation.setStartOffset(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else
            animation = null;
    }

    public void onAttachedToWindow() {
        if (animation != null)
            contentPanel.startAnimation(animation);
    }

    public void onDetachedFromWindow() {
    }

    /**
     * Set click listener.
     *
     * @param listener Click listener, may be null
     */
    public BreakingNewsViewHolder setClickListener(OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public interface OnClickListener {
        void onBreakingNewsClicked(Article article);
    }
}
