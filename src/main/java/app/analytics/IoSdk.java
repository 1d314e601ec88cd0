/*
 * Entry point that owns one configured instance. initialize checks the ids and domain, builds a
 * RequestSender and a started SessionTracker, and stores the settings through ApiHelper. When no
 * instance exists, getInstance rebuilds one from saved settings, or else creates an uninitialized
 * instance that has only a sender. trackEvent validates each event, reports failures as error
 * requests, and passes valid ones to the sender, which works on its own thread.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * An class that send events for one project
 */
public class IoSdk
{
    /**
     * Replaced on every initialize call; getInstance fills it only when it is empty.
     */
    private static IoSdk instance;
    private SessionTracker tracker;
    private RequestSender sender;
    private final ConfigBuilder params;
    private final Credentials credentials;
    private boolean initialized;

    /**
     * Used only when no settings are saved: initialized stays false and no tracker is created, so
     * trackEvent reports an error and getTracker returns null.
     */
    private IoSdk()
    {
        params = new ConfigBuilder();
        params.withDomain( "" );
        params.withReferrer( "" );
        credentials = new Credentials( "", "" );
        initialized = false;
    }

    private IoSdk( Context context, Credentials credentials, String domain, String debugID, boolean logsEnabled )
    {
        // Sets the process-wide flag that Logger.debug checks, before the rest of the setup runs.
        SdkFlags.loggingEnabled = logsEnabled;
        Context appContext = context.getApplicationContext();

        sender = new RequestSender( appContext );
        this.credentials = credentials;
        params = new ConfigBuilder();
        params.withDomain( domain );
        params.withDebugId( debugID );
        tracker = new SessionTracker( appContext, credentials );
        tracker.startTimer();
        ApiHelper.saveData( context, domain, debugID, logsEnabled );
        initialized = true;
    }

    public static IoSdk getInstance( Context context )
    {
        if( instance == null )
        {
            if( ApiHelper.isDataSaved( context ) )
            {
                initializeFromPreferences( context );
            } else
            {
                Logger.error( "IoSdk is not initialized" );
                instance = new IoSdk();
                instance.sender = new RequestSender( context );
            }
        }
        return instance;
    }

    public static void initialize( Context context, String projectId, String keyId, String domain, String debugId, boolean logsEnabled )
    {
        if( projectId == null )
        {
            throw new NullPointerException( "project id is null" );
        }
        if( keyId == null )
        {
            throw new NullPointerException( "key id is null" );
        }
        if( domain == null )
        {
            throw new NullPointerException( "domain is null" );
        }

        // debugId is not checked and may be null.
        instance = new IoSdk( context, new Credentials( projectId, keyId ), domain, debugId, logsEnabled );
    }

    private static void initializeFromPreferences( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences( "shared_pref_io_sdk_data", Context.MODE_PRIVATE );
        // Reads the values from the private preferences file under these keys. With the null
        // defaults, initialize throws if a required key is absent.
        initialize(
                context,
                prefs.getString( "shared_key_project_id", null ),
                prefs.getString( "shared_key_user_key", null ),
                prefs.getString( "shared_key_domain", null ),
                prefs.getString( "shared_key_debug_id", null ),
                prefs.getBoolean( "shared_key_write_in_console", false )
        );
    }

    public SessionTracker getTracker()
    {
        return tracker;
    }

    public void trackEvent( EventType eventType, Map<String, Object> pageData )
    {
        if( !initialized )
        {
            Logger.error( "IoSdk is not initialized" );
            sender.sendError( new Credentials( "YOUR_PROJECT_ID", "YOUR_KEY_ID" ), "IoSdk is not initialized", "error_script" );
            return;
        }
        PageData queryParams = new PageData();
        EventValidator validator = new EventValidator();
        // Only NO_ERROR sends the event; any other code sends an error request carrying the
        // validator's message instead.
        if( validator.validate( eventType, queryParams, pageData ) != ResultCode.NO_ERROR )
        {
            sender.sendError( credentials, validator.getErrorMessage(), "error_script" );
            Logger.error( validator.getErrorMessage() );
        } else
        {
            sender.sendEvent( credentials, queryParams, pageData, eventType );
        }
    }
}
