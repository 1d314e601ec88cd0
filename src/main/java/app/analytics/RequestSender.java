/*
 * Sends analytics requests over HTTP from one worker thread and keeps the ones that cannot go out
 * in DeferredRequestStore. Each event or error becomes a task that builds its URL. When the
 * network is up and the store is loaded, the task first drains stored requests in length-limited
 * batches and then sends the new URL; otherwise it stores the URL. Connectivity callbacks set
 * SdkFlags.networkEnabled and queue the same drain whenever a network becomes available.
 * sendWithRetry makes every request and, on failure, either stores a new URL or reloads the stored
 * ones.
 */
package app.analytics;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestSender
{
    private final RequestApi api;
    private final VisitTracker visitsTracker;
    private final UniquesTracker uniquesTracker;
    private final DeferredRequestStore deferredStore;
    private final Context context;
    private final ExecutorService executor;
    /**
     * Static, so one counter is shared by every RequestSender and reset to zero whenever one is
     * constructed.
     */
    private static int retryCount;

    RequestSender( Context context )
    {
        this.context = context;
        retryCount = 0;
        // Single worker thread, so events, errors and drains run one at a time in submission
        // order.
        executor = Executors.newSingleThreadExecutor();
        api = ApiHelper.getApiService();

        // Every sender shares the store's single instance.
        deferredStore = DeferredRequestStore.getInstance( context );
        registerConnectivityCallback();

        uniquesTracker = new UniquesTracker( context );
        visitsTracker = new VisitTracker( context );
    }

    private void registerConnectivityCallback()
    {
        // Older platform versions use a broadcast receiver that confirms access with a ping; newer
        // ones get callbacks for networks that have the internet capability.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
            NetworkReceiver receiver = new NetworkReceiver( new NetworkReceiver.ConnectionListener() {
                @Override
                public void onConnected()
                {
                    executor.submit( new DeferredFlusher() );
                }
            } );
            context.registerReceiver( receiver, filter );
        } else
        {
            NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
            NetworkRequest networkRequest = networkBuilder.addCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ).build();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            if( connectivityManager == null )
            {
                Logger.error( "there is no ConnectivityManager" );
            }
            connectivityManager.registerNetworkCallback( networkRequest, new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable( Network network )
                {
                    Logger.debug( "network is available" );
                    SdkFlags.networkEnabled = true;
                    // The drain is queued rather than run here, so it waits behind event and error
                    // tasks already submitted.
                    executor.submit( new DeferredFlusher() );
                }

                @Override
                public void onLost( Network network )
                {
                    // Only the flag changes; stored requests stay queued until a network is
                    // available again.
                    SdkFlags.networkEnabled = false;
                    Logger.debug( "network is not available" );
                }
            } );
        }
    }

    /**
     * Drains the store when connectivity returns, without sending a new request.
     */
    private class DeferredFlusher implements Runnable
    {
        @Override
        public void run()
        {
            // Skipped while a load or reload is in progress, because the in-memory queue is
            // replaced when the load completes.
            if( deferredStore.isLoaded() && deferredStore.getDeferredCount() > 0 )
            {
                String curDeferred;
                String curPage;
                // Deferred requests are batched into URLs that stay below the length limit
                StringBuilder builder = new StringBuilder();
                // Each stored URL is reduced to its page path and added as &/path while the
                // combined length stays under 6000. For entries a, b and c where c would cross the
                // limit, &/a&/b is sent with the &s= suffix, the builder restarts as &/c, and &/c
                // goes out after the loop.
                while( ( curDeferred = deferredStore.pollDeferred() ) != null )
                {
                    curPage = ApiHelper.extractPagePath( curDeferred );
                    if( ApiHelper.calculateUrlLength( builder.toString(), curPage ) < 6000 )
                    {
                        builder.append( "&/" );
                        builder.append( curPage );
                    } else
                    {
                        // After a failed batch the store reloads the stored requests, which then
                        // wait for the next flush.
                        if( !sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true ) )
                        {
                            // Clearing the builder stops the final send below from sending the
                            // failed batch a second time.
                            builder = new StringBuilder();
                            break;
                        }
                        // The entry that did not fit starts the next batch with its own "&/".
                        builder = new StringBuilder( "&/" + curPage );
                    }
                }
                // Sends whatever is left after the loop; a failure here also leads to a reload
                // through sendWithRetry.
                if( builder.length() > 0 )
                {
                    sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true );
                }
            }
        }
    }

    /**
     * Returns at once; the error request is built and sent later on the worker thread.
     */
    public void sendError( Credentials credentials, String description, String eventName )
    {
        executor.submit( new ErrorSender( credentials, description, eventName ) );
    }

    private class ErrorSender implements Runnable
    {
        private final Credentials credentials;
        private final String message;
        private final String type;

        ErrorSender( Credentials credentials, String message, String type )
        {
            this.credentials = credentials;
            this.message = message;
            this.type = type;
        }

        @Override
        public void run()
        {
            String url = null;
            try
            {
                url = ApiHelper.buildEventUrl( credentials, message, type );
            } catch( UrlLengthException e )
            {
                // If the message makes the URL too long, the error is dropped without being
                // stored.
                e.printStackTrace();
                return;
            }

            // Follows the same flow as an event: stored requests are drained first and this one is
            // sent after them.
            if( ApiHelper.isNetworkEnabled( context ) )
            {
                if( deferredStore.isLoaded() )
                {
                    Logger.debug( "deffered requests is loaded" );
                    String curDeferred;
                    String curPage;
                    if( deferredStore.getDeferredCount() > 0 )
                    {
                        Logger.debug( "has deffered requests" );
                        StringBuilder builder = new StringBuilder();
                        while( ( curDeferred = deferredStore.pollDeferred() ) != null )
                        {
                            curPage = ApiHelper.extractPagePath( curDeferred );
                            if( ApiHelper.calculateUrlLength( builder.toString(), curPage ) < 6000 )
                            {
                                builder.append( "&/" );
                                builder.append( curPage );
                            } else
                            {
                                if( !sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true ) )
                                {
                                    builder = new StringBuilder();
                                    break;
                                }
                                builder = new StringBuilder( "&/" + curPage );
                            }
                        }
                        if( builder.length() > 0 )
                        {
                            sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true );
                        }
                    }
                    // Sent even if a stored batch failed; if this send fails, the URL is stored
                    // for later.
                    sendWithRetry( url, false );
                } else
                {
                    // While the store is loading, the URL goes to the pending queue instead of
                    // being sent.
                    deferredStore.submitRequest( url );
                    Logger.debug( "add to deffered requests" );
                }
            } else
            {
                deferredStore.submitRequest( url );
                Logger.debug( "add to deffered requests" );
            }
        }
    }

    public void sendEvent( Credentials credentials, PageData queryParams, Map<String, Object> pageData, EventType eventType )
    {
        executor.submit( new EventSender( credentials, queryParams, pageData, eventType.getEventName() ) );
    }

    private class EventSender implements Runnable
    {
        private final Credentials credentials;
        private final PageData queryParams;
        private final Map<String, Object> eventData;
        private final String eventName;

        EventSender( Credentials credentials, PageData queryParams, Map<String, Object> pageData, String eventName )
        {
            this.queryParams = queryParams;
            this.credentials = credentials;
            eventData = pageData;
            this.eventName = eventName;
        }

        @Override
        public void run()
        {
            SessionTracker tracker = IoSdk.getInstance( context ).getTracker();
            // Records the page from the event data before any URL is built.
            tracker.setCurrentPage( (String) eventData.get( PageData.urlKey ) );
            String url = null;
            try
            {
                // Only page views update the static previous and current URLs. Previous takes
                // queryParams' current URL and current takes the event's URL, both after this
                // event's URL is built.
                if( eventName.equals( EventType.PAGE_VIEWS_EVENT.getEventName() ) )
                {
                    url = ApiHelper.buildPageUrl( false, credentials, queryParams, eventName, eventData );
                    String newUrl = (String) eventData.get( PageData.urlKey );
                    PageData.setPreviousUrl( queryParams.getCurrentUrl() );
                    PageData.setCurrentUrl( newUrl );
                } else
                {
                    url = ApiHelper.buildPageUrl( true, credentials, queryParams, eventName, eventData );
                }

                if( uniquesTracker.isUniquesTimeExpired() )
                {
                    String uniquesUrl = ApiHelper.buildPageUrl( true, credentials, queryParams, "uniques", eventData );
                    // The uniques time is saved before sending, so a failed send does not trigger
                    // uniques again on the next event; the failed URL is stored instead.
                    uniquesTracker.saveUniquesTime();
                    sendWithRetry( uniquesUrl, false );
                }
                if( visitsTracker.isVisitTimeExpired() )
                {
                    String visitsUrl = ApiHelper.buildPageUrl( true, credentials, queryParams, "visits", eventData );
                    sendWithRetry( visitsUrl, false );
                }
                // Saved after every event, not only when visits went out, so the visit window
                // restarts with each event; the uniques time is saved only when it has expired.
                visitsTracker.saveVisitTime();

            } catch( UrlLengthException e )
            {
                e.printStackTrace();
                // Runs directly on this thread rather than being submitted, so the error request
                // goes out before any task already queued.
                new ErrorSender( credentials, "url length is too long", "error_script" ).run();
                return;
            }


            // There are no braces here, so the first else belongs to the loaded check and the
            // second to the network check.
            if( ApiHelper.isNetworkEnabled( context ) )
                if( deferredStore.isLoaded() )
                {
                    Logger.debug( "deffered requests sender is loaded" );
                    String curDeferred;
                    String curPage;
                    if( deferredStore.getDeferredCount() > 0 )
                    {
                        Logger.debug( "has deffered requests: " + deferredStore.getDeferredCount() + " count" );
                        StringBuilder builder = new StringBuilder();
                        while( ( curDeferred = deferredStore.pollDeferred() ) != null )
                        {
                            curPage = ApiHelper.extractPagePath( curDeferred );
                            if( ApiHelper.calculateUrlLength( builder.toString(), curPage ) < 6000 )
                            {
                                builder.append( "&/" );
                                builder.append( curPage );
                            } else
                            {
                                if( !sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true ) )
                                {
                                    builder = new StringBuilder();
                                    break;
                                }
                                builder = new StringBuilder( "&/" + curPage );
                            }
                        }
                        if( builder.length() > 0 )
                        {
                            sendWithRetry( builder + "&s=" + Credentials.getUserKey(), true );
                        }
                    }
                    sendWithRetry( url, false );
                } else
                {
                    deferredStore.submitRequest( url );
                    Logger.debug( "add to deffered requests" );
                }
            else
            {
                deferredStore.submitRequest( url );
                Logger.debug( "add to deffered requests" );
            }
        }
    }

    /**
     * Retries up to 3 times via recursion using the shared counter. After that a new request is
     * stored for later, and a failed stored batch reloads the file. Because the file keeps batched
     * entries until a save, reloading restores them. Returns whether the request was sent.
     */
    private boolean sendWithRetry( String url, boolean isDeferred )
    {
        try
        {
            Logger.debug( "send query" );
            // execute blocks the worker thread until the response arrives.
            boolean isSuccess = api.sendRequest( url ).execute().isSuccessful();
            if( !isSuccess )
            {
                Logger.debug( "send again" );
                // Trace from a counter of 0: failures raise it to 1, 2 and 3 through three nested
                // calls, so there are four attempts in all. The fourth call stores or reloads, and
                // each level then resets the counter to 0 and returns false as it unwinds.
                if( retryCount < 3 )
                {
                    retryCount++;
                    isSuccess = sendWithRetry( url, isDeferred );
                } else if( !isDeferred )
                {
                    Logger.debug( "added to deferred" );
                    deferredStore.submitRequest( url );
                } else
                {
                    Logger.debug( "refreshed deferred" );
                    deferredStore.reload();
                }
                retryCount = 0;
            } else
            {
                if( isDeferred )
                {
                    // A sent batch is already gone from memory, so saving the remaining queue
                    // removes it from the file after the five-second delay.
                    deferredStore.scheduleSave();
                }
            }
            Logger.debug( "success" );
            return isSuccess;
        } catch( IOException e )
        {
            boolean isSuccess = false;
            e.printStackTrace();
            // Network errors follow the same retry, store and reload rules as unsuccessful
            // responses.
            if( retryCount < 3 )
            {
                retryCount++;
                Logger.debug( "send again" );
                isSuccess = sendWithRetry( url, isDeferred );
            } else if( !isDeferred )
            {
                Logger.debug( "added to deferred" );
                deferredStore.submitRequest( url );
            } else
            {
                Logger.debug( "refreshed deferred" );
                deferredStore.reload();
            }
            retryCount = 0;
            Logger.debug( "error:" + e.getMessage() );
            return isSuccess;
        }
    }

}
