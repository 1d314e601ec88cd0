/*
 * Keeps one AppAuth AuthState per process, stored as JSON under a single key in a private
 * preferences file and cached in memory after the first read. getInstance hands out a weakly held
 * shared store, getState loads the state or returns the cached one, and setState writes to disk
 * before updating the cache. The two update methods take the current state, apply an AppAuth
 * response to it in place and save it back, so callers get the object that was persisted.
 */
package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

class AuthStateStore
{
    /**
     * The weak reference lets the store be collected when no caller holds it; getInstance then
     * builds a new one, whose empty cache reloads from preferences.
     */
    private static final AtomicReference<WeakReference<AuthStateStore>> cachedStoreRef = new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> cachedState;

    private AuthStateStore(Context context){
        prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        cachedState = new AtomicReference<>();
    }

    public static AuthStateStore getInstance(Context context){
        AuthStateStore store = cachedStoreRef.get().get();
        if(store == null){
            // The application context keeps the store from holding on to an activity.
            store = new AuthStateStore(context.getApplicationContext());
            cachedStoreRef.set(new WeakReference<>(store));
        }
        return store;
    }

    /**
     * Never returns null: a missing key or JSON that fails to parse yields an empty AuthState
     * instead of an error.
     */
    private AuthState readState(){
        lock.lock();

        AuthState authState;
        try{
            String stateJson = prefs.getString("state", null);
            if(stateJson == null){
                return new AuthState();
            }

            try{
                authState = AuthState.jsonDeserialize(stateJson);
            }
            catch(JSONException ex){
                return new AuthState();
            }
        }
        finally{
            lock.unlock();
        }
        return authState;
    }

    public AuthState getState(){
        if(cachedState.get() != null){
            return cachedState.get();
        }

        AuthState authState = readState();
        // If two threads load at once, compareAndSet makes both return the instance cached first,
        // and the other freshly read copy is dropped.
        if(cachedState.compareAndSet(null, authState)){
            return authState;
        }

        return cachedState.get();
    }

    public AuthState setState(AuthState state){
        // Persisting first means a failed commit throws before the cache changes, so memory and
        // disk stay in step.
        writeState(state);
        cachedState.set(state);
        return state;
    }

    private void writeState(AuthState state){
        lock.lock();

        try{
            SharedPreferences.Editor editor = prefs.edit();
            // A null state removes the key, so the next readState returns an empty AuthState.
            if(state == null){
                editor.remove("state");
            }
            else{
                editor.putString("state", state.jsonSerializeString());
            }

            // commit is synchronous and reports failure, unlike apply, so a failed write can
            // surface here as an exception.
            if(!editor.commit()){
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        }
        finally{
            lock.unlock();
        }
    }

    public AuthState updateAuthorization(AuthorizationResponse response, AuthorizationException ex){
        AuthState state = getState();
        // update mutates the cached instance itself, which setState then writes back.
        state.update(response, ex);
        return setState(state);
    }

    public AuthState updateAfterTokenResponse(TokenResponse response, AuthorizationException ex){
        AuthState state = getState();
        state.update(response, ex);
        return setState(state);
    }
}
