/*
 * Extends StoreBase to report store purchases to a backend and record them locally. A subscription
 * token is base64-encoded and POSTed with a device-id header, with up to three attempts in an
 * AsyncTask. The token is then stored in the "cncb_r_gp" preferences under its sku so the same
 * token is not uploaded again. initApp creates the singleton, connects it and registers lifecycle
 * callbacks. Those callbacks connect on each activity creation, remember the last resumed activity
 * for purchase and subscribe, refresh purchases on resume and release when no activities remain.
 * appId and the listeners are static and overwritten on each initApp.
 */
package cz.dornetix.billing;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataManager;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("unused")
public class BillingManager extends StoreBase {
	@SuppressLint("StaticFieldLeak")
	private static volatile BillingManager instance;
	
	/**
	 * Every initApp overload overwrites these; overloads that omit a listener pass its current
	 * value through.
	 */
	private static String appId;
	private static UpdateListener updateListener;
	private static HeaderListener headerListener;
	
	private static final int SDK_VERSION = 1;
	
	/**
	 * Weak references, so callbacks are silently skipped once the listener or activity has been
	 * collected.
	 */
	private WeakReference<PurchaseListener> purchaseListenerRef;
	private WeakReference<Activity> lastDisplayedActivity;
	
	public interface HeaderListener {
		Map<String, String> getHeaderParams();
	}
	
	public interface UpdateListener {
		void onPurchaseUpdated();
	}
	
	public interface ActivationListener {
		boolean onActivatePurchase(String identifier, String token);
	}
	
	public interface CompletionListener {
		void onCompleted();
	}
	
	public interface OnConnectedListener {
		void onConnected(boolean success);
	}
	
	public interface PurchaseListener {
		void onPurchased(String sku, String token);
		
		void onPurchaseStarted(boolean success);
		
		void onPurchaseFinished(boolean success);
	}
	
	public interface ProductInfoListener {
		void onProductsInfoReceived();
	}
	
	/**
	 * Runs once per process because of the singleton check, so the lifecycle callbacks are
	 * registered only once.
	 */
	private BillingManager(Application application) {
		super(application);
		application.registerActivityLifecycleCallbacks(new LifeCycleListener());
	}
	
	/**
	 * Before an instance is returned, the store connection is started.
	 *
	 * @param activity - for obtaining the application
	 */
	public static BillingManager getInstance(Activity activity) {
		// Reuses the stored appId and listeners and, like every initApp path, calls connect again.
		return initApp(activity.getApplication(), appId, updateListener);
	}
	
	/**
	 * Method for initialization of appId.
	 * Before an instance is returned, the store connection is started.
	 */
	public static BillingManager initApp(Application application, String appId) {
		return initApp(application, appId, updateListener, headerListener);
	}
	
	/**
	 * Static fields are set on every call, even when the instance already exists; the
	 * double-checked lock only guards creation.
	 */
	public static BillingManager initApp(Application application, String appId, UpdateListener updateListener, HeaderListener headerListener) {
		BillingManager.appId = appId;
		BillingManager.updateListener = updateListener;
		BillingManager.headerListener = headerListener;
		if (instance == null) {
			synchronized (BillingManager.class) {
				if (instance == null) {
					instance = new BillingManager(application);
				}
			}
		}
		instance.connect();
		return instance;
	}
	
	/**
	 * Before an instance is returned, the store connection is started.
	 * Method to be invoked outside of activity - from application.
	 *
	 * @param updateListener for updating data
	 */
	public static BillingManager initApp(Application application, String appId, UpdateListener updateListener) {
		return initApp(application, appId, updateListener, headerListener);
	}
	
	/**
	 * Returns 0 on a 2xx response, the HTTP status otherwise, and -2 when an exception occurs, for
	 * example on a network failure.
	 */
	private int sendPurchaseData(final String token) {
		int responseCode = -2;
		try {
			String requestUrl = "https://www.newsportal.example/app_export/mobile_app_purchased/" + Tools.getDeviceId(context) + "/" + appId + "/store";
			// The token is encoded as UTF-8 bytes in base64 without line breaks, sent as the
			// receipt_arr form field.
			String tokenBase64 = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
			MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("receipt_arr", tokenBase64)
					.build();
			Request.Builder aRequest = new Request.Builder()
					.url(requestUrl)
					.post(requestBody)
					.addHeader("CNC-Device-ID", Tools.getDeviceId(context));
			
			if (headerListener != null) {
				// Caller-supplied headers are added per request; entries with a null key or value
				// are skipped.
				for (Map.Entry<String, String> entry : headerListener.getHeaderParams().entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (key != null && value != null)
						aRequest.addHeader(key, value);
				}
			}
			
			Request request = aRequest.build();
			Response response = FirebasePerfOkHttpClient.execute(DataManager.getHttpClient().newCall(request));
			ResponseBody responseBody = response.body();
			if (responseBody != null) {
				// The body is read to the end before the response is closed.
				responseBody.string();
			}
			response.close();
			if (response.isSuccessful()) {
				responseCode = 0;
			} else
				responseCode = response.code();
		} catch (Exception ignored) {
		}
		return responseCode;
	}
	
	public class ReceiptSendTask extends AsyncTask<Void, Integer, Integer> {
		private final String sku;
		private final String token;
		private final CompletionListener listener;
		
		public ReceiptSendTask(String sku, String token, CompletionListener listener) {
			this.sku = sku;
			this.token = token;
			this.listener = listener;
		}
		
