/*
 * Configures the audience-measurement SDK and sends screen-view hits. init stores the app
 * identity, turns SDK logging off, and sets the collector host and script identifier on the
 * library's global configuration. sendScreenHit builds full-pageview events that go out under that
 * configuration.
 */
package cz.dornetix.blesk.tools;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

public class Gemius {

	private static final String GEMIUS_IDENTIFIER     = "YOUR_GEMIUS_SCRIPT_IDENTIFIER";

	private static final String GEMIUS_HIT_COLLECTOR_HOST = "https://spir.hit.gemius.pl";
	private static final String GEMIUS_APP_VERSION        = "2.9.2";


	public static void init(Context context){
		Config.setAppInfo(context.getPackageName(), GEMIUS_APP_VERSION);
		Config.setLoggingEnabled(false);

		AudienceConfig.getSingleton().setHitCollectorHost(GEMIUS_HIT_COLLECTOR_HOST);

		AudienceConfig.getSingleton().setScriptIdentifier(GEMIUS_IDENTIFIER);
	}

	public static void sendScreenHit(String name, Context context) {
		AudienceEvent event = new AudienceEvent(context);
		event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
		// The screen name travels as the extra parameter "name".
		event.addExtraParameter("name", name);
		event.sendEvent();
	}

}
