package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Persists the auth state as JSON in the "AuthState" preferences and caches it in memory.
 */
class AuthStateStore
{
    /**
     * Weakly held, so the store can be collected and rebuilt on the next getInstance.
     */
    private static final AtomicReference<WeakReference<AuthStateStore>> cachedStoreRef = new AtomicReference(new WeakReference(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<net.openid.appauth.AuthState> cachedState;

    private AuthStateStore(Context context){
        prefs = context.getSharedPreferences("AuthState", 0);
        lock = new ReentrantLock();
        cachedState = new AtomicReference();
    }

    /**
     * Not synchronized: concurrent first calls may each build a store, and the last one set wins.
     */
    public static AuthStateStore getInstance(Context context){
        AtomicReference<WeakReference<AuthStateStore>> referenceHolder = cachedStoreRef;
        WeakReference<AuthStateStore> localReference = referenceHolder.get();
        AuthStateStore store = (AuthStateStore)localReference.get();
        if(store == null){
            AuthStateStore newStore = new AuthStateStore(context.getApplicationContext());
            referenceHolder.set(new WeakReference(newStore));
            store = newStore;
        }
        return store;
    }

    /**
     * A missing or unparsable saved state yields a fresh empty state rather than an error.
     */
    private net.openid.appauth.AuthState readState(){
        lock.lock();

        net.openid.appauth.AuthState authState;
        try{
            String stateJson = prefs.getString("state", null);
            if(stateJson == null){
                return new net.openid.appauth.AuthState();
            }

            try{
                authState = net.openid.appauth.AuthState.jsonDeserialize(stateJson);
            }
            catch(JSONException ex){
                return new net.openid.appauth.AuthState();
            }
        }
        finally{
            lock.unlock();
        }
        return authState;
    }

    /**
     * compareAndSet keeps a racing reader's state from replacing one already cached; the loser
     * returns the winner's instance.
     */
    public net.openid.appauth.AuthState getState(){
        if(cachedState.get() != null){
            return cachedState.get();
        }

        net.openid.appauth.AuthState authState = readState();
        if(cachedState.compareAndSet(null, authState)){
            return authState;
        }

        return cachedState.get();
    }

    /**
     * Written to disk before the cache, so a failed commit throws and leaves the cache unchanged.
     */
    public net.openid.appauth.AuthState setState(net.openid.appauth.AuthState state){
        writeState(state);
        cachedState.set(state);
        return state;
    }

    private void writeState(net.openid.appauth.AuthState state){
        lock.lock();

        try{
            SharedPreferences.Editor editor = prefs.edit();
            if(state == null){
                editor.remove("state");
            }
            else{
                editor.putString("state", state.jsonSerializeString());
            }

            // commit() is synchronous; a false return is turned into an exception.
            if(!editor.commit()){
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        }
        finally{
            lock.unlock();
        }
    }

    /**
     * Both update methods mutate the cached state in place and then persist it.
     */
    public net.openid.appauth.AuthState updateAuthorization(net.openid.appauth.AuthorizationResponse response, net.openid.appauth.AuthorizationException ex){
        net.openid.appauth.AuthState state = getState();
        state.update(response, ex);
        return setState(state);
    }

    public net.openid.appauth.AuthState updateAfterTokenResponse(TokenResponse response, net.openid.appauth.AuthorizationException ex){
        net.openid.appauth.AuthState state = getState();
        state.update(response, ex);
        return setState(state);
    }
}