		@Override
		public Integer doInBackground(Void... voids) {
			int responseCode = -2;
			// Stops at the first success, after at most three calls, e.g. a 500 followed by a
			// success makes two calls and returns 0.
			for (int i = 0; responseCode != 0 && i < 3; i++) {
				responseCode = sendPurchaseData(token);
			}
			return responseCode;
		}
		
		@Override
		public void onPostExecute(Integer responseCode) {
			super.onPostExecute(responseCode);
			if (responseCode == 0) {
				// On success onPurchased stores the token and clears the in-progress flag.
				onPurchased(sku, token, listener);
			} else {
				// Not marked as sent, so the next update uploads it again.
				context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE).edit().remove("sending_" + sku).apply();
				// The listener completes on failure too, so callers are not left waiting.
				if (listener != null) listener.onCompleted();
			}
		}
	}
	
	@Override
	public void activateProduct(String sku, String token, CompletionListener listener) {
		// Products are recorded locally at once, with no upload.
		super.activateProduct(sku, token, listener);
		onPurchased(sku, token, listener);
	}
	
	@Override
	public void activateSubscription(String sku, String token, CompletionListener listener) {
		super.activateSubscription(sku, token, listener);
		SharedPreferences preferences = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
		String sentToken = preferences.getString(sku, "");
		boolean sending = preferences.getBoolean("sending_" + sku, false);
		// Uploads only when this token is not already stored for the sku and no upload is in
		// progress. The flag is set before the task starts, so repeated activation during an
		// upload does not start a second one.
		if (!sentToken.equals(token) && !sending) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sending_" + sku, true);
			editor.apply();
			
			new ReceiptSendTask(sku, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (listener != null) {
			listener.onCompleted();
		}
	}
	
	public String getStoredProductInfo(String sku) {
		SharedPreferences preferences = context.getSharedPreferences("cncb_i_gp", Context.MODE_PRIVATE);
		// Returns null when nothing is stored for the sku.
		return preferences.getString(sku, null);
	}
	
	@Override
	public void onPurchaseFinished(boolean success) {
		// Forwards to the purchase listener only while it is still reachable.
		super.onPurchaseFinished(success);
		if (purchaseListenerRef != null) {
			PurchaseListener purchaseListener = purchaseListenerRef.get();
			if (purchaseListener != null) {
				purchaseListener.onPurchaseFinished(success);
			}
		}
	}
	
	@Override
	public void onPurchaseStarted(boolean success) {
		super.onPurchaseStarted(success);
		if (purchaseListenerRef != null) {
			PurchaseListener purchaseListener = purchaseListenerRef.get();
			if (purchaseListener != null) {
				purchaseListener.onPurchaseStarted(success);
			}
		}
	}
	
	@Override
	public void onPurchased(String sku, String token, CompletionListener listener) {
		super.onPurchased(sku, token, listener);
		// Records the token for the sku, then notifies the update listener, the purchase listener
		// and finally the completion listener, in that order.
		SharedPreferences preferences = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(sku, token);
		editor.remove("sending_" + sku); //Clears the flag marking a receipt upload in progress
		editor.apply();
		if (updateListener != null) {
			updateListener.onPurchaseUpdated();
		}
		
		if (purchaseListenerRef != null) {
			PurchaseListener purchaseListener = purchaseListenerRef.get();
			if (purchaseListener != null) {
				purchaseListener.onPurchased(sku, token);
			}
		}
		
		if (listener != null) {
			listener.onCompleted();
		}
	}
	
	/**
	 * Does nothing unless a resumed activity is remembered and still running.
	 */
	public void purchase(String sku) {
		if (lastDisplayedActivity != null) {
			Activity activity = lastDisplayedActivity.get();
			if (Tools.isActivityRunning(activity)) {
				purchase(sku, activity);
			}
		}
	}
	
	public void removePurchaseData() {
		SharedPreferences preferences = context.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Clears all stored tokens and in-progress flags, so the next activateSubscription uploads
		// again.
		editor.clear();
		editor.apply();
	}
	
	public void setPurchaseListener(PurchaseListener purchaseListener) {
		purchaseListenerRef = new WeakReference<>(purchaseListener);
	}
	
	public void subscribe(String sku) {
		if (lastDisplayedActivity != null) {
			Activity activity = lastDisplayedActivity.get();
			if (Tools.isActivityRunning(activity)) {
				subscribe(sku, activity);
			}
		}
	}
	
	/**
	 * Refreshes purchases.
	 */
	public void updatePurchases() {
		updatePurchases(true);
	}
	
	/**
	 * Refreshes purchases in the background.
	 */
	public void updatePurchasesInBackground() {
		updatePurchases(false);
	}
	
	/**
	 * Counts created activities to release the store connection when the last one is destroyed.
	 */
	public class LifeCycleListener implements Application.ActivityLifecycleCallbacks {
		private int activitiesAlive = 0;
		private int activitiesRunning = 0;
		
		private LifeCycleListener() {
		}
		
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			activitiesAlive++;
			// Connects on every activity creation, which also reconnects after a release.
			connect();
		}
		
		@Override
		public void onActivityPaused(Activity activity) {
		
		}
		
		@Override
		public void onActivityResumed(Activity activity) {
			// Remembered for purchase and subscribe, which need a running activity.
			lastDisplayedActivity = new WeakReference<>(activity);
			updatePurchasesInBackground();
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			activitiesRunning++;
		}
		
		@Override
		public void onActivityStopped(Activity activity) {
			activitiesRunning--;
		}
		
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
		}
		
		@Override
		public void onActivityDestroyed(Activity activity) {
			activitiesAlive--;
			// The store connection is released when the count of created activities falls to zero.
			if (activitiesAlive <= 0) {
				release();
			}
		}
	}
}
