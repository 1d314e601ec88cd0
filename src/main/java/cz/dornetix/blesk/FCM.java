/*
 * Turns Firebase data messages into notifications that reopen MainActivity with the message's
 * payload, and keeps the device's push token registered with the server to match the notification
 * settings. init fetches the current token, retires a replaced one and stores the new one, then
 * calls updateNotificationsStatus. That method reports the app and system notification flags to
 * analytics on a background thread, and sends or deletes the stored token so the server matches
 * whether both flags are on. onMessageReceived filters by action code, reads the payload keys,
 * then builds and posts a notification whose tap intent carries those values as extras.
 */
package cz.dornetix.blesk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import java.util.Map;
import java.util.Random;

/**
 * TOTO JE TRIED NA NOTIFIKACE
 */
public class FCM extends FirebaseMessagingService {

	/**
	 * Short payload keys read from the message data; the same strings are reused as Intent extra
	 * names for MainActivity.
	 */
	public static final String KEY_ICON = "ico";
	public static final String KEY_TITLE = "ttl";
	public static final String KEY_MESSAGE = "msg";
	public static final String KEY_LARGE_IMAGE = "img";
	public static final String KEY_ACTION = "act";
	public static final String KEY_ARTICLE_TITLE = "at";
	public static final String KEY_ARTICLE_IMAGE = "ai";
	public static final String KEY_ARTICLE_ID = "aid";
	public static final String KEY_URL = "url";
	public static final String KEY_MAGAZINE_ID = "mid";
	public static final String KEY_MATCH_ID = "mat";

	/**
	 * Action codes carried under KEY_ACTION; onMessageReceived shows only TEXT, MESSAGE, ARTICLE
	 * and URL, so NONE and MATCH produce no notification.
	 */
	public static final String ACTION_NONE = "0";
	public static final String ACTION_TEXT = "1";
	public static final String ACTION_MESSAGE = "2";
	public static final String ACTION_ARTICLE = "3";
	public static final String ACTION_MATCH = "4";
	public static final String ACTION_URL = "5";

	public static final String CHANNEL_DEFAULT = "default";
	public static final String CHANNEL_LOW = "low";

	public FCM() {
	}

