/*
 * Shows a subscription offer screen built from a JSON description and handles the purchase,
 * restore and login actions on it. The static show methods start it for a result only while no
 * subscription is active, optionally passing the JSON; without it, onCreate falls back to the
 * configured purchase data. initView turns the JSON into promo and product views, or switches to
 * an error panel whose retry button refreshes the config and rebuilds the screen. Product buttons
 * go through a terms dialog to the billing manager, whose callbacks show and hide a loading
 * dialog. The purchase-finished, subscription-refresh and login-result callbacks end the activity
 * with RESULT_OK once the subscription is active.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import cz.dornetix.billing.BillingManager;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.SubscriptionManager;
import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the subscription listener between onResume and onPause, and as the billing
 * purchase listener between onCreate and onDestroy.
 */
public class PurchaseActivity extends BaseActivity implements SubscriptionManager.SubscriptionListener, BillingManager.PurchaseListener {

    /**
     * Intent extra key for the offer JSON; when it is absent, onCreate loads the purchase data
     * from ConfigManager instead.
     */
    private static final String KEY_DATA = "pd";

    /**
     * Set by onRestorePurchasesPressed so that the next successful onPurchaseFinished can report a
     * restore that found no active subscription, after which it is cleared.
     */
    private boolean restoringPurchases = false;

    private View scrollView;
    private View contentView;
    private TextView loggedView;
    private View loginPanel;

    private View errorPanel;
    private Button errorButton;
    private TextView errorTextView;

    /**
     * Shown by onPurchaseStarted and dismissed on a successful finish or in onDestroy.
     */
    private Dialog loadingDialog;

    private BillingManager billingManager;

    /// Text mezi dvěma znaky "|" obarví a zvýrazní tučně, znaky "|" z textu odstraní
    public static void hilightText(String text, TextView textView, int color) {
        // Empty or null text leaves the view's current text untouched.
        if(TextUtils.isEmpty(text)){
            return;
        }
        int startHilight = -1;
        int endHilight = -1;
        // Example: "Get |all| now" gives start 4 and second pipe at 8, decremented to 7 because
        // removing the first pipe shifts the rest left by one; the stripped text "Get all now" is
        // then spanned from 4 to 7, covering "all".
        startHilight = text.indexOf("|");
        if (startHilight >= 0) {
            endHilight = text.indexOf("|", startHilight+1);
            // With only one pipe, endHilight stays -1, so the text is shown unchanged, pipe
            // included, and without any span.
            if(endHilight >= 0){
                endHilight--;
                text = text.replace("|", "");
            }
        }
        Spannable span = new SpannableString(text);
        if(startHilight >= 0 && endHilight >=0){
            span.setSpan(new ForegroundColorSpan(color), startHilight, endHilight, 0);
            span.setSpan(new StyleSpan(Typeface.BOLD), startHilight, endHilight, 0);
        }
        textView.setText(span);
    }

