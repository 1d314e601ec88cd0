package cz.dornetix.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.openid.appauth.l_2;

import wg.j_2;

/**
 * Wraps the OpenID flows: discovery, login, logout, token refresh.
 */
class LoginManager
{
    /**
     * Always true, so startLogin adds prompt "login" for validated users and LogoutActivity skips
     * the browser logout.
     */
    public static final Boolean promptLogin = true;
    private final Context appContext;
    private net.openid.appauth.f_2 serviceConfig;

    public LoginManager(Context context){
        appContext = context.getApplicationContext();
        // Discovery starts at construction; calls made before it completes fetch again.
        fetchServiceConfig(null);
    }

    private void fetchServiceConfig(ConfigCallback callback){
        final long fetchStart = System.currentTimeMillis();
        net.openid.appauth.f_2.b(Uri.parse("https://login.news-publisher.example"),(config, ex) -> onConfigFetched(fetchStart, callback, config, ex));
    }

    private void retryLoginWhenReady(Activity activity, int callback, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, callback);
        } else{
            fetchServiceConfig(readyState -> retryLoginAfterConfig(activity, callback, readyState));
        }
    }

    private void retryLoginIfReady(Activity activity, int callback, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, callback);
        }
    }

    private void retryLoginAfterFetch(Activity activity, int callback, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, callback);
        } else{
            fetchServiceConfig(readyState -> retryLoginIfReady(activity, callback, readyState));
        }
    }

    /**
     * On failure, fall back to the last cached configuration; if none parses, serviceConfig stays
     * null and the callback gets false.
     */
    private void onConfigFetched(long fetchStart, ConfigCallback callback, net.openid.appauth.f_2 config, net.openid.appauth.b_2 ex){
        boolean configReady;
        if(config != null && ex == null){
            serviceConfig = config;
            SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", 0);
            prefs.edit().putString("config", serviceConfig.h()).apply();
        } else{
            try{
                SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", 0);
                String storedJson = prefs.getString("config", null);
                serviceConfig = net.openid.appauth.f_2.e(storedJson);
            } catch(Exception ignored){
            }
        }

        if(callback != null){
            callback.onConfigReady(serviceConfig != null);
        }
    }

    /**
     * Returns 0 when the state has no expiry.
     */
    public long getTokenExpiry(){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        net.openid.appauth.a_2 state = store.getState();
        Long expiry = state.g();

        if(expiry != null){
            return expiry.longValue();
        }
        return 0L;
    }

    /**
     * Without a configuration, fetches one and then goes on to startLogin, not logout.
     */
    public void startLogout(Activity activity, int requestCode){
        if(serviceConfig == null){
            fetchServiceConfig(readyState -> retryLoginAfterFetch(activity, requestCode, readyState));
        } else{
            AuthStateStore store = AuthStateStore.getInstance(appContext);
            net.openid.appauth.a_2 state = store.getState();
            j_2 request = new j_2.b_2(serviceConfig).c(state.i()).d(LoginApi.getRedirectUri()).a();

            net.openid.appauth.e_2 service = new net.openid.appauth.e_2(activity.getApplicationContext());
            Intent logoutIntent = service.e(request);
            activity.startActivityForResult(logoutIntent, requestCode);
        }
    }

    public Uri getDiscoveryUri(){
        net.openid.appauth.f_2 config = serviceConfig;
        if(config != null){
            net.openid.appauth.g_2 serviceEndpoint = config.e;
            if(serviceEndpoint != null){
                return serviceEndpoint.h();
            }
        }
        return null;
    }

    public void startLogin(Activity activity, int requestCode){
        if(serviceConfig == null){
            fetchServiceConfig(readyState -> retryLoginWhenReady(activity, requestCode, readyState));
        } else{
            wg.f_2.b_2 authBuilder = new wg.f_2.b_2(serviceConfig, SessionManager.serviceId, "code", LoginApi.getRedirectUri());

            if(promptLogin.booleanValue() && SessionManager.isValidated()){
                authBuilder.f("login");
            }

            authBuilder.j("openid profile email cnc.myaccount offline_access");

            net.openid.appauth.e_2 service = new net.openid.appauth.e_2(activity);
            Intent authIntent = service.c(authBuilder.a());
            activity.startActivityForResult(authIntent, requestCode);
        }
    }

    /**
     * On success, a fresh state is saved that keeps only the value carried over through j()/t();
     * the callback message is always null.
     */
    public void handleLogoutResult(Intent data, AuthCallback callback){
        net.openid.appauth.h_2.e(data);
        net.openid.appauth.b_2 authException = net.openid.appauth.b_2.g(data);
        AuthStateStore store = AuthStateStore.getInstance(appContext);

        if(authException == null){
            net.openid.appauth.a_2 currentState = store.getState();
            net.openid.appauth.a_2 newState = new net.openid.appauth.a_2();
            // Only copied when present.
            if(currentState.j() != null){
                newState.t(currentState.j());
            }
            store.setState(newState);
        }

        if(callback != null){
            callback.onResult(authException == null, null);
        }
    }

    private void retryLoginAfterConfig(Activity activity, int callback, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, callback);
        }
    }

    /**
     * Saves the authorization response, then exchanges it for tokens; the listener hears only
     * after the token response.
     */
    public void handleLoginResult(Intent data, AuthCallback listener){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        net.openid.appauth.d_2 authResponse = net.openid.appauth.d_2.h(data);
        net.openid.appauth.b_2 authException = net.openid.appauth.b_2.g(data);

        if(authResponse != null){
            store.updateAuthorization(authResponse, authException);

            net.openid.appauth.e_2 service = new net.openid.appauth.e_2(appContext);
            service.g(authResponse.f(), (response, authFailure) -> onTokenResponse(store, listener, response, authFailure));
        } else if(listener != null){
            listener.onResult(false, null);
        }
    }

    public String getAccessToken(){
        AuthStateStore stateStore = AuthStateStore.getInstance(appContext);
        net.openid.appauth.a_2 state = stateStore.getState();
        return state.f();
    }

    public void clearState(){
        AuthStateStore.getInstance(appContext).setState(new net.openid.appauth.a_2());
    }

    public void refreshAccessToken(AuthCallback callback){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        net.openid.appauth.a_2 currentState = store.getState();
        net.openid.appauth.e_2 service = new net.openid.appauth.e_2(appContext);

        currentState.p(service, (accessToken, idToken, authException) -> onTokenRefreshed(store, currentState, callback, accessToken, idToken, authException));
    }

    /**
     * Error code 3 keeps the stored state and reports failure with the stored token; any other
     * outcome, including other errors, saves the refreshed state and reports success.
     */
    private static void onTokenRefreshed(AuthStateStore store, net.openid.appauth.a_2 state, AuthCallback callback, String accessToken, String idToken, net.openid.appauth.b_2 exception){
        boolean success;
        if(exception != null && exception.c == 3){
            net.openid.appauth.a_2 storedState = store.getState();
            accessToken = storedState.f();
            success = false;
        } else{
            store.setState(state);
            success = true;
        }

        if(callback != null){
            callback.onResult(success, accessToken);
        }
    }

    /**
     * Reports success even when the exception is non-null.
     */
    private static void onTokenResponse(AuthStateStore store, AuthCallback callback, l_2 response, net.openid.appauth.b_2 exception){
        net.openid.appauth.a_2 currentState = store.updateAfterTokenResponse(response, exception);

        if(callback != null){
            callback.onResult(true, currentState.f());
        }
    }

    public interface AuthCallback
    {
        void onResult(boolean success, String message);
    }
}
