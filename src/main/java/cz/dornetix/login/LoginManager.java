/*
 * Drives the OpenID Connect flows through AppAuth. It discovers the issuer's configuration,
 * falling back to a copy cached in preferences, then starts browser-based login and logout as
 * activity results and folds their outcomes, the token exchange and token refresh into the shared
 * AuthStateStore. Discovery starts in the constructor but is asynchronous, so startLogin and
 * startLogout check serviceConfig first and, if it is missing, fetch again and retry once a
 * configuration exists. Results come back through AuthCallback.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

class LoginManager
{
    /**
     * Always true, so startLogin's prompt check depends only on whether a login was validated
     * before, and LogoutActivity clears state locally instead of calling startLogout.
     */
    public static final Boolean promptLogin = true;
    private final Context appContext;
    /**
     * Written by the discovery callback and read by the start methods; it stays null until
     * discovery or the cached copy succeeds.
     */
    private AuthorizationServiceConfiguration serviceConfig;

    public LoginManager(Context context){
        appContext = context.getApplicationContext();
        // No callback is passed, so the constructor only warms serviceConfig for later calls.
        fetchServiceConfig(null);
    }

    private void fetchServiceConfig(ConfigCallback callback){
        final long fetchStart = System.currentTimeMillis();
        // Discovery is asynchronous; onConfigFetched runs when the issuer's document arrives or
        // the fetch fails.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://login.news-publisher.example"),(config, ex) -> onConfigFetched(fetchStart, callback, config, ex));
    }

    /**
     * Used only as a config callback. It enters startLogin if a configuration now exists;
     * otherwise it fetches once more and hands off to retryLoginAfterConfig, which gives up
     * quietly if that fetch also fails.
     */
    private void retryLoginWhenReady(Activity activity, int requestCode, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, requestCode);
        } else{
            fetchServiceConfig(readyState -> retryLoginAfterConfig(activity, requestCode, readyState));
        }
    }

    private void onConfigFetched(long fetchStart, ConfigCallback callback, AuthorizationServiceConfiguration config, AuthorizationException ex){
        boolean configReady;
        // A fresh configuration replaces the cached JSON, so a later start without network can
        // still go ahead.
        if(config != null && ex == null){
            serviceConfig = config;
            SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE);
            prefs.edit().putString("config", serviceConfig.toJsonString()).apply();
        } else{
            // After a failed fetch the last saved configuration is used. A missing or unreadable
            // copy throws into the catch and leaves serviceConfig unchanged.
            try{
                SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE);
                String storedJson = prefs.getString("config", null);
                serviceConfig = AuthorizationServiceConfiguration.fromJson(storedJson);
            } catch(Exception ignored){
            }
        }

        if(callback != null){
            // The flag says whether any configuration is available, fresh or cached, not whether
            // this fetch succeeded.
            callback.onConfigReady(serviceConfig != null);
        }
    }

    /**
     * Returns AppAuth's access token expiry in epoch milliseconds, or 0 when no expiry is known.
     */
    public long getTokenExpiry(){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        Long expiry = state.getAccessTokenExpirationTime();

        if(expiry != null){
            return expiry;
        }
        return 0L;
    }

    /**
     * Without a configuration, fetches one and then goes on with the logout once it is there.
     */
    public void startLogout(Activity activity, int requestCode){
        if(serviceConfig == null){
            // The retry runs only if this fetch or the cached copy produced a configuration;
            // otherwise the logout request is dropped without a result.
            fetchServiceConfig(readyState -> {
                if(serviceConfig != null){
                    startLogout(activity, requestCode);
                }
            });
        } else{
            AuthStateStore store = AuthStateStore.getInstance(appContext);
            AuthState state = store.getState();
            // The ID token hint identifies the session the provider should end, and the
            // post-logout redirect reuses the login redirect URI.
            EndSessionRequest request = new EndSessionRequest.Builder(serviceConfig).setIdTokenHint(state.getIdToken()).setPostLogoutRedirectUri(LoginApi.getRedirectUri()).build();

            AuthorizationService service = new AuthorizationService(activity.getApplicationContext());
            Intent logoutIntent = service.getEndSessionRequestIntent(request);
            activity.startActivityForResult(logoutIntent, requestCode);
        }
    }

    public Uri getUserInfoUri(){
        AuthorizationServiceConfiguration config = serviceConfig;
        if(config != null){
            AuthorizationServiceDiscovery discoveryDoc = config.discoveryDoc;
            if(discoveryDoc != null){
                return discoveryDoc.getUserinfoEndpoint();
            }
        }
        return null;
    }

    public void startLogin(Activity activity, int requestCode){
        if(serviceConfig == null){
            fetchServiceConfig(readyState -> retryLoginWhenReady(activity, requestCode, readyState));
        } else{
            // Requests the authorization-code flow, with the configured service id as the client
            // id and the custom-scheme redirect.
            AuthorizationRequest.Builder authBuilder = new AuthorizationRequest.Builder(serviceConfig, SessionManager.serviceId, "code", LoginApi.getRedirectUri());

            // After an earlier validated login, prompt=login asks the provider to show its login
            // screen again instead of reusing an existing session.
            if(promptLogin && SessionManager.isValidated()){
                authBuilder.setPrompt("login");
            }

            // offline_access asks for a refresh token, which refreshAccessToken depends on.
            authBuilder.setScope("openid profile email cnc.myaccount offline_access");

            AuthorizationService service = new AuthorizationService(activity);
            Intent authIntent = service.getAuthorizationRequestIntent(authBuilder.build());
            activity.startActivityForResult(authIntent, requestCode);
        }
    }

    /**
     * On success, a fresh state is saved that keeps only the last registration response; the
     * callback message is always null.
     */
    public void handleLogoutResult(Intent data, AuthCallback callback){
        EndSessionResponse.fromIntent(data);
        AuthorizationException authException = AuthorizationException.fromIntent(data);
        AuthStateStore store = AuthStateStore.getInstance(appContext);

        if(authException == null){
            AuthState currentState = store.getState();
            AuthState newState = new AuthState();
            if(currentState.getLastRegistrationResponse() != null){
                newState.update(currentState.getLastRegistrationResponse());
            }
            store.setState(newState);
        }

        if(callback != null){
            callback.onResult(authException == null, null);
        }
    }

    private void retryLoginAfterConfig(Activity activity, int requestCode, boolean ready){
        if(serviceConfig != null){
            startLogin(activity, requestCode);
        }
    }

    public void handleLoginResult(Intent data, AuthCallback listener){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
        AuthorizationException authException = AuthorizationException.fromIntent(data);

        if(authResponse != null){
            // The authorization response is saved before the code exchange, so the state holds it
            // even if the exchange fails.
            store.updateAuthorization(authResponse, authException);

            AuthorizationService service = new AuthorizationService(appContext);
            // The token exchange runs asynchronously, and its result is applied in
            // onTokenResponse.
            service.performTokenRequest(authResponse.createTokenExchangeRequest(), (response, authFailure) -> onTokenResponse(store, listener, response, authFailure));
        } else if(listener != null){
            listener.onResult(false, null);
        }
    }

    public String getAccessToken(){
        AuthStateStore stateStore = AuthStateStore.getInstance(appContext);
        AuthState state = stateStore.getState();
        return state.getAccessToken();
    }

    /**
     * Replacing the state with an empty one drops every token and also the registration response,
     * unlike handleLogoutResult.
     */
    public void clearState(){
        AuthStateStore.getInstance(appContext).setState(new AuthState());
    }

    public void refreshAccessToken(AuthCallback callback){
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState currentState = store.getState();
        AuthorizationService service = new AuthorizationService(appContext);

        // AppAuth refreshes only when the access token needs it, updates currentState in place and
        // then calls back.
        currentState.performActionWithFreshTokens(service, (accessToken, idToken, authException) -> onTokenRefreshed(store, currentState, callback, accessToken, idToken, authException));
    }

    /**
     * A network error keeps the stored state and reports failure with the stored token; any other
     * outcome saves the refreshed state and reports success only without an error.
     */
    private static void onTokenRefreshed(AuthStateStore store, AuthState state, AuthCallback callback, String accessToken, String idToken, AuthorizationException exception){
        boolean success;
        // Leaving the stored state untouched after a network error means a later start can retry
        // the refresh with the same refresh token.
        if(exception != null && exception.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code){
            AuthState storedState = store.getState();
            accessToken = storedState.getAccessToken();
            success = false;
        } else{
            // Apart from network errors, the state AppAuth updated during the call is saved,
            // whether or not it gained new tokens.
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
    private static void onTokenResponse(AuthStateStore store, AuthCallback callback, TokenResponse response, AuthorizationException exception){
        // The response or error is recorded and saved before the callback reads the access token
        // from the resulting state.
        AuthState currentState = store.updateAfterTokenResponse(response, exception);

        if(callback != null){
            callback.onResult(exception == null, currentState.getAccessToken());
        }
    }

    /**
     * The string is the access token for login and refresh results, and handleLogoutResult always
     * passes null.
     */
    public interface AuthCallback
    {
        void onResult(boolean success, String message);
    }
}
