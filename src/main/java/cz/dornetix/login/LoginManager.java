package cz.dornetix.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.openid.appauth.TokenResponse;

import net.openid.appauth.EndSessionRequest;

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
    private net.openid.appauth.AuthorizationServiceConfiguration serviceConfig;

    public LoginManager(Context context){
        appContext = context.getApplicationContext();
        // Discovery starts at construction; calls made before it completes fetch again.
        fetchServiceConfig(null);
    }

    private void fetchServiceConfig(ConfigCallback callback){
        final long fetchStart = System.currentTimeMillis();
        net.openid.appauth.AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://login.news-publisher.example"),(config, ex) -> onConfigFetched(fetchStart, callback, config, ex));
    }

    private void retryLoginWhenReady(Activity activity, int callback, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, callback);
        } else{
            fetchServiceConfig(readyState -> retryLoginAfterConfig(activity, callback, readyState));
        }
    }

    /**
     * On failure, fall back to the last cached configuration; if none parses, serviceConfig stays
     * null and the callback gets false.
     */
    private void onConfigFetched(long fetchStart, ConfigCallback callback, net.openid.appauth.AuthorizationServiceConfiguration config, net.openid.appauth.AuthorizationException ex){
        boolean configReady;
        if(config != null && ex == null){
            serviceConfig = config;
            SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", 0);
            prefs.edit().putString("config", serviceConfig.toJsonString()).apply();
        } else{
            try{
                SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", 0);
                String storedJson = prefs.getString("config", null);
                serviceConfig = net.openid.appauth.AuthorizationServiceConfiguration.fromJson(storedJson);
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
        net.openid.appauth.AuthState state = store.getState();
        Long expiry = state.getAccessTokenExpirationTime();

        if(expiry != null){
            return expiry.longValue();
        }
        return 0L;
    }

    /**
     * Without a configuration, fetches one and then goes on with the logout once it is there.
     */
    public void startLogout(Activity activity, int requestCode){
        if(serviceConfig == null){
            fetchServiceConfig(readyState -> {
                if(serviceConfig != null){
                    startLogout(activity, requestCode);
                }
            });
        } else{
            AuthStateStore store = AuthStateStore.getInstance(appContext);
            net.openid.appauth.AuthState state = store.getState();
            EndSessionRequest request = new EndSessionRequest.Builder(serviceConfig).setIdTokenHint(state.getIdToken()).setPostLogoutRedirectUri(LoginApi.getRedirectUri()).build();

            net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(activity.getApplicationContext());
            Intent logoutIntent = service.getEndSessionRequestIntent(request);
            activity.startActivityForResult(logoutIntent, requestCode);
        }
    }

    public Uri getDiscoveryUri(){
        net.openid.appauth.AuthorizationServiceConfiguration config = serviceConfig;
        if(config != null){
            net.openid.appauth.AuthorizationServiceDiscovery serviceEndpoint = config.discoveryDoc;
            if(serviceEndpoint != null){
                return serviceEndpoint.getUserinfoEndpoint();
            }
        }
        return null;
    }

    public void startLogin(Activity activity, int requestCode){
        if(serviceConfig == null){
            fetchServiceConfig(readyState -> retryLoginWhenReady(activity, requestCode, readyState));
        } else{
            net.openid.appauth.AuthorizationRequest.Builder authBuilder = new net.openid.appauth.AuthorizationRequest.Builder(serviceConfig, SessionManager.serviceId, "code", LoginApi.getRedirectUri());

            if(promptLogin.booleanValue() && SessionManager.isValidated()){
                authBuilder.setPrompt("login");
            }

            authBuilder.setScope("openid profile email cnc.myaccount offline_access");

            net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(activity);
            Intent authIntent = service.getAuthorizationRequestIntent(authBuilder.build());
            activity.startActivityForResult(authIntent, requestCode);
        }
    }

    /**
     * On success, a fresh state is saved that keeps only the value carried over through j()/t();
     * the callback message is always null.
     */
    public void handleLogoutResult(Intent data, AuthCallback callback){
        net.openid.appauth.EndSessionResponse.fromIntent(data);
        net.openid.appauth.AuthorizationException authException = net.openid.appauth.AuthorizationException.fromIntent(data);
        AuthStateStore store = AuthStateStore.getInstance(appContext);

        if(authException == null){
            net.openid.appauth.AuthState currentState = store.getState();
            net.openid.appauth.AuthState newState = new net.openid.appauth.AuthState();
            // Only copied when present.
            if(currentState.getLastRegistrationResponse() != null){
                newState.update(currentState.getLastRegistrationResponse());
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
        net.openid.appauth.AuthorizationResponse authResponse = net.openid.appauth.AuthorizationResponse.fromIntent(data);
        net.openid.appauth.AuthorizationException authException = net.openid.appauth.AuthorizationException.fromIntent(data);

        if(authResponse != null){
            store.updateAuthorization(authResponse, authException);

            net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(appContext);
            service.performTokenRequest(authResponse.createTokenExchangeRequest(), (response, authFailure) -> onTokenResponse(store, listener, response, authFailure));
        } else if(listener != null){
            listener.onResult(false, null);
        }
    }

    public String getAccessToken(){
        AuthStateStore stateStore = AuthStateStore.getInstance(appContext);
        net.openid.appauth.AuthState state = stateStore.getState();
        return state.getAccessToken();
    }

    public void clearState(){
        AuthStateStore.getInstance(appContext).setState(new net.openid.appauth.AuthState());
    }

    public void refreshAccessToken(AuthCallback callback){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        net.openid.appauth.AuthState currentState = store.getState();
        net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(appContext);

        currentState.performActionWithFreshTokens(service, (accessToken, idToken, authException) -> onTokenRefreshed(store, currentState, callback, accessToken, idToken, authException));
    }

    /**
     * Error code 3 keeps the stored state and reports failure with the stored token; any other
     * outcome saves the refreshed state and reports success only without an error.
     */
    private static void onTokenRefreshed(AuthStateStore store, net.openid.appauth.AuthState state, AuthCallback callback, String accessToken, String idToken, net.openid.appauth.AuthorizationException exception){
        boolean success;
        if(exception != null && exception.code == 3){
            net.openid.appauth.AuthState storedState = store.getState();
            accessToken = storedState.getAccessToken();
            success = false;
        } else{
            store.setState(state);
            success = exception == null;
        }

        if(callback != null){
            callback.onResult(success, accessToken);
        }
    }

    /**
     * Reports success only when the token exchange brought no exception.
     */
    private static void onTokenResponse(AuthStateStore store, AuthCallback callback, TokenResponse response, net.openid.appauth.AuthorizationException exception){
        net.openid.appauth.AuthState currentState = store.updateAfterTokenResponse(response, exception);

        if(callback != null){
            callback.onResult(exception == null, currentState.getAccessToken());
        }
    }

    public interface AuthCallback
    {
        void onResult(boolean success, String message);
    }
}
