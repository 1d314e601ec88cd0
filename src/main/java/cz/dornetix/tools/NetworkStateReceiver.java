/*
 * Reports connectivity changes to one listener. register records the current state as a baseline
 * and subscribes to connectivity broadcasts, onReceive forwards only real changes, and unregister
 * drops both the subscription and the listener.
 */
package cz.dornetix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells its listener when the device goes on or off line, while it is registered.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private Listener listener;
    /**
     * The baseline that onReceive compares against, so repeated broadcasts with an unchanged state
     * produce no callback.
     */
    private boolean connected;
    private boolean registered;

    public interface Listener {
        void onConnectionChange(boolean connected);
    }

    @SuppressWarnings("deprecation")
    public void register(Context context, Listener listener) {
        this.listener = listener;
        connected = Tools.isConnected(context);
        // A second register only swaps the listener and refreshes the baseline, because the
        // receiver must not be registered twice.
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = Tools.isConnected(context);
        if (nowConnected != connected) {
            connected = nowConnected;
            if (listener != null) {
                listener.onConnectionChange(nowConnected);
            }
        }
    }
}
