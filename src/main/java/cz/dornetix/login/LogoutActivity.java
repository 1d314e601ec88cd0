/*
 * Transparent activity that performs a logout for SessionManager and reports the outcome by local
 * broadcast. onCreate rejects intents whose "cid" extra differs from this device's Android ID,
 * then stores a default "Cancelled" result. onResume either clears the local auth state at once,
 * since promptLogin is true, or starts the browser end-session flow and handles its result when
 * the activity resumes again. finish always broadcasts the current result bundle, tagged with the
 * caller's "pld" request id, so SessionManager can match it.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LogoutActivity extends AppCompatActivity
{
    private static final String TAG = "LogoutActivity";

    /**
     * Set once the logout step has been launched or the no-network dialog is shown, so onResume
     * does not launch it again.
     */
    private boolean authInProgress = false;
    /**
     * Set on the first pause after launching, when the browser takes the foreground; the next
     * resume then reads the result.
     */
    private boolean authStarted = false;

    private final Bundle resultData = new Bundle();
    private final LoginManager authManager;
    private Intent authResult;

    /**
     * Taking the login manager at construction requires SessionManager to be initialized already.
     */
    public LogoutActivity(){
        authResult = null;
        authManager = SessionManager.getInstance().getLoginManager();
    }

    private void onCloseClick(View view){
        finish();
    }

    private void finishWithResult(boolean success, String message, CNCUser user){
        storeResult(success, message, user);
        finish();
    }

    private void init(){
        if(!UiUtils.isNetworkAvailable(this)){
            // Marking the flow as in progress keeps onResume from starting the logout. Closing the
            // dialog finishes with the default cancelled result.
            authInProgress = true;
            UiUtils.showMessageDialog(getString(R.string.error_no_connection_logout_title), getString(R.string.error_no_connection_logout_text), view -> onCloseClick(view), this);
        }
    }

    public void finish(){
        Intent localIntent = new Intent();
        // Every exit goes through finish, including the no-network dialog and the id check, so
        // each one broadcasts a result.
        localIntent.setAction(getString(R.string.broadcast_event_logout));
        localIntent.setPackage(SessionManager.targetPackage);
        // The whole result bundle travels under one extra, and SessionManager unpacks it.
        localIntent.putExtra("cnd", resultData);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        super.finish();
        // Zero animations keep the transparent activity's exit invisible.
        overridePendingTransition(0, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 102 is kept. Anything else leaves authResult null,
        // which handleAuthResult reports as cancelled.
        if(requestCode == 102 && resultCode == Activity.RESULT_OK && data != null){
            authResult = data;
        }
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra("cid");
        String localId = UiUtils.getAndroidId(this);
        // The caller passes this device's Android ID; a mismatch ends at once with a failure
        // result.
        if(!localId.equals(clientId)){
            finishWithResult(false, "Invalid request id", null);
            return;
        }

        // The default result, which a later finishWithResult overwrites; leaving through the
        // dialog reports this one.
        storeResult(false, "Cancelled", null);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // On a fresh start init checks connectivity. After recreation the saved flags are restored
        // instead, so a pending logout is not launched twice.
        if(savedInstanceState == null){
            init();
            overridePendingTransition(0, 0);
            return;
        }

        authInProgress = savedInstanceState.getBoolean("lgn_in");
        authStarted = savedInstanceState.getBoolean("lgn_st");
    }

    public void onDestroy(){
        super.onDestroy();
    }

    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // A new intent restarts the flow: with both flags reset, the next onResume launches a
        // logout again.
        authInProgress = false;
        authStarted = false;
        init();
    }

    public void onPause(){
        super.onPause();
        if(authInProgress){
            authStarted = true;
        }
    }

    public void onResume(){
        super.onResume();
        if(authInProgress){
            if(authStarted){
                handleAuthResult();
            }
        }
        else{
            authInProgress = true;
            // promptLogin is always true, so only the local tokens are cleared and success is
            // reported without contacting the provider.
            if(LoginManager.promptLogin){
                authManager.clearState();
                finishWithResult(true, null, null);
            }
            else{
                // Request code 102 has to match the check in onActivityResult.
                authManager.startLogout(this, 102);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean("lgn_in", authInProgress);
        outState.putBoolean("lgn_st", authStarted);
    }

    private void handleAuthResult(){
        if(authResult == null){
            finishWithResult(false, "Logout cancelled", null);
        }
        else{
            authManager.handleLogoutResult(authResult, (success, errorMessage) -> onLogoutFinished(success, errorMessage));
        }
    }

    private void onLogoutFinished(boolean success, String failure){
        if(success){
            finishWithResult(true, null, null);
        }
        else{
            finishWithResult(false, "Logout failed", null);
        }
    }

    private void storeResult(boolean success, String message, CNCUser user){
        // The caller's request id is echoed back so SessionManager can ignore broadcasts that
        // answer another request.
        resultData.putString("pld", getIntent().getStringExtra("pld"));
        resultData.putBoolean("rsl", success);
        resultData.putString("msg", message);

        String stringifiedUser = null;
        if(user != null){
            stringifiedUser = user.toEncodedString();
        }
        // Uses the same key as the broadcast extra, but inside the bundle; every call in this
        // class passes a null user.
        resultData.putString("cnd", stringifiedUser);
    }
}