	/**
	 * The listener runs once the token task completes; if the task fails nothing is stored or
	 * synced.
	 */
	public static void init(final Context context) {
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					String newToken = task.getResult();
					String oldToken = SettingsManager.getPushToken(context);
					if(!TextUtils.isEmpty(newToken)) {
						// The old token is read before the new one is saved, so a changed token
						// can still be deleted at the server; clearing the sent flag lets
						// updateNotificationsStatus send the new one.
						if(!TextUtils.isEmpty(oldToken) && !oldToken.equals(newToken)) {
							CNCData.deletePushToken(oldToken, context);
							SettingsManager.setPushTokenSent(false, context);
						}
						SettingsManager.setPushToken(newToken, context);
					}
					updateNotificationsStatus(context);
				}
			});
	}

	/**
	 * Does nothing when no token is stored; otherwise each call starts its own thread.
	 */
	public static void updateNotificationsStatus(Context context) {
		final String newToken = SettingsManager.getPushToken(context);
		if (!TextUtils.isEmpty(newToken)) {
			new Thread() {
				@Override
				public void run() {
					boolean enabledApp = SettingsManager.areNotificationsEnabled(context);
					boolean enabledSystem = NotificationManagerCompat.from(context).areNotificationsEnabled();
					boolean enabledBoth = (enabledApp && enabledSystem);
					boolean wasSent = SettingsManager.wasPushTokenSent(context);
					Analytics.setUserProperty(
						"notification_sys_enabled",
						Boolean.toString(enabledSystem)
					);
					Analytics.setUserProperty(
						"notification_app_enabled",
						Boolean.toString(enabledApp)
					);
					// Only a mismatch acts: both enabled and not yet sent sends the token, and
					// either disabled while sent deletes it; matching states leave the server
					// alone.
					if (enabledBoth && !wasSent) CNCData.sendPushTokenToServer(newToken, context);
					if (!enabledBoth && wasSent)
						CNCData.deletePushToken(SettingsManager.getPushToken(context), context);
				}
			}.start();
		}
	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		try {
			String title, message, url, image, icon, articleTitle, articleImage;
			int articleId, magazineId;

			Map<String, String> data = remoteMessage.getData();
			// Messages without a data payload are ignored.
			if (data.size() <= 0) return;

			String action = remoteMessage.getData().get(KEY_ACTION);
			if (action == null) return;

			switch (action) {
				case ACTION_TEXT:
				case ACTION_MESSAGE:
				case ACTION_ARTICLE:
				case ACTION_URL:
					break;
				default:
					return;
			}

			title = data.get(KEY_TITLE);
			// A missing title falls back to the app name.
			if (title == null) title = getString(R.string.app_name);

			message = data.get(KEY_MESSAGE);

			articleId = 0;
			// Integer.decode also accepts hex, so "0x10" gives 16. Magazine defaults to 1. If the
			// article id fails to parse, articleId stays 0 and magazineId becomes 1; if only the
			// magazine id fails, the parsed articleId is kept.
			try {
				String idString = data.get(KEY_ARTICLE_ID);
				articleId = idString != null ? Integer.decode(idString) : 0;
				idString = data.get(KEY_MAGAZINE_ID);
				magazineId = idString != null ? Integer.decode(idString) : 1;
			} catch (NumberFormatException e) {
				magazineId = 1;
			}
			url = data.get(KEY_URL);
			image = data.get(KEY_LARGE_IMAGE);
			icon = data.get(KEY_ICON);
			articleTitle = data.get(KEY_ARTICLE_TITLE);
			articleImage = data.get(KEY_ARTICLE_IMAGE);
			// The article image falls back to the large notification image.
			if(TextUtils.isEmpty(articleImage)) articleImage = image;

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager == null) return;

			/**
			 * Load icon bitmap
			 */
			Bitmap largeIcon = null;
			// A remote icon is used when given; without one, only versions below N get the
			// launcher bitmap, and N and later show no large icon.
			if (!TextUtils.isEmpty(icon)) {
				largeIcon = Image.load(icon);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			}

			/**
			 * Update notifications channels
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Recreating an existing channel id is allowed each time, but Android keeps the
				// importance the user already set for it.
				String name = getString(R.string.channel_gcm_name);
				NotificationChannel channel = new NotificationChannel(CHANNEL_DEFAULT, name, NotificationManager.IMPORTANCE_HIGH);
				channel.setShowBadge(true);
				notificationManager.createNotificationChannel(channel);
			}

			/**
			 * Prepare notification
			 */
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_DEFAULT);
			builder.setContentTitle(title);
			builder.setTicker(title);
			builder.setContentText(message);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setLargeIcon(largeIcon);
			builder.setAutoCancel(true);
			// On versions with channels, sound and vibration come from the channel rather than
			// these defaults.
			builder.setDefaults(Notification.DEFAULT_ALL);

			/**
			 * Load large bitmap
			 */
			Bitmap big = null;
			if (!TextUtils.isEmpty(image)) {
				big = Image.load(image);
			}

			// Expanded view shows the picture with the message as summary when it loaded,
			// otherwise the full message text.
			if(big != null) {
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(big);
				bigPictureStyle.setSummaryText(message);
				builder.setStyle(bigPictureStyle);
			} else {
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setColor(ContextCompat.getColor(this, R.color.red));
			}

			/**
			 * Prepare new intent
			 */
			Intent newIntent = new Intent(this, MainActivity.class);
			newIntent.putExtra(KEY_ACTION, action);
			newIntent.putExtra(KEY_MESSAGE, message);
			newIntent.putExtra(KEY_TITLE, title);
			newIntent.putExtra(KEY_ARTICLE_ID, articleId);
			newIntent.putExtra(KEY_MAGAZINE_ID, magazineId);
			newIntent.putExtra(KEY_URL, url);
			newIntent.putExtra(KEY_ARTICLE_TITLE, articleTitle);
			newIntent.putExtra(KEY_ARTICLE_IMAGE, articleImage);
			// With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top receives the intent
			// through onNewIntent instead of a new instance being started.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// A random request code keeps each notification's PendingIntent distinct, because
			// intents that differ only in extras would otherwise match.
			PendingIntent pendingIntent = Tools.createPendingIntent(this, new Random().nextInt(), newIntent, 0);
			builder.setContentIntent(pendingIntent);

			/**
			 * Show notification
			 */
			notificationManager.notify(new Random().nextInt(), builder.build());

		} catch (Exception e) {
			// Failures while building the notification are ignored
		}
	}

	/**
	 * Token refreshes are not handled here; the stored token changes only when init runs.
	 */
	@Override
	public void onNewToken(String s) {
	}
}
