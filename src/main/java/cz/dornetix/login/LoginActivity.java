/*
 * Transparent activity that runs one login round and reports the outcome by local broadcast. It
 * first rejects any request whose "cid" extra differs from the device's Android id. On resume it
 * starts the login flow through the shared LoginManager with request code 101. When it returns to
 * the foreground, the result captured in onActivityResult goes to the manager, which yields an
 * auth token. A background AuthTokenTask then fetches the user-info JSON, which becomes a CNCUser.
 * The exits go through finish, which broadcasts the result bundle: the caller's payload, a success
 * flag, a message and the encoded user.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    // login flow started, and whether the result has to be processed on the next resume
    private boolean inProgress = false;
    /**
     * resumeNeeded is set when the activity pauses after the flow has started, so the next resume
     * processes the result. Both flags are saved across recreation.
     */
    private boolean resumeNeeded = false;

    private final Bundle resultExtras = new Bundle();
    /**
     * This is read from the SessionManager singleton during construction, so SessionManager must
     * be initialized before this activity is created.
     */
    private final LoginManager loginClient = SessionManager.getInstance().getLoginManager();
    /**
     * Keeps the login screen's result until the next onResume. It stays null on a non-OK result or
     * when no data came back.
     */
    private Intent loginResultIntent = null;
    private Dialog progressDialog;

    private AuthTokenTask authTask;

    @Override
    public void finish() {

        // Notify the caller of the result
        Intent intent = new Intent();
        intent.setAction(getString(R.string.broadcast_event_login));
        intent.setPackage(SessionManager.targetPackage);
        // The whole result bundle goes under "cnd", the same key that fillResult uses inside it
        // for the encoded user.
        intent.putExtra("cnd", resultExtras);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.finish();
        // No animations, so the transparent activity leaves without a visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 matches the request code that onResume passes to startLogin.
        if (requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    loginResultIntent = data;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String requestId = getIntent().getStringExtra("cid");
        // The request must carry this device's Android id as "cid". Otherwise the activity
        // finishes at once with a failure result.
        if (!UiUtils.getAndroidId(this).equals(requestId)) {
            finishWithResult(false, "Invalid request id", null);
            return;
        }

        // This default is stored first, so any exit before a real result reports a cancellation.
        fillResult(false, "Cancelled", null); // Default result

        // Transparent window background
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Only a fresh start runs init. After recreation the saved flags restore the flow state,
        // and onResume continues from there.
        if(savedInstanceState == null) {
            init();
            overridePendingTransition(0, 0);
        }
        else {
            inProgress = savedInstanceState.getBoolean("lgn_in");
            resumeNeeded = savedInstanceState.getBoolean("lgn_st");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new request is checked and answered like the first one, with its own payload.
        setIntent(intent);
        if (!UiUtils.getAndroidId(this).equals(intent.getStringExtra("cid"))) {
            finishWithResult(false, "Invalid request id", null);
            return;
        }
        fillResult(false, "Cancelled", null);

        // Reset the login process state
        inProgress = false;
        resumeNeeded = false;
        loginResultIntent = null;

        // Run init again
        init();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pause counts only once the flow has started, so the result is then processed on the
        // next resume.
        if(inProgress) {
            resumeNeeded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume starts the login, and a resume after a pause processes the result. If
        // init found no network, it has already set inProgress, so startLogin is skipped and the
        // error dialog stays up.
        if(inProgress) {
            if(resumeNeeded) {
                processLoginResult();
            }
        }
        else {
            inProgress = true;
            loginClient.startLogin(this, 101);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_in", inProgress);
        outState.putBoolean("lgn_st", resumeNeeded);
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the activity stops, this cancels the pending fetch so it does not deliver user
        // data, and removes the dialog.
        if(authTask != null) {
            authTask.cancel(true);
            authTask = null;
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // region Private methods

    private void finishWithResult(boolean result, String message, CNCUser data) {
        fillResult(result, message, data);
        finish();
    }

    private void init() {
        // Check the network connection:
        if(!UiUtils.isNetworkAvailable(this)) {
            // show the "No internet connection" message
            inProgress = true;
            UiUtils.showMessageDialog(
                    getString(R.string.error_no_connection_login_title),
                    getString(R.string.error_no_connection_login_text),
                    this::onErrorDismissed,
                    this
            );
        }
    }

    private void onErrorDismissed(View v) {
        finish();
    }

    private void processLoginResult() {
        // No captured result means the login screen returned no successful data.
        if (loginResultIntent == null) {
            finishWithResult(false, "Login cancelled", null);
        } else {
            loginClient.handleLoginResult(loginResultIntent, this::startUserDataFetch);
        }
    }

    private void startUserDataFetch(boolean success, String authToken) {
        if (!success || authToken == null || authToken.length() == 0) {
            finishWithResult(false, "AuthToken is empty!", null);
        } else {
            // Not cancelable, so the user cannot dismiss it while the user info loads.
            ProgressDialog pd = new ProgressDialog(this, R.style.Theme_CNCLogin_Dialog);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.cnc_login_please_wait));
            pd.show();

            progressDialog = pd;

            authTask = new AuthTokenTask(authToken, this);
            // The thread pool executor runs the fetch in parallel with other AsyncTasks instead of
            // on the default serial executor.
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void onUserDataReceived(String userDataJson, String authToken) {
        CNCUser user = null;
        try {
            // Missing JSON, a missing token, or JSON that fromJson cannot read all give the
            // failure result, with the raw JSON in the message.
            if (userDataJson != null && authToken != null && authToken.length() > 0) {
                user = CNCUser.fromJson(new JSONObject(userDataJson));
            }
        } catch (Exception e) {
        }

        if (user == null) {
            fillResult(false, "User data error: " + userDataJson, null);
        } else {
            fillResult(true, null, user);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Finish the session normally
        finish();
    }

    private void fillResult(boolean result, String message, CNCUser data) {
        // Copies the caller's "pld" payload from the current intent into every result. After
        // onNewIntent calls setIntent, the newer request's payload is the one returned.
        resultExtras.putString("pld", getIntent().getStringExtra("pld"));
        resultExtras.putBoolean("rsl", result);
        resultExtras.putString("msg", message);

        // The user is stored in its encoded-string form, and as null for failures.
        String userData = (data != null ? data.toEncodedString() : null);
        resultExtras.putString("cnd", userData);

    }

    // endregion

    public static class AuthTokenTask extends AsyncTask<Void, Void, String> {
        private final String authToken;
        private final WeakReference<LoginActivity> activityRef;

        public AuthTokenTask(String authToken, LoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.authToken = authToken;
        }

        @Override
        public String doInBackground(Void... voids) {
            String result = null;
            // Skips the network call and returns null when the task was cancelled or the activity
            // is gone.
            if (!isCancelled() && activityRef.get() != null) {
                long startTime = System.currentTimeMillis();
                result = LoginApi.fetchUserInfoJson(authToken);
                long endTime = System.currentTimeMillis();
                // keep the progress dialog visible for at least two seconds
                long delay = 2000 - (endTime - startTime);
                // For example, a 500 ms fetch sleeps another 1500 ms, and a fetch over 2000 ms
                // does not sleep at all.
                if (delay > 0) {
                    try { Thread.sleep(delay); } catch (Exception e) { }
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Delivers the result only when the task was not cancelled and the activity still
            // exists.
            if (!isCancelled()) {
                LoginActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onUserDataReceived(result, authToken);
                }
            }
        }
    }

    /**
     * Hands user JSON straight to the activity, skipping the background fetch and its minimum
     * delay.
     */
    public static void deliverUserData(LoginActivity activity, String userDataJson, String authToken) {
        activity.onUserDataReceived(userDataJson, authToken);
    }

}
