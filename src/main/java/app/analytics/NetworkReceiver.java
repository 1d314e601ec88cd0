/*
 * Reacts to connectivity broadcasts by updating SdkFlags.networkEnabled and telling a listener
 * once internet access is confirmed. A broadcast with no connected network clears the flag at
 * once. A broadcast with a connection schedules a ping one second later on the receiver's timer
 * thread, and only a successful ping sets the flag and calls the listener. Each broadcast cancels
 * the ping still waiting from the previous one.
 */
package app.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkReceiver extends BroadcastReceiver
{
    private final Timer timer = new Timer( "internet_check_timer" );
    private ConnectionListener listener;
    /**
     * Starts as an unscheduled task, so the first onReceive can cancel it without a null check.
     */
    private PingTask pingTask = new PingTask();

    public NetworkReceiver()
    {

    }

    /**
     * Without a listener, as with the no-argument constructor, pings only update the flag.
     */
    public NetworkReceiver( ConnectionListener listener )
    {
        this();
        this.listener = listener;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo activeNetwork = null;
        if( connectivityManager != null )
        {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        if( activeNetwork != null && activeNetwork.isConnected() )
        {
            isConnected = true;
        }
        // Cancelling drops a ping that has not started, so rapid broadcasts lead to one ping for
        // the last connected state; a ping already running still finishes.
        pingTask.cancel();

        if( isConnected )
        {
            // Confirm real internet access with a ping after a short delay
            pingTask = new PingTask();
            timer.schedule( pingTask, 1000 );
        } else
        {
            SdkFlags.networkEnabled = false;
        }

        Logger.debug( "receive event: isConnected=" + isConnected );
    }

    private class PingTask extends TimerTask
    {
        @Override
        public void run()
        {
            Runtime runtime = Runtime.getRuntime();
            try
            {
                // One packet with a 5 second deadline; the call blocks this timer thread until
                // ping exits.
                Process ipProcess = runtime.exec( "/system/bin/ping -c 1 -w 5 8.8.8.8" );

                int exitValue = ipProcess.waitFor();
                ipProcess.destroy();
                Logger.debug( "exit value=" + exitValue );
                // Exit status 0 means a reply arrived; the listener then runs on the timer thread.
                if( exitValue == 0 )
                {
                    SdkFlags.networkEnabled = true;
                    if( listener != null )
                    {
                        listener.onConnected();
                    }
                } else
                {
                    SdkFlags.networkEnabled = false;
                }
            } catch( IOException | InterruptedException e )
            {
                e.printStackTrace();
                SdkFlags.networkEnabled = false;
            }

        }
    }

    interface ConnectionListener
    {
        void onConnected();
    }

}
