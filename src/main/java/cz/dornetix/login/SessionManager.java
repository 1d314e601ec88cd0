/*
 * Process-wide session facade. initialize checks the manifest service id and the handler for the
 * redirect scheme, then registers the singleton for activity lifecycle callbacks. The singleton
 * holds a LoginManager and the signed-in user, kept encoded in a private preferences file. Login
 * and logout launch helper activities and wait for their local broadcast, matched by a fresh
 * request id. When the app comes to the foreground outside the login and logout activities, it
 * refreshes the token, reloads user info on a worker thread after a success, and notifies the
 * weakly held listener on the main thread.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

class SessionManager implements Application.ActivityLifecycleCallbacks
{
    /**
     * volatile together with the synchronized getInstance makes the instance visible to all
     * threads.
     */
    private static volatile SessionManager instance;
    /**
     * Set only in initialize. The field initializers below read it, so the instance must not be
     * created before initialize assigns it.
     */
    private static Context appContext;
    public static String serviceId;
    public static String targetPackage;
    /**
     * A weak reference, so the listener is not kept alive here; once it is collected, updates are
     * no longer delivered.
     */
    private WeakReference<CNCLogin.Listener> listener;
    private static boolean initialized;
    /**
     * Id of the latest login or logout launch. Each launch replaces it, so only the latest
     * launch's broadcast is accepted.
     */
    private String pendingRequestId = null;
    private int createdActivityCount = 0;
    /**
     * Started minus stopped activities; reaching 1 marks the app coming to the foreground.
     */
    private int startedActivityCount = 0;

    /**
     * Field initializers run on construction, so discovery starts and the saved user is loaded the
     * first time getInstance runs.
     */
    private final LoginManager loginManager = new LoginManager(appContext);
    private CNCUser currentUser = loadSavedUser();

    private SessionManager(){
    }

    public static synchronized SessionManager getInstance(){
        if(instance == null){
            // Throws unless initialize has finished, so no instance is built with a null
            // appContext.
            checkInitialized();
            instance = new SessionManager();
        }
        return instance;
    }

    public static synchronized boolean isInitialized(){
        return initialized;
    }

    private CNCUser loadSavedUser(){
        SharedPreferences prefs = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        String userData = prefs.getString("cncud", null);
        return CNCUser.fromEncodedString(userData);
    }

    private void saveUser(){
        String userData = null;

        if(currentUser != null){
            userData = currentUser.toEncodedString();
        }

        SharedPreferences prefs = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // SharedPreferences treats a null string as a removal, so a signed-out user removes the
        // stored entry.
        editor.putString("cncud", userData);
        editor.apply();
    }

    /**
     * In this class only a successful login sets the flag; LoginManager reads it to ask the
     * provider for a fresh login prompt.
     */
    public static boolean isValidated(){
        SharedPreferences prefs = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        return prefs.getBoolean("cnclu", false);
    }

    public LoginManager getLoginManager(){
        return loginManager;
    }

    public String getAccessToken(){
        return loginManager.getAccessToken();
    }

    public long getTokenExpiry(){
        return loginManager.getTokenExpiry();
    }

    public CNCUser getUser(){
        return currentUser;
    }

    public void onActivityCreated(Activity activity, Bundle bundle){
        createdActivityCount++;
    }

    public void onActivityDestroyed(Activity activity){
        createdActivityCount--;
    }

    public void onActivityPaused(Activity activity){
    }

    public void onActivityResumed(Activity activity){
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){
    }

    public void onActivityStarted(Activity activity){
        startedActivityCount++;

        if(startedActivityCount == 1){
            String activityName = activity.getClass().getName();
            // The refresh is skipped when the foreground starts in the login or logout activity,
            // since those change the auth state themselves.
            if(!activityName.equals(LoginActivity.class.getName()) && !activityName.equals(LogoutActivity.class.getName())){
                refreshToken();
            }
        }
    }

    public void onActivityStopped(Activity activity){
        startedActivityCount--;
    }

    public static void logout(Activity activity){
        SessionManager.getInstance().launchLogout(activity, false);
    }

    private void launchLogout(Activity activity, boolean returnResultOnFinish){
        // A fresh random id ties the coming broadcast to this request.
        pendingRequestId = UUID.randomUUID().toString();

        IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_event_logout));
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);

        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            public void onReceive(Context receiverContext, Intent broadcastIntent){
                // The receiver unregisters on its first broadcast, so each launch handles exactly
                // one result.
                localBroadcastManager.unregisterReceiver(this);
                Bundle resultData = broadcastIntent.getParcelableExtra("cnd");
                SessionManager.this.processLogoutResult(resultData);
            }
        };

        localBroadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent(activity, LogoutActivity.class);
        intent.putExtra("cid", UiUtils.getAndroidId(activity));
        intent.putExtra("pld", pendingRequestId);

        // Both public entry points pass false; request code 9002 applies only when a caller asks
        // for an activity result.
        if(returnResultOnFinish){
            activity.startActivityForResult(intent, 9002);
        }
        else{
            activity.startActivity(intent);
        }
    }

    public static synchronized void initialize(Application app, String targetPackageName, boolean forceDebug){
        DebugLogger.setDebugEnabled(forceDebug);
        Context context = app.getApplicationContext();

        String serviceId = null;
        try{
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed for metaData to be filled.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. That throws here and is caught,
            // which leaves serviceId null.
            serviceId = appInfo.metaData.getString("cz.dornetix.login.ServiceId");
        }
        catch(Exception ex){
        }

        // A missing, blank or unreadable service id stops initialization. NullPointerException is
        // the type used for every configuration error here.
        if(serviceId == null){
            throw new NullPointerException("Service ID is null!");
        }

        if(TextUtils.isEmpty(serviceId.trim())){
            throw new NullPointerException("Service ID is empty!");
        }

        SessionManager.serviceId = serviceId.trim();

        // targetPackage is static, so a null argument keeps the value from an earlier call; this
        // app's package is used only when nothing is set.
        if(targetPackageName != null){
            targetPackage = targetPackageName.trim();
        }

        if(TextUtils.isEmpty(targetPackage)){
            targetPackage = context.getPackageName();
        }

        // The redirect URI depends on targetPackage, so this runs after it is settled.
        // Initialization fails unless an activity in that package handles the scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, LoginApi.getRedirectUri());
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        boolean found = false;
        for(ResolveInfo activity : activities){
            if(activity.activityInfo.packageName.equals(targetPackage)){
                found = true;
            }
        }

        if(!found){
            throw new NullPointerException("Couldn't found Activity to handle custom scheme " + LoginApi.getRedirectUri().toString());
        }

        // Both appContext and the flag must be set before getInstance, which needs them.
        appContext = context;
        DebugLogger.setDebugEnabled(forceDebug);
        initialized = true;
        // Registering makes onActivityStarted and onActivityStopped keep the foreground count.
        app.registerActivityLifecycleCallbacks(SessionManager.getInstance());
    }

    private void processLogoutResult(Bundle resultData){
        String receivedId = resultData.getString("pld");

        // A bundle with another request id, or with no request pending, is ignored. A failed
        // logout leaves the user unchanged and sends no update.
        if(!TextUtils.isEmpty(pendingRequestId) && TextUtils.equals(receivedId, pendingRequestId)){
            boolean success = resultData.getBoolean("rsl");
            String message = resultData.getString("msg");

            if(success){
                CNCUser previousUser = currentUser;
                currentUser = null;
                // The user is cleared and persisted before the listener is told, and the listener
                // gets the user who was signed in.
                saveUser();
                dispatchUserUpdate(previousUser, CNCLogin.UserAction.Logout);
            }
        }
    }

    /**
     * The refresh runs only when a user is saved or a token exists, so a signed-out app sends no
     * request.
     */
    private void refreshToken(){
        String token = getAccessToken();
        if(currentUser != null || token != null){
            getLoginManager().refreshAccessToken((success, resultToken) -> onTokenValidated(success, resultToken));
        }
    }

    public static void checkInitialized(){
        if(!isInitialized()){
            throw new NullPointerException("CNCLogin not initialized, make sure to call CNCLogin.initApp first!");
        }
    }

    public void setListener(CNCLogin.Listener listener){
        if(listener != null){
            this.listener = new WeakReference<>(listener);
        }
        else{
            this.listener = null;
        }
    }

    public static void login(Activity activity){
        SessionManager.getInstance().launchLogin(activity, false);
    }

    private void launchLogin(Activity activity, boolean returnResultOnFinish){
        pendingRequestId = UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_event_login));

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);

        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            public void onReceive(Context receiverContext, Intent broadcastIntent){
                localBroadcastManager.unregisterReceiver(this);
                Bundle resultData = broadcastIntent.getParcelableExtra("cnd");
                SessionManager.this.processLoginResult(resultData);
            }
        };

        localBroadcastManager.registerReceiver(receiver, filter);

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("cid", UiUtils.getAndroidId(activity));
        intent.putExtra("pld", pendingRequestId);

        if(returnResultOnFinish){
            activity.startActivityForResult(intent, 9001);
        }
        else{
            activity.startActivity(intent);
        }
    }

    private void processLoginResult(Bundle resultData){
        String receivedId = resultData.getString("pld");
        if(TextUtils.isEmpty(pendingRequestId) || !TextUtils.equals(receivedId, pendingRequestId)){
            return;
        }

        boolean success = resultData.getBoolean("rsl");
        String message = resultData.getString("msg");
        if(success){
            CNCUser user = CNCUser.fromEncodedString(resultData.getString("cnd"));
            // A success without a decodable user changes nothing and notifies no one.
            if(user != null){
                currentUser = user;
                saveUser();
                // Recording the login makes later logins ask the provider to prompt again.
                setValidated(true);
                dispatchUserUpdate(user, CNCLogin.UserAction.Login);
            }
        }
    }

    private void onTokenValidated(final boolean success, final String newToken){
        // A non-null token comes from a successful refresh or from a network failure that returned
        // the stored token; only the success path reloads user info.
        if(newToken != null){
            // fetchUserInfoJson makes a blocking HTTP call, so this work runs on a new thread
            // rather than the calling one.
            new Thread(){
                @Override
                public void run(){
                    if(success){
                        parseUserJson(newToken);
                        dispatchUserUpdate(getUser(), CNCLogin.UserAction.Validated);
                    }
                    else{
                        dispatchUserUpdate(getUser(), CNCLogin.UserAction.None);
                    }
                }
            }.start();
        }
        else{
            // A null token means no usable token is left, so the user is cleared and reported as
            // logged out.
            currentUser = null;
            saveUser();
            dispatchUserUpdate(currentUser, CNCLogin.UserAction.Logout);
        }
    }

    private void parseUserJson(String accessToken){
        // Any failed fetch or parse keeps the current user unchanged, and the caller still sends
        // its Validated update.
        try{
            String json = LoginApi.fetchUserInfoJson(accessToken);

            if(json != null){
                JSONObject root = new JSONObject(json);
                if(currentUser != null){
                    // An existing user is updated in place; otherwise a new one is built from the
                    // response.
                    currentUser.updateFromJson(root);
                }
                else{
                    currentUser = CNCUser.fromJson(root);
                }
                saveUser();
            }
        }
        catch(Exception ex){
        }
    }

    private void dispatchUserUpdate(final CNCUser user, final CNCLogin.UserAction action){
        final CNCLogin.Listener callbackListener = (listener != null) ? listener.get() : null;
        if(callbackListener != null){
            // The listener is resolved before posting, so the posted task holds it until delivery
            // on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> callListener(callbackListener, user, action));
        }
    }

    private static void callListener(CNCLogin.Listener listener, CNCUser user, CNCLogin.UserAction action){
        listener.onUserUpdated(user, action);
    }

    /**
     * apply writes to disk asynchronously, but isValidated sees the new value at once.
     */
    public static void setValidated(boolean validated){
        SharedPreferences prefs = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cnclu", validated);
        editor.apply();
    }
}
