/*
 * Article options popup with share, save and font size controls, shown and hidden with animations
 * over a fade panel that dismisses it when tapped. init must run once after the children are
 * inflated. It hides the menu, measures it, and pins the content panel and its sibling panels to
 * the content's natural width so the animations work on a fixed size. The animating flag, set by
 * both animations, makes isShowing false mid-animation, so taps on the fade panel cannot start a
 * second dismiss. Button taps go straight to the ArticleMenuListener when one is set.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dornetix.blesk.R;

public class ArticleMenu extends RelativeLayout {

  public interface ArticleMenuListener {
    void onMinusPressed();
    void onPlusPressed();
    void onSaveArticle();
    void onShareArticle();
  }

  /**
   * True between the start and the end of the show or dismiss animation.
   */
  private boolean animating = false;
  private ArticleMenuListener listener;
  private ImageView savedIcon;
  private TextView savedLabel;
  private LinearLayout sizeMeterView;
  private View menuView;

  public ArticleMenu(Context context) {
    super(context);
  }

  public ArticleMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ArticleMenu(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void dismiss() {
    Animation exitAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.menu_hide);
    exitAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        animating = true;
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        // The view is hidden only once the exit animation ends, so it stays visible while it
        // animates out.
        setVisibility(View.GONE);
        animating = false;
      }
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    menuView.startAnimation(exitAnim);
  }

  public void init() {
    setVisibility(View.GONE);
    // Zero width and height specs are UNSPECIFIED, so the children report their natural size even
    // while the menu is GONE.
    measure(0,0);
    View fadePanel = findViewById(R.id.menu_fade_panel);
    fadePanel.setOnClickListener(v -> {
      if(isShowing()) {
        dismiss();
      }
    });

    menuView = findViewById(R.id.menu_root_panel);
    View menuContent = menuView.findViewById(R.id.menu_content_panel);
    //Fix content size to its measured size
    int menuWidth = menuContent.getMeasuredWidth();
    int menuHeight = menuContent.getMeasuredHeight();
    menuContent.getLayoutParams().width = menuWidth;
    menuContent.getLayoutParams().height = menuHeight;
    // With the content size fixed, the divider lines can fill it without changing how it measures.
    menuContent.findViewById(R.id.menu_line_h).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    menuContent.findViewById(R.id.menu_line_v).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    findViewById(R.id.menu_arrow_panel).getLayoutParams().width = menuWidth;
    RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) findViewById(R.id.menu_arrow).getLayoutParams();
    // The arrow is pinned to the right of a panel as wide as the content, matching the
    // right-anchored margin that setPosition applies.
    arrowParams.addRule(ALIGN_PARENT_RIGHT);
    findViewById(R.id.menu_panel).getLayoutParams().width = menuWidth;

    sizeMeterView = findViewById(R.id.font_size_meter);
    savedIcon = findViewById(R.id.menu_icon_save);
    savedLabel = findViewById(R.id.menu_save_label);

    findViewById(R.id.menu_share).setOnClickListener(v -> {
      if(listener != null) {
        listener.onShareArticle();
      }
    });
    findViewById(R.id.menu_save).setOnClickListener(v -> {
      if(listener != null) {
        listener.onSaveArticle();
      }
    });
    findViewById(R.id.menu_size_minus).setOnClickListener(v -> {
      if(listener != null) {
        listener.onMinusPressed();
      }
    });
    findViewById(R.id.menu_size_plus).setOnClickListener(v -> {
      if(listener != null) {
        listener.onPlusPressed();
      }
    });
  }

  public boolean isShowing() {
    return getVisibility() == View.VISIBLE && !animating;
  }

  public void setArticleSaved(boolean saved) {
    savedIcon.setImageResource(saved?R.drawable.ic_menu_saved:R.drawable.ic_save);
    savedLabel.setText(saved?R.string.saved:R.string.save);
  }

  public void setFontSize(int sizeId) {
    for(int i = 0; i < sizeMeterView.getChildCount(); i++) {
      // Enables the children up to and including sizeId: sizeId 2 with five steps enables the
      // first three.
      sizeMeterView.getChildAt(i).setEnabled(i<=sizeId);
    }
  }

  public void setListener(ArticleMenuListener listener) {
    this.listener = listener;
  }

  public void setPosition(int xFromRight, int yFromTop) {
    LayoutParams lp = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
    // Only the margins change and no layout is requested, so the change shows on the next layout
    // pass, such as the one show() triggers by making the menu visible.
    lp.setMargins(0, yFromTop, xFromRight, 0);
  }

  public void show() {
    // The menu is made visible before the animation starts so the enter animation has something to
    // draw.
    setVisibility(View.VISIBLE);
    Animation enterAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.menu_show);
    enterAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        animating = true;
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        animating = false;
      }
      @Override
      public void onAnimationRepeat(Animation animation) {}
    });
    menuView.startAnimation(enterAnim);
  }
}
