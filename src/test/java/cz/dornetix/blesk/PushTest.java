/*
 * Tests how the FCM service turns data messages into notifications. push() builds a message from
 * key/value pairs, clears earlier notifications, delivers the message to a newly created FCM
 * service and returns the notification it posted, or null. The test checks the title, the text and
 * the intent the tap opens for article and URL actions, and that an unknown action posts nothing.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

    /**
     * keysAndValues alternates key and value and must have an even length, since each pair is read
     * as i and i + 1.
     */
    private Notification push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means a null result shows that this message posted nothing, not that an
        // older notification is missing.
        manager.cancelAll();
        // Each call creates a new service instance and passes the message straight to
        // onMessageReceived.
        Robolectric.buildService(FCM.class).create().get().onMessageReceived(new RemoteMessage(data));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the notification posted last, or null when the list is empty.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void messagesBecomeNotificationsWhoseTapOpensTheApp() {
        Notification article = push(FCM.KEY_ACTION, FCM.ACTION_ARTICLE, FCM.KEY_TITLE, "Breaking", FCM.KEY_MESSAGE, "Storm expected tonight",
                FCM.KEY_ARTICLE_ID, "102", FCM.KEY_MAGAZINE_ID, "1");
        assertEquals("Breaking", article.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Storm expected tonight", article.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent, and the shadow gives back the Intent it wraps.
        Intent tap = shadowOf(article.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The article id is sent as the string "102" and arrives on the tap intent as the int
        // extra 102.
        assertEquals(102, tap.getIntExtra(FCM.KEY_ARTICLE_ID, 0));

        Notification url = push(FCM.KEY_ACTION, FCM.ACTION_URL, FCM.KEY_MESSAGE, "Read more", FCM.KEY_URL, "https://www.news.example/live");
        // For the URL action, the URL is passed on unchanged as the KEY_URL extra.
        assertEquals("https://www.news.example/live", shadowOf(url.contentIntent).getSavedIntent().getStringExtra(FCM.KEY_URL));

        // An unknown action shows nothing.
        assertTrue(push(FCM.KEY_ACTION, "9", FCM.KEY_MESSAGE, "Nothing") == null);
    }
}
