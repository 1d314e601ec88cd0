/*
 * Collects the app's static UI helpers: applying tagged fonts and the chosen night mode,
 * formatting article dates, routing deep links to the purchase, login, article, live feed and tag
 * screens, and parsing colors. It also holds a one-second click throttle and a family of dialog
 * and snackbar helpers. Most showMessage and setErrorMessage overloads resolve string resources
 * and default labels, then pass everything to the seven-argument showMessage that builds the
 * dialog. The click throttle is static state shared by every caller in the process, and
 * resetClickAllowed clears it so the next click is accepted.
 */
package cz.dornetix.blesk.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.blesk.App;
import cz.dornetix.blesk.ArticleActivity;
import cz.dornetix.blesk.CategoryActivity;
import cz.dornetix.blesk.FeedActivity;
import cz.dornetix.blesk.PurchaseActivity;
import cz.dornetix.blesk.R;
import cz.dornetix.blesk.model.Article;
import cz.dornetix.blesk.model.Category;
import cz.dornetix.blesk.model.Feed;
import cz.dornetix.tools.DataResponse;

import java.util.Calendar;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Static helpers for this app, layered over cz.dornetix.tools.Tools so that both sets are
 * reachable through one class name.
 */
public class Tools extends cz.dornetix.tools.Tools {

  /**
   * Set custom fonts to all views and subviews <br>
   *
   * @param v parent view <br>
   */