    /**
     * force marks that data came from ConfigManager rather than the intent; it selects the error
     * text and whether the error panel offers a retry button.
     */
    private void initView(String data, boolean force) {
        if(TextUtils.isEmpty(data)){
            showErrorMessage(getString(force ? R.string.error_purchase_data : R.string.error_offer_expired), force);
            // The exception is thrown and caught at once only so that Crashlytics records a
            // non-fatal report with a stack trace while the error panel is shown.
            try {
                throw new RuntimeException("Empty purchase screen, baseOffer: " + force);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Restores the content view in case an earlier call, such as before a retry, had
            // switched to the error panel.
            scrollView.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);

            try {
                JSONObject obj = new JSONObject(data);
                final LayoutInflater inflater = LayoutInflater.from(this);

                TextView labelTextView = findViewById(R.id.label);
                // Missing label and title keys fall back to string resources, so an offer JSON may
                // omit them.
                labelTextView.setText(obj.optString("label", getString(R.string.premium_get)));

                TextView titleTextView = findViewById(R.id.title);
                titleTextView.setText(obj.optString("title", getString(R.string.purchase_title)));

                /// PROMO
                LinearLayout promoPanel = findViewById(R.id.promo_panel);
                JSONArray promo = obj.optJSONArray("promo");
                if(promo != null){
                    for(int i = 0; i < promo.length(); i++){
                        JSONObject item = promo.getJSONObject(i);
                        String title = item.optString("title");
                        JSONArray arr = item.optJSONArray("items");
                        // A promo group with no items is skipped entirely, including its title.
                        if(arr != null && arr.length() > 0) {

                            if(!TextUtils.isEmpty(title)) {
                                TextView tv = (TextView) inflater.inflate(R.layout.purchase_promo_title, promoPanel, false);
                                if(i > 0) {
                                    // Every group after the first gets a smaller title; the
                                    // dimension in pixels is divided by the density because
                                    // setTextSize(float) takes scaled units.
                                    tv.setTextSize(getResources().getDimension(R.dimen.text_small) / getResources().getDisplayMetrics().density);
                                }
                                tv.setText(title);
                                promoPanel.addView(tv);
                            }
                            for(int j = 0; j < arr.length(); j++){
                                String itemText = arr.getString(j);
                                TextView tv = (TextView) inflater.inflate(R.layout.purchase_promo_item, promoPanel, false);
                                // Promo items keep the layout's own text color for the highlighted
                                // part, only adding bold.
                                hilightText(itemText, tv, tv.getCurrentTextColor());
                                promoPanel.addView(tv);
                            }
                        }
                    }
                }

                LinearLayout productPanel = findViewById(R.id.product_panel);
                JSONArray products = obj.optJSONArray("products");
                if(products != null){
                    for(int i = 0; i < products.length(); i++){
                        JSONObject item = products.getJSONObject(i);
                        final String productId = item.optString("id");
                        String itemTitle = item.optString("title");
                        String subtitle = item.optString("subtitle");
                        String itemPrice = item.optString("price");
                        String duration = item.optString("duration");
                        String text = item.optString("text");
                        String label = item.optString("label");
                        String buttonText = item.optString("button");
                        final String url = item.optString("url");
                        JSONArray feat = item.optJSONArray("feature");

                        View v = inflater.inflate(R.layout.purchase_cell, productPanel, false);

                        TextView title = v.findViewById(R.id.title);
                        title.setText(itemTitle);
                        // Each optional field hides its view when empty, so a product may supply
                        // any subset of the keys.
                        title.setVisibility(TextUtils.isEmpty(itemTitle) ? View.GONE : View.VISIBLE);

                        TextView subtitleTextView = v.findViewById(R.id.subtitle);
                        hilightText(subtitle, subtitleTextView, subtitleTextView.getCurrentTextColor());
                        subtitleTextView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

                        TextView price = v.findViewById(R.id.price);
                        price.setText(itemPrice);
                        price.setVisibility(TextUtils.isEmpty(itemPrice) ? View.GONE : View.VISIBLE);

                        TextView durationTextView = v.findViewById(R.id.duration);
                        durationTextView.setText(duration);
                        durationTextView.setVisibility(TextUtils.isEmpty(duration) ? View.GONE : View.VISIBLE);

                        TextView textTextView = v.findViewById(R.id.text);
                        // Unlike the other highlights, this uses the app text color rather than
                        // the view's current color.
                        hilightText(text, textTextView, ContextCompat.getColor(this, R.color.text));
                        textTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

                        // A non-empty label reveals the featured tag and pushes the cell content
                        // down, with a smaller offset on phones than on other devices.
                        if(!TextUtils.isEmpty(label)){
                            v.findViewById(R.id.featured_tag).setVisibility(View.VISIBLE);
                            TextView featuredLabel = v.findViewById(R.id.featured_label);
                            int padding = 0;
                            featuredLabel.setText(label);
                            if(Tools.isPhoneDevice(this)) {
                                padding = (int) getResources().getDimension(R.dimen.margin_4);
                            } else {
                                padding = (int) getResources().getDimension(R.dimen.margin_12);
                            }
                            v.findViewById(R.id.content).setPadding(0,padding,0,0);
                        }

                        LinearLayout fp = v.findViewById(R.id.feature_panel);
                        // Without a feature array the panel is hidden; an empty array leaves it
                        // visible with no items.
                        if(feat != null){
                            for(int j = 0; j < feat.length(); j++){
                                String item1 = feat.getString(j);
                                TextView f = (TextView) inflater.inflate(R.layout.purchase_feat_item, productPanel, false);
                                hilightText(item1, f, f.getCurrentTextColor());
                                fp.addView(f);
                            }
                        } else {
                            fp.setVisibility(View.GONE);

                        }

                        Button button = v.findViewById(R.id.button);
                        // An empty button key keeps the button text from the layout.
                        if(!TextUtils.isEmpty(buttonText)){
                            button.setText(buttonText);
                        }
                        button.setOnClickListener(view -> {
                            if (cz.dornetix.blesk.tools.Tools.isClickAllowed(this)) {
                                // A product with a URL opens it in a Chrome custom tab instead of
                                // the in-app purchase flow.
                                if (TextUtils.isEmpty(url)) {
                                    onPurchasePressed(productId);
                                } else {
                                    cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab(url, view.getContext());
                                }
                            }
                        });
                        productPanel.addView(v);
                    }
                }

                // Login results come back through onActivityResult, which refreshes the login
                // panel.
                findViewById(R.id.button_login).setOnClickListener(view -> CNCData.login(this));
                findViewById(R.id.restore_purchases).setOnClickListener(view -> {
                    if (cz.dornetix.blesk.tools.Tools.isClickAllowed(this)) {
                        onRestorePurchasesPressed();
                    }
                });


                // iKiosek
                TextView iKiosekInfo = findViewById(R.id.title_ikiosek);
                // The same pipe highlighting is applied to a string resource, here in the primary
                // color.
                hilightText(getString(R.string.purchase_wont_get), iKiosekInfo, ContextCompat.getColor(this, R.color.primary));
                iKiosekInfo.setOnClickListener(view -> cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab("https://www.ikiosek.cz/vydani/1041-blesk", PurchaseActivity.this));

            } catch (Exception e) {
                // The raw JSON is attached as a Crashlytics key so the failing payload can be seen
                // with the report; the error panel then shows no retry button.
                FirebaseCrashlytics.getInstance().setCustomKey("purchase_screen_android", data);
                FirebaseCrashlytics.getInstance().recordException(e);
                showErrorMessage(getString(R.string.error_purchase_data), false);
            }
        }

        // Runs on both the success and error paths, so fonts also apply to the error panel.
        cz.dornetix.blesk.tools.Tools.applyFonts(findViewById(R.id.activity_purchase));
    }
    private void onFreeSubscriptionClicked(View view) {
        if (cz.dornetix.blesk.tools.Tools.isClickAllowed()) {
            SubscriptionManager.getInstance().setFreeSubscription(this);
        }
    }

