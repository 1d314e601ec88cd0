/*
 * Paywall panel shown over a locked article. It fills its title, text and purchase button label
 * from the article_lock object in the purchase config, shows either a login prompt or the
 * signed-in user name, and forwards login and purchase taps to a PurchaseListener. init must run
 * after the child views exist, and refreshLoginPanel only works after init has looked up its
 * views. Attaching the view to a window notifies the ArticleLockListener, so that listener must be
 * set before the panel is attached.
 */
package cz.dornetix.blesk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dornetix.blesk.PurchaseActivity;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.login.CNCLogin;

import org.json.JSONObject;

public class ArticleLock extends FrameLayout {

  public interface ArticleLockListener {
    void onArticleLockVisible();
  }

  public interface PurchaseListener {
    void onLoginPressed();
    void onPurchasePressed();
  }

  private ArticleLockListener lockListener;
  private PurchaseListener purchaseListener;
  private View loginPanel;
  private TextView loggedView;

  public ArticleLock(Context context) {
    super(context);
  }

  public ArticleLock(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ArticleLock(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void init() {
    loginPanel = findViewById(R.id.login_panel);
    loggedView = findViewById(R.id.logged_view);
    refreshLoginPanel();

    Tools.applyFonts(this);

    Button purchaseButton = findViewById(R.id.lock_button);
    purchaseButton.setOnClickListener(v -> {
      if(purchaseListener != null) {
        purchaseListener.onPurchasePressed();
      }
    });
    findViewById(R.id.button_login).setOnClickListener(v -> {
      if(purchaseListener != null) {
        purchaseListener.onLoginPressed();
      }
    });

    try {
      // A parse error or a missing article_lock object ends this step early, and every label not
      // yet set keeps its layout default.
      JSONObject purchaseData = new JSONObject(ConfigManager.getPurchaseData());
      JSONObject lockData = purchaseData.getJSONObject("article_lock");
      ((TextView)findViewById(R.id.lock_title)).setText(lockData.optString("title", getContext().getString(R.string.purchase_title)));
      // The lock text is optional; its view keeps its layout visibility unless non-empty text is
      // highlighted into it.
      String txt = lockData.optString("text");
      if(!TextUtils.isEmpty(txt)) {
        TextView tv = findViewById(R.id.lock_text);
        PurchaseActivity.hilightText(txt, tv, tv.getCurrentTextColor());
        tv.setVisibility(View.VISIBLE);
      }
      String button = lockData.optString("button");
      if(!TextUtils.isEmpty(button)) {
        purchaseButton.setText(button);
      }
    } catch (Exception ex) {
      //Load config error
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // This fires on every attach, so a panel that is detached and attached again reports itself as
    // visible again.
    if(lockListener != null) {
      lockListener.onArticleLockVisible();
    }
  }

  public void refreshLoginPanel() {
    if(CNCData.isLoggedIn()) {
      String userName;
      // The name comes from the CNC login library when that login is enabled in config, otherwise
      // from stored settings.
      if(ConfigManager.isCNCLoginEnabled()) {
        userName = CNCLogin.getUserName();
      } else {
        userName = SettingsManager.getUserName(getContext());
      }
      loggedView.setVisibility(View.VISIBLE);
      loginPanel.setVisibility(View.GONE);
      loggedView.setText(getResources().getString(R.string.menu_logged_as,userName));
    } else {
      loggedView.setVisibility(View.GONE);
      loginPanel.setVisibility(View.VISIBLE);
    }
  }

  public void setLockListener(ArticleLockListener lockListener) {
    this.lockListener = lockListener;
  }

  public void setPurchaseListener(PurchaseListener purchaseListener) {
    this.purchaseListener = purchaseListener;
  }
}
