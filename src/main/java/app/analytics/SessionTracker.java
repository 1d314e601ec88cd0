/*
 * Counts started activities through the application's lifecycle callbacks. Once startTimer runs,
 * it sends a time request for the current page every 10 seconds while any activity is counted and
 * the network flag is on. Only the latest tracker stays registered: each construction unregisters
 * the previous one and cancels its timer. When the count falls to zero or below and a destroyed
 * activity is not being recreated, the saved SDK data is cleared. The timer thread reads
 * currentPage and activityCount, which are volatile so it sees writes from the main thread.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
public class SessionTracker implements Application.ActivityLifecycleCallbacks {

    public static Application application;
    /**
     * Latest tracker; the next construction uses it to unregister and stop the old one.
     */
    public static SessionTracker instance;
    public final Credentials credentials;
    public final RequestApi apiService;
    /**
     * Set by callers through setCurrentPage and sent as the url of each time request.
     */
    public volatile String currentPage = "";
    public Timer timer;

    /**
     * Starts true with activityCount at 1, so the first onActivityStarted after construction is
     * not counted a second time; e.g. a tracker built in onCreate keeps the count at 1 through the
     * following start.
     */
    public boolean ignoreNextStart;
    public volatile int activityCount;

    public SessionTracker(Context context, Credentials credentials) {

        this.credentials = credentials;
        // A fresh service rather than ApiHelper's cached one, built with the logging setting in
        // force at this moment.
        this.apiService = ApiHelper.newApiService();
        application = (Application) context.getApplicationContext();
        if (instance != null) {
            application.unregisterActivityLifecycleCallbacks(instance);
            // Its periodic requests stop too; the new tracker starts its own timer.
            if (instance.timer != null) {
                instance.timer.cancel();
            }
        }
        application.registerActivityLifecycleCallbacks(this);
        instance = this;
        ignoreNextStart = true;
        activityCount = 1;
    }

    public static boolean isRunning(SessionTracker tracker) {
        return tracker.hasActivities();
    }

    public static Application getApplication() {
        return application;
    }

    public static RequestApi getApiService(SessionTracker tracker) {
        return tracker.apiService;
    }

    public static Credentials getCredentials(SessionTracker tracker) {
        return tracker.credentials;
    }

    public final boolean hasActivities() {
        return activityCount > 0;
    }

    public static String getCurrentPage(SessionTracker tracker) {
        return tracker.currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(activity.getLocalClassName() + " onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(activity.getLocalClassName() + " onActivityStarted ");
        // When switching from activity A to B, B starts before A stops, so the count goes 1, 2, 1
        // and never hits zero in between.
        if (!ignoreNextStart) {
            activityCount++;
        } else {
            ignoreNextStart = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(activity.getLocalClassName() + " onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(activity.getLocalClassName() + " onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(activity.getLocalClassName() + " onActivityStopped ");
        // Can drop to zero or below; onActivityDestroyed treats that as the user leaving the app
        // unless the activity is being recreated.
        activityCount--;
        // A stop arriving before the first start cancels the skip, so every later start is
        // counted.
        ignoreNextStart = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug(activity.getLocalClassName() + " onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(activity.getLocalClassName() + " onActivityDestroyed");
        // Clears the persisted SDK data only once no activity is counted as started and the
        // activity is not being recreated, as on rotation.
        if (activityCount <= 0 && !activity.isChangingConfigurations()) {
            Logger.debug("user exit from application");
            ApiHelper.clearSavedData(activity.getApplication().getApplicationContext());
        }
    }


    /**
     * Does nothing if a timer already exists; the first run comes 10 seconds after this call, and
     * later runs follow every 10 seconds.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer("timer");
            timer.schedule(new PeriodicTask(), new Date(System.currentTimeMillis() + 10000L), 10000L);
            Logger.debug("timer started");
        }
    }

    public class PeriodicTask extends TimerTask {
        @Override
        public void run() {
            Logger.debug("isAapplicationRunning=" + isRunning(SessionTracker.this));
            // Checked on each run, so ticks while no activity is counted or the network flag is
            // off send nothing, but the timer keeps going.
            if (isRunning(SessionTracker.this) && ApiHelper.isNetworkEnabled(getApplication())) {
                String url;
                try {
                    url = ApiHelper
                            .buildTimeUrl(getCurrentPage(SessionTracker.this), getCredentials(SessionTracker.this));
                } catch (UrlLengthException e) {
                    e.printStackTrace();
                    return;
                }
                // enqueue sends the request asynchronously; both outcomes are only logged and
                // nothing is retried.
                getApiService(SessionTracker.this)
                        .sendRequest(url)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                Logger.debug("success");
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Logger.debug("error :" + t.getMessage());
                            }
                        });
            }
        }
    }
}