    private void onGalaxyAppsClicked(View view) {
        Tools.openAppInGalaxyApps("com.example.newsapp.galaxy", this);
    }


    private void setPurchaseTermsDialog(final String sku) {
        LayoutInflater li = getLayoutInflater();
        View v = li.inflate(R.layout.purchase_terms, findViewById(R.id.content_panel), false);
        TextView termsTextView = v.findViewById(R.id.terms);
        termsTextView.setPaintFlags(termsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsTextView.setOnClickListener(view -> cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab("https://www.publisher.example/uzivani-sluzby", PurchaseActivity.this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.purchase_terms_dialog);
        builder.setView(v);
        builder.setPositiveButton(R.string.agree, (dialog, which) -> {
            dialog.dismiss();
            // The purchase starts only after the user agrees; progress is reported through
            // onPurchaseStarted and onPurchaseFinished.
            billingManager.subscribe(sku);
        });
        builder.setNegativeButton(R.string.disagree, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        // Touching outside cannot dismiss the dialog, so the user must press one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void show(Activity activity) {
        // A null data argument adds no extra, so the screen uses the configured purchase data.
        show(activity, null);
    }

    private void showErrorMessage(String msg, boolean showButton) {
        scrollView.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        errorTextView.setText(msg);
        errorButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        if (showButton) {
            // The button is disabled while the config update runs to prevent repeated requests,
            // then initView rebuilds from the refreshed config with force true, which again allows
            // a retry if the data is still empty.
            errorButton.setOnClickListener(v -> {
                errorButton.setEnabled(false);
                ConfigManager.forceUpdate(() -> {
                    errorButton.setEnabled(true);
                    initView(ConfigManager.getPurchaseData(), true);
                });
            });
        }
    }

    public static void show(Activity activity, String data) {
        // Nothing happens when a subscription is already active or the click is not allowed, so
        // callers can invoke this unconditionally.
        if (!CNCData.isSubscriptionActive(activity)) {
            if (cz.dornetix.blesk.tools.Tools.isClickAllowed(activity)) {
                int status = CNCData.getSubscriptionStatus();
                // statuses 4 and 5 show the on-hold message instead of the purchase screen
                if (status == 5 || status == 4) {
                    cz.dornetix.blesk.tools.Tools.showMessage(R.string.subscription_on_hold, R.string.subscription_on_hold_text, R.string.subscription_manage_short, v -> {
                        Tools.openGooglePlaySubscription("com.example.newsapp.play", CNCData.getSubscriptionId(), activity);
                    }, R.string.cancel, null, activity);
                } else {
                    Intent intent = new Intent(activity, PurchaseActivity.class);
                    if(data != null){
                        intent.putExtra(KEY_DATA, data);
                    }
                    // The caller receives RESULT_OK for this request code when the screen closes
                    // with an active subscription.
                    activity.startActivityForResult(intent, 7001);
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On this request code the login panel is refreshed, and if the login brought an active
        // subscription the screen closes.
        if (requestCode == 5002) {
            refreshLoginPanel();
            if (CNCData.isSubscriptionActive(this)) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onApplyInsets(int statusBar, int navigationBar) {
        super.onApplyInsets(statusBar, navigationBar);
        // Bottom padding equal to the navigation bar height keeps both the content and the error
        // panel from being drawn under it.
        contentView.setPadding(0, 0, 0, navigationBar);
        errorPanel.setPadding(0, 0, 0, navigationBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);
        // These views must be looked up before initView, since it and showErrorMessage use them
        // directly.
        scrollView = findViewById(R.id.scrollview);
        contentView = findViewById(R.id.content);

        loginPanel = findViewById(R.id.login_panel);
        loggedView = findViewById(R.id.logged_view);

        errorPanel = findViewById(R.id.error_panel);
        errorTextView = findViewById(R.id.error_text);
        errorButton = findViewById(R.id.error_button);
        loadingDialog = cz.dornetix.blesk.tools.Tools.getLoadingDialog(this);

        setupLayout(findViewById(R.id.activity_purchase));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }


        Intent i = getIntent();
        // Intent data is treated as non-forced, so an empty extra shows the expired-offer message
        // without a retry button.
        if(i.hasExtra(KEY_DATA)){
            initView(i.getStringExtra(KEY_DATA), false);
        } else {
            initView(ConfigManager.getPurchaseData(), true);
        }
        refreshLoginPanel();

        // Assigned after initView, which is fine because billingManager is only used from click
        // handlers that run after onCreate returns.
        billingManager = BillingManager.getInstance(this);
        billingManager.setPurchaseListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so the billing manager holds no reference to the destroyed activity,
        // and dismisses the dialog so it does not outlive its window.
        billingManager.setPurchaseListener(null);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SubscriptionManager.getInstance().removeListener(this);
    }

    @Override
    public void onPurchaseFinished(boolean purchased) {
        // The loading dialog is dismissed only on a successful result.
        if(purchased && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        if (purchased && restoringPurchases) {
            restoringPurchases = false;
            // A restore that finishes without producing an active subscription shows the not-found
            // message.
            if (!CNCData.isSubscriptionActive(this)) {
                cz.dornetix.blesk.tools.Tools.showMessage(R.string.purchase_restore_not_found, this);
            }
        }
        // Checked on every finish, so an active subscription closes the screen whatever the
        // purchased flag is.
        if (CNCData.isSubscriptionActive(this)) {
             setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public void onPurchasePressed(String sku) {
        // Purchases always pass through the terms dialog before billing starts.
        setPurchaseTermsDialog(sku);
    }

    @Override
    public void onPurchaseStarted(boolean started) {
        // The isShowing check stops repeated start callbacks from showing the dialog twice.
        if(started && !loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }

    public void onRestorePurchasesPressed() {
        restoringPurchases = true;
        // The result arrives through onPurchaseFinished, where restoringPurchases decides whether
        // to report that nothing was found.
        billingManager.updatePurchases();
    }

    @Override
    public void onPurchased(String sku, String token) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so subscription callbacks arrive
        // only while the screen is in the foreground.
        SubscriptionManager.getInstance().setListener(this);

        // Refreshed on every resume because the login state may have changed in another screen.
        refreshLoginPanel();
        Analytics.setScreenName("Purchase", this);
        Gemius.sendScreenHit("Purchase", this);
    }

    @Override
    public void onSubscriptionRefreshRequested() {
        // A refresh that finds an active subscription closes the screen with RESULT_OK, matching
        // the purchase path.
        if (CNCData.isSubscriptionActive(this)) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation behaves like the back button and returns no result.
        onBackPressed();
        return true;
    }

    public void refreshLoginPanel() {
        if (CNCData.isLoggedIn()) {
            // The displayed name comes from CNCLogin when that login is enabled in the config,
            // otherwise from the stored settings.
            String user = ConfigManager.isCNCLoginEnabled() ? CNCLogin.getUserName() : SettingsManager.getUserName(this);
            loggedView.setVisibility(View.VISIBLE);
            loginPanel.setVisibility(View.GONE);
            loggedView.setText(getResources().getString(R.string.menu_logged_as, user));
        } else {
            // Logged-out users see the login panel, whose button starts the login flow.
            loggedView.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        }
    }
}