  public static void applyFonts(View v) {
    // Any failure, such as a non-numeric tag or an index outside App.FONTS, is swallowed here.
    // Each child goes through its own call, so only the failing view is skipped and its siblings
    // are still styled.
    try {
      if (v instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					applyFonts(child);
				}
      } else if (v instanceof TextView && v.getTag() != null){
        // The tag is read with Integer.decode, so "2", "0x2" and "#2" all select App.FONTS[2].
        String tag = v.getTag().toString();
        int fontId = Integer.decode(tag);
        ((TextView) v).setTypeface(App.FONTS[fontId]);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Apply selected UI theme configuration
   * @param activity Activity for configuration
   */
  public static void applyThemeSettings(Activity activity) {
    int themeId = SettingsManager.getThemeId(activity);
    if (themeId == App.THEME_SYSTEM) {
      // On Android 10 and later there is a system dark setting to follow; older releases instead
      // turn dark mode on with battery saver.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        //Use system theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
      } else {
        //Follow battery saver
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
      }
    } else {
      //User selected fixed theme
      AppCompatDelegate.setDefaultNightMode(themeId == App.THEME_LIGHT ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
    }
    //Log theme info for analytics
    boolean systemLight = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
    // Reports system_light or system_dark for the system choice, based on the activity's current
    // night flag. Fixed choices report light or dark, and any other id reports unknown.
    Analytics.setThemeType(themeId==App.THEME_SYSTEM?(systemLight?"system_light":"system_dark"):themeId==App.THEME_LIGHT?"light":themeId==App.THEME_DARK?"dark":"unknown");
  }

  public static String formatDate(long timestamp, long timestampUpdate, Context context) {
    boolean wasUpdated = false;
    // A non-zero update time replaces the publish time and switches the today and yesterday
    // strings to their updated variants; the other two formats look the same either way.
    if (timestampUpdate != 0) {
      timestamp = timestampUpdate;
      wasUpdated = true;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    Calendar curCal = Calendar.getInstance();

    String text = "";
    if (DateUtils.isToday(timestamp)) { // dnes
      text = context.getString(wasUpdated ? R.string.date_updated_today : R.string.date_today, DateFormat.format("kk:mm", cal));
    } else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) { // včera
      text = context.getString(wasUpdated ? R.string.date_updated_yesterday : R.string.date_yesterday, DateFormat.format("kk:mm", cal));
    } else if (curCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) { // dny v aktuálním roce
      text = capitalize(DateFormat.format("EEEE d. MMMM • kk:mm", cal).toString());
    } else { // ostatní
      text = DateFormat.format("d. MMMM yyyy • kk:mm", cal).toString();
    }
    return text;
  }

  public static String formatTime(long timestamp) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    return DateFormat.format("kk:mm", cal).toString();
  }

  public static ProgressDialog getLoadingDialog(Context c) {
    ProgressDialog dialog = new ProgressDialog(c, R.style.ProgressDialog);
    // It can't be cancelled by the user, so the caller must dismiss it.
    dialog.setCancelable(false);
    dialog.setMessage(c.getString(R.string.please_wait));
    return dialog;
  }

  public static boolean handleDeepLink(String uri, Activity act) {
    String url = "";
    try{
      // A trailing slash is ensured so every path segment, including the last, ends with a slash
      // that the index searches below can find.
      url = uri.endsWith("/") ? uri : uri+"/";
      url = url.replace("newsapp://", "");
      //Remove well known urls
      url = url.replace("https://www.news.example/aplikace/", "");
      // After the scheme and the known site prefixes are removed, only the relative path remains,
      // such as clanek/123/.
      url = url.replace("https://www.news.example/", "");
      if(url.startsWith("premium/")) {
        //Show In App purchases
        String tmpConfigKey = url.replace("premium/", "");
        tmpConfigKey = tmpConfigKey.replace("/", "");
        if(TextUtils.isEmpty(tmpConfigKey)) {
          PurchaseActivity.show(act, null);
        } else {
          PurchaseActivity.show(act, ConfigManager.getString(tmpConfigKey));
        }
        return true;
      } else if(url.equals("prihlaseni/")) {
        //Show login
        CNCData.login(act);
        return true;
      } else if(url.startsWith("clanek/")) {
        //Open article
        int idAStartIdx = url.indexOf("/", 1)+1;
        int idAEndIdx = url.indexOf("/", idAStartIdx);
        if(idAEndIdx > 0) {
          int aId = 0;
          try {
            //Article by classic url
            String tmpId = url.substring(idAStartIdx, idAEndIdx);
            aId = Integer.decode(tmpId);
          } catch (Exception e) {
          }
          // A non-numeric first segment, such as a slug, leaves aId at zero, so the next segment
          // is tried: clanek/some-title/456/ yields 456.
          if(aId == 0) {
            //Try the next path segment
            try {
              idAStartIdx = idAEndIdx+1;
              idAEndIdx = url.indexOf("/", idAStartIdx);
              String tmpId = url.substring(idAStartIdx, idAEndIdx);
              aId = Integer.decode(tmpId);
            } catch(Exception e) {
            }
          }
          if(aId != 0) {
            // Only the id is known here, so the article's edit time is stamped with the current
            // time before it opens.
            Article article = new Article(aId, 1);
            article.setLastEditTime(System.currentTimeMillis());
            ArticleActivity.openArticle(article, act);
            return true;
          }
        }
      } else if(url.startsWith("online/")) {
        //Open live feed
        int idAStartIdx = url.indexOf("/", 1)+1;
        int idAEndIdx = url.indexOf("/", idAStartIdx);
        if(idAEndIdx > 0) {
          //Feed by url
          String tmpId = url.substring(idAStartIdx, idAEndIdx);
          // A non-numeric id throws here and is caught by the outer handler, which returns false.
          int fId = Integer.decode(tmpId);
          FeedActivity.show(new Feed.Info(fId, 1, null), act);
          return true;
        }
      } else if(url.startsWith("tag/")) {
        //Open tag/category
        int catAStartIdx = url.indexOf("/", 1)+1;
        int catAEndIdx = url.indexOf("/", catAStartIdx);
        if(catAEndIdx > 0) {
          //Category by url
          String catAlias = url.substring(catAStartIdx, catAEndIdx);
          // The tag segment is passed unchanged to Category.fromTag.
          Category cat = Category.fromTag(catAlias);
          CategoryActivity.show(cat, act);
          return true;
        }
      }
    } catch (Exception e) {
    }
    // Reached for unrecognized paths, segments without a closing slash, an article path with no
    // numeric id, and any exception.
    return false;
  }

  public static boolean isClickAllowed() {
    // Only an accepted click moves lastClickTime, so the window counts from the last accepted
    // click: clicks at 0, 600 and 1100 ms give true, false, true.
    if (System.currentTimeMillis() - lastClickTime > 1000) {
      lastClickTime = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  private static long lastClickTime = 0;

  public static boolean isDarkThemeEnabled(Context context) {
    int themeId = SettingsManager.getThemeId(context);
    boolean systemLight = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
    // An unrecognized theme id is reported as light.
    if(themeId == App.THEME_SYSTEM) {
      return !systemLight;
    } else if(themeId == App.THEME_LIGHT) {
      return false;
    } else if(themeId == App.THEME_DARK) {
      return true;
    }
    return false;
  }

  public static boolean isViewFullyInView(View parentView, View v) {
    int[] pos1 = new int[2];
    int[] pos2 = new int[2];
    parentView.getLocationInWindow(pos1);
    v.getLocationInWindow(pos2);

    // Both positions are in window coordinates, so this is plain rectangle containment; a child
    // that crosses any edge of the parent returns false.
    return pos2[0] >= pos1[0] && pos2[1] >= pos1[1] && pos2[0]+v.getWidth() <= pos1[0]+parentView.getWidth() && pos2[1]+v.getHeight() <= pos1[1]+parentView.getHeight();
  }

  public static String limitStringLength(String s) {
    // Keeps the first 100 chars; null and shorter strings come back unchanged.
    if(s!=null && s.length() > 100) {
      return s.substring(0, 100);
    }
    return s;
  }

  public static void openAppInStore(Context context) {
    openAppInGooglePlay(context.getPackageName(), context);
  }

  public static void openUrlInChromeCustomTab(String url, Context context) {
    try {
      CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
      intent.launchUrl(context, Uri.parse(url));
    } catch(Exception e) {
      // Any failure while building or launching the custom tab falls back to the inherited
      // openUrl.
      cz.dornetix.tools.Tools.openUrl(url, context);
    }
  }

  public static void resetClickAllowed() {
    lastClickTime = 0;
  }

  public static int parseColorString(String hexColor, int defaultColor) {
    int color = 0;
    if(!TextUtils.isEmpty(hexColor)) {
      try {
        // The OR forces full alpha, so "FF0000" gives 0xFFFF0000, and an eight-digit value has its
        // alpha byte overridden. A leading # makes parseLong throw.
        color = (int)(0xFF000000 | Long.parseLong(hexColor, 16));
      } catch (Exception e) {
        //Color parse error
      }
    }
    // A parsed value is never zero after the OR, so zero here means empty or unparsable input.
    // defaultColor is a color resource id, resolved against the application.
    if(color == 0) {
      return ContextCompat.getColor(App.getInstance(), defaultColor);
    }
    return color;
  }

  public static void setErrorMessage(DataResponse reponse, Context context) {
    String msg = reponse.getMessage();
    if (msg == null) {
      // When the response carries no message, the text DataManager maps from the result code is
      // used instead; the title always shows the code.
      msg = DataManager.getErrorMessage(reponse.getResultCode(), context);
    }
    showMessage(context.getString(R.string.error_with_code,reponse.getResultCode()), msg, null, context);
  }

  public static void showMessage(int msgRId, Context context) {
    showMessage(null, context.getString(msgRId), context);
  }

  public static void showMessage(String msg, Context context) {
    showMessage(null, msg, context);
  }

  public static void showSnackBar(String msg, CoordinatorLayout coordinatorLayout) {
    showSnackBar(msg, coordinatorLayout, android.R.string.ok, null);
  }

  public static boolean showSnackBarResult(int result, Fragment fragment) {
    View root = fragment.getView();
    if(root instanceof CoordinatorLayout) {
      // The snackbar appears only when the fragment's root view is a CoordinatorLayout and the
      // code maps to a message. The return value tells the caller whether anything was shown.
      String msg = DataManager.getErrorMessage(result, root.getContext());
      if(msg != null) {
        showSnackBar(msg, (CoordinatorLayout) root);
        return true;
      }
    }
    return false;
  }

  public static void showSnackBar(String msg, CoordinatorLayout coordinatorLayout, int labelResId, View.OnClickListener listener) {
    Snackbar snack = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT).setAction(labelResId, listener);
    int backgroundColor = ContextCompat.getColor(coordinatorLayout.getContext(), R.color.primary);
    snack.setBackgroundTint(backgroundColor);
    snack.show();
  }

  public static boolean isClickAllowed(Activity activity) {
    // A finishing activity refuses the click without touching the shared throttle.
    return !activity.isFinishing() && isClickAllowed();
  }

  public static void showMessage(int titleRId, int msgRId, Context context) {
    showMessage(context.getString(titleRId), context.getString(msgRId), context.getString(android.R.string.ok), null, null, null, context);
  }

  public static void setErrorMessage(String msg, Context context) {
    showMessage(context.getString(R.string.error), msg, null, context);
  }

  public static void showMessage(String title, String message, Context context) {
    showMessage(title, message, context.getString(android.R.string.ok), null, null, null, context);
  }

  public static void setErrorMessage(int code, String msg, Context context) {
    showMessage(context.getString(R.string.error_with_code, code), msg, null, context);
  }

  public static void showMessage(int titleRId, int msgRId, View.OnClickListener positiveListener, Context context) {
    showMessage(context.getString(titleRId), context.getString(msgRId), context.getString(android.R.string.ok), positiveListener, null, null, context);
  }

  public static void showMessage(String title, String message, View.OnClickListener positiveListener, Context context) {
    showMessage(title, message, context.getString(android.R.string.ok), positiveListener, null, null, context);
  }

  public static void showMessage(int titleRId, int msgRId, int positiveLabelRId, View.OnClickListener positiveListener, int negativeLabelRId, View.OnClickListener negativeListener, Context context) {
    showMessage(context.getString(titleRId), context.getString(msgRId), context.getString(positiveLabelRId), positiveListener, context.getString(negativeLabelRId), negativeListener, context);
  }

  public static void showMessage(String title, String message, String positiveLabel, View.OnClickListener positiveListener, String negativeLabel, View.OnClickListener negativeListener, Context context) {
    AlertDialog.Builder adb = new AlertDialog.Builder(context, R.style.DialogTheme);
    adb.setTitle(title);
    adb.setMessage(message);
    // A null label leaves that button off the dialog entirely. A null listener keeps the button,
    // which then only closes the dialog.
    if (positiveLabel != null) {
      adb.setPositiveButton(positiveLabel, (dialog, which) -> {
        // Listeners receive null instead of a view, so they must not use their argument.
        if(positiveListener!=null) positiveListener.onClick(null);
      });
    }
    if (negativeLabel != null) {
      adb.setNegativeButton(negativeLabel, (dialog, which) -> {
        if(negativeListener!=null) negativeListener.onClick(null);
      });
    }
    Dialog d = adb.create();
    // Only outside touches are blocked; the dialog otherwise keeps the builder's default cancel
    // behaviour.
    d.setCanceledOnTouchOutside(false);
    d.show();
  }


  /**
   * Widens the area that takes a view's touches by the margin on every side, through a
   * TouchDelegate on its parent once the view is laid out.
   */
  public static void setTouchMargin(final View view, final float margin) {
    // Posting waits until the view is laid out, so getHitRect returns real bounds in the parent's
    // coordinates. A view without a View parent is left alone.
    view.post(() -> {
      if (!(view.getParent() instanceof View)) {
        return;
      }
      Rect area = new Rect();
      view.getHitRect(area);
      int m = Math.round(margin);
      // A negative inset grows the rect: margin 8.4 rounds to 8, and a 40 by 40 hit rect becomes
      // 56 by 56.
      area.inset(-m, -m);
      ((View) view.getParent()).setTouchDelegate(new TouchDelegate(area, view));
    });
  }
}
