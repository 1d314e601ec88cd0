/*
 * Syncs subscription state with the server and drives the promo-code and free-subscription
 * dialogs. Network calls go through CNCData inside thread-pool AsyncTasks. Each successful path
 * leads to requestSubscriptionRefresh, which notifies the single SubscriptionListener held by the
 * lazily created singleton. SubscriptionGetTask covers plain, login and logout refreshes.
 * sendPromoCode and setFreeSubscription show a loading dialog while they run and report results
 * through Tools.showMessage. checkAutodesctuctionStatus reads the version-check JSON saved by
 * SettingsManager and updates the special-subscription flag.
 */
package cz.dornetix.blesk.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.blesk.R;
import cz.dornetix.tools.AsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SubscriptionManager {

    public static final String AUTO_DESTRUCTION_REDIRECT = "cz.ringieraxelspringer.bleskras";

    /**
     * Runs an optional login or logout and then a subscription check in the background, then asks
     * the singleton to notify its listener.
     */
    public static class SubscriptionGetTask extends AsyncTask<Void, Void, Integer> {

        private final String email;
        private final boolean login;
        private final boolean logout;
        /**
         * The context is held weakly so the task does not keep it from being collected; both
         * phases check it for null.
         */
        private final WeakReference<Context> contextRef;

        public SubscriptionGetTask(String email, boolean login, boolean logout,
                                   Context context) {
            this.email = email;
            this.login = login;
            this.logout = logout;
            contextRef = new WeakReference<>(context);
        }

        /**
         * Login and logout each run only when their flag is set; if both are set, login runs
         * first. The subscription check always follows. The method returns -1 only when the
         * context is already gone.
         */
        @Override
        public Integer doInBackground(Void... userIds) {
            Context context = contextRef.get();
            if (context != null) {
                if (login) {
                    CNCData.subscriptionLogin(email, context);
                }
                if (logout) {
                    CNCData.subscriptionLogout(email, context);
                }
                CNCData.checkSubscription(context);
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Skips the refresh if the background step found no context or if the context is gone
            // by now.
            if (result != -1 && contextRef.get() != null) {
                SubscriptionManager.getInstance().requestSubscriptionRefresh();
            }
        }

    }

    /**
     * Synchronized lazy creation yields one shared instance, which holds the listener and the
     * status fields.
     */
    public static synchronized SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
        }
        return instance;
    }

    public static void refreshSubscription(Context context) {
        // The empty email is never read, because both login and logout are false.
        new SubscriptionGetTask("", false, false, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void refreshSubscriptionLogin(String email, Context context) {
        new SubscriptionGetTask(email, true, false, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void refreshSubscriptionLogout(String email, Context context) {
        new SubscriptionGetTask(email, false, true, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static volatile SubscriptionManager instance;
    private String autodestruct_url = null;
    /**
     * Starts at 0 and keeps its last value when no version check is stored or parsing fails.
     */
    private int autodestruct_status = 0;

    /**
     * Holds only one listener; setListener replaces the previous one.
     */
    private SubscriptionListener listener;

    private void requestSubscriptionRefresh() {
        // Does nothing when no listener is registered.
        if (listener != null) {
            listener.onSubscriptionRefreshRequested();
        }
    }

    /**
     * Shows a loading dialog, submits the code in the background, then shows a message chosen from
     * the result code.
     */
    private void sendPromoCode(final String code, final Context context) {
        final Dialog dialog = Tools.getLoadingDialog(context);
        dialog.show();
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            public Integer doInBackground(Void... params) {
                int success = CNCData.sendPromoCode(code, context);
                // Only an accepted code (2) triggers a subscription check, so the new state is
                // loaded before the result is reported.
                if (success == 2) {
                    CNCData.checkSubscription(context);
                }
                return success;
            }

            @Override
            public void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                int messageRes;
                // For example, 1 shows promocode_used, and any code outside -2 to 2 falls back to
                // error_unknown, as 0 does.
                switch (result) {
                    case -1: messageRes = R.string.promocode_invalid; break;
                    case 2: messageRes = R.string.promocode_accepted; break;
                    case 1: messageRes = R.string.promocode_used; break;
                    case 0: messageRes = R.string.error_unknown; break;
                    case -2: messageRes = R.string.error_no_connection; break;
                    default:
                        messageRes = R.string.error_unknown;
                        break;
                }
                // A failed attempt reopens the entry dialog with the sent code prefilled for
                // editing.
                View.OnClickListener listener = v -> {
                    // on error reopen the promo code dialog, on success refresh the subscription
                    if (result != 2) {
                        setPromoCodeDialog(code, context);
                    } else {
                        requestSubscriptionRefresh();
                    }
                };
                // Every result except 2 gets the error title; success shows no title.
                Tools.showMessage(
                        result != 2 ? context.getString(R.string.error) : null,
                        context.getString(messageRes), listener, context);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parsing errors and a missing "status" field are silently ignored, leaving the previous
     * status in place.
     */
    public void checkAutodesctuctionStatus(Context context) {
        try {
            String jsonString = SettingsManager.getVersionCheck(context);
            if (jsonString != null) {
                JSONObject json = new JSONObject(jsonString);
                autodestruct_status = json.getInt("status");
                // Statuses 2, 3, 4 and 7 set the flag, 1 clears it, and any other value leaves it
                // as it was; for example, {"status":3} sets it.
                if ((autodestruct_status >= 2 && autodestruct_status <= 4) || autodestruct_status == 7) {
                    // mark special subscription as used
                    SettingsManager.setSpecialSubscriptionUsed(true, context);
                } else if (autodestruct_status == 1) {
                    SettingsManager.setSpecialSubscriptionUsed(false, context);
                }
            }
        } catch (Exception e) {
        }
    }

    public int getAutodestructionStatus() {
        return autodestruct_status;
    }

    public void removeListener(SubscriptionListener listener) {
        // Clears only when the given listener equals the current one, so a late removal from an
        // old screen does not drop a newer listener.
        if (this.listener != null && this.listener.equals(listener)) {
            this.listener = null;
        }
    }

    /**
     * Requests the fixed free subscription in the background. It shows either an error or a
     * confirmation with the end date, and the confirmation's click triggers a refresh.
     */
    public void setFreeSubscription(final Context context) {
        final Dialog dialog = Tools.getLoadingDialog(context);
        dialog.show();
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            public Integer doInBackground(Void... params) {
                int result = CNCData.setSubscription("m6sblesk", context);
                return result;
            }

            @Override
            public void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (result != 0 || !CNCData.isSubscriptionActive(context)) {
                    // -104 covers the case where the call returned 0 but CNCData still reports no
                    // active subscription. Nothing is shown when DataManager has no message for
                    // the code.
                    int errorCode = result != 0 ? result : -104;
                    String errorMessage = DataManager.getErrorMessage(errorCode, context);
                    if (errorMessage != null) {
                        Tools.setErrorMessage(errorCode, errorMessage, context);
                    }
                } else {
                    // inform user about active free subscription
                    View.OnClickListener listener = v -> requestSubscriptionRefresh();
                    Tools.showMessage(null, context.getString(R.string.free_sub_activated,
                            CNCData.getSubscriptionDateEndString()), listener, context);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the click guard in Tools first. Logged-in users go straight to code entry; others get
     * a login prompt whose positive button starts CNCData.login.
     */
    public void setPromoCodeDialog(final Activity activity) {
        Tools.resetClickAllowed();

        // user must be logged in to enter a promo code
        if (CNCData.isLoggedIn()) {
            setPromoCodeDialog(null, activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(R.string.promocode_login_title);
            builder.setMessage(R.string.promocode_login_text);
            builder.setPositiveButton(R.string.promocode_login, (di, i) -> {
                di.dismiss();
                CNCData.login(activity);
            });
            builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Builds the code-entry dialog with the given code prefilled and focused. An empty entry shows
     * an error, and any other entry goes to sendPromoCode.
     */
    private void setPromoCodeDialog(String code, final Context context) {
        final View layout = LayoutInflater.from(context).inflate(R.layout.edittext_promocode, null, false);
        final EditText etCode = layout.findViewById(R.id.dialog_promocode);
        etCode.setText(code);
        etCode.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.promocode_title);
        builder.setMessage(R.string.promocode_text);
        builder.setView(layout);
        builder.setPositiveButton(R.string.send, (di, i) -> {
            final String code1 = etCode.getText().toString().trim();
            di.dismiss();

            // The input is trimmed first, so text made only of spaces counts as empty. The
            // resulting error's click reopens an empty entry dialog.
            if (TextUtils.isEmpty(code1)) {
                Tools.showMessage(context.getString(R.string.error),
                        context.getString(R.string.promocode_invalid),
                        v -> setPromoCodeDialog(null, context), context);
            } else {
                sendPromoCode(code1, context);
            }
        });
        builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The window is null-checked before asking for the keyboard to appear with the focused
        // field.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Receives the refresh requests that requestSubscriptionRefresh sends to the registered
     * listener.
     */
    public interface SubscriptionListener {

        void onSubscriptionRefreshRequested();

    }

}
