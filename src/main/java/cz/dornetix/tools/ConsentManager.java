/*
 * Runs the User Messaging Platform consent flow for the whole app by listening to activity
 * lifecycle events. Creating an activity, or starting the first one, requests a consent info
 * update. That request is skipped within four hours of the last recorded update unless the status
 * is 2. A successful update with a form available loads the form and shows it on the most recently
 * created activity. A network receiver stays registered while any activity is started, and each
 * connection change triggers another request. initApp must run before getInstance, and delayUpdate
 * holds back all automatic requests until requestUpdate is called directly.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;

public class ConsentManager implements Application.ActivityLifecycleCallbacks, NetworkStateReceiver.Listener {
    /**
     * 14,400,000 ms, which is four hours, the minimum gap between consent info requests.
     */
    private static final long FORM_UPDATE_FREQUENCY = 14400000;
    /**
     * Set by initApp. The constructor passes it to the library, so no instance may be created
     * before initApp.
     */
    private static Context applicationContext = null;
    private static volatile ConsentManager instance = null;
    private int activitiesAlive;
    private int activitiesRunning;
    /**
     * Weak, so the manager does not itself keep a finished activity alive. It points at the most
     * recently created activity, which every request and form display uses.
     */
    private WeakReference<Activity> activityRef;
    private final ConsentRequestParameters consentParams;
    private final ConsentInformation consentInformation;
    private boolean formIsShowing;
    private long lastUpdateTime;
    private final NetworkStateReceiver networkStateReceiver;
    /**
     * True while a consent info request is pending, so overlapping requests are dropped.
     */
    private boolean updating;
    /**
     * Static so initApp can set it before the instance exists. While it is true, lifecycle and
     * network events request nothing.
     */
    private static boolean delayUpdate = false;
    private static boolean isInitialized = false;

    public static void initApp(Application app) {
        initApp(app, false);
    }

    public static void initApp(Application app, boolean delayUpdate) {
        applicationContext = app.getApplicationContext();
        ConsentManager.delayUpdate = delayUpdate;
        isInitialized = true;
        app.registerActivityLifecycleCallbacks(getInstance());
    }

    private ConsentManager() {
        this.activitiesAlive = 0;
        this.activitiesRunning = 0;
        this.updating = false;
        this.lastUpdateTime = 0L;
        this.formIsShowing = false;
        this.activityRef = new WeakReference<>(null);
        ConsentRequestParameters.Builder paramsBuilder = new ConsentRequestParameters.Builder();
        this.consentParams = paramsBuilder.setTagForUnderAgeOfConsent(false).build();
        this.consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext);
        this.networkStateReceiver = new NetworkStateReceiver();
    }

    public static synchronized boolean isInitialized() {
        return isInitialized;
    }

    public static void checkIfInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("ConsentManager not initialized, make sure to call ConsentManager.initApp first!");
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
        this.activitiesAlive++;
        this.activityRef = new WeakReference<>(activity);
        if (!delayUpdate) {
            requestUpdate();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        this.activitiesRunning++;
        // The receiver is registered only when the running count goes from 0 to 1 and unregistered
        // when it returns to 0, so it is registered once at a time.
        if (this.activitiesRunning == 1) {
            this.networkStateReceiver.register(applicationContext, this);
            if (!delayUpdate) {
                requestUpdate();
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        this.activitiesRunning--;
        if (this.activitiesRunning == 0) {
            this.networkStateReceiver.unregister(applicationContext);
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        this.activitiesAlive--;
    }

    @Override // cz.dornetix.tools.NetworkStateReceiver.Listener
    public void onConnectionChange(boolean connected) {
        // Ignores changes while no activity is started, while the form is on screen, or while
        // updates are delayed.
        if (this.activitiesRunning > 0 && !this.formIsShowing && !delayUpdate) {
            requestUpdate();
        }
    }

    private void loadForm(final boolean force) {
        final Activity activity = this.activityRef.get();
        // Does nothing when the referenced activity is gone or not running.
        if (Tools.isActivityRunning(activity)) {
            UserMessagingPlatform.loadConsentForm(activity,
                    loadedForm -> onFormLoaded(force, loadedForm),
                    formError -> onFormLoadFailed(formError));
        }
    }

    private void onFormLoaded(boolean force, ConsentForm loadedForm) {
        this.lastUpdateTime = System.currentTimeMillis();
        this.updating = false;
        showForm(loadedForm, force);
    }

    private void onFormLoadFailed(FormError formError) {
        this.updating = false;
    }

    private void showForm(ConsentForm loadedForm, final boolean force) {
        if (this.formIsShowing) {
            return;
        }
        WeakReference<Activity> weakReference = this.activityRef;
        if (weakReference != null) {
            Activity activity = weakReference.get();
            // When not forced, the form is shown only while the consent status is 2.
            if (Tools.isActivityRunning(activity) && (force || this.consentInformation.getConsentStatus() == 2)) {
                if (loadedForm != null) {
                    // Set before show, so any showForm call made during display returns early.
                    this.formIsShowing = true;
                    loadedForm.show(activity, formError -> onFormDismissed(force, formError));
                    return;
                }
                loadForm(force);
            }
        }
    }

    private void onFormDismissed(boolean force, FormError formError) {
        this.formIsShowing = false;
        int status = this.consentInformation.getConsentStatus();
        // Unless the status after dismissal is 3 or 1, the form is loaded again with the same
        // force flag, and showForm decides again whether to show it.
        if (status != 3 && status != 1) {
            loadForm(force);
        }
    }

    public boolean isConsentFormAvailable() {
        int status = this.consentInformation.getConsentStatus();
        return status == 3 || status == 2;
    }

    public static synchronized ConsentManager getInstance() {
        if (instance == null) {
            checkIfInitialized();
            instance = new ConsentManager();
        }
        return instance;
    }

    public void requestUpdate() {
        // Clears delayUpdate, so after the first direct call, lifecycle and network events request
        // updates again.
        delayUpdate = false;
        if (this.updating) {
            return;
        }
        // Status 2 bypasses the four-hour wait. If the last update was two hours ago, the request
        // is otherwise skipped, since 7,200,000 ms is under 14,400,000.
        if (this.consentInformation.getConsentStatus() == 2) {
            this.lastUpdateTime = 0L;
        }
        if (System.currentTimeMillis() - this.lastUpdateTime < FORM_UPDATE_FREQUENCY) {
            return;
        }
        Activity activity = this.activityRef.get();
        if (Tools.isActivityRunning(activity)) {
            // Captured before the request, so the wait is counted from when the request was sent,
            // not from when it finished.
            long currentTime = System.currentTimeMillis();
            this.updating = true;
            this.consentInformation.requestConsentInfoUpdate(activity, this.consentParams,
                    () -> onConsentInfoUpdated(currentTime),
                    requestConsentError -> onConsentInfoUpdateFailed(requestConsentError));
        }
    }

    private void onConsentInfoUpdated(long requestTime) {
        this.updating = false;
        this.lastUpdateTime = requestTime;
        if (this.consentInformation.isConsentFormAvailable()) {
            loadForm(false);
        }
    }

    private void onConsentInfoUpdateFailed(FormError requestConsentError) {
        this.updating = false;
        // Error code 1 also starts a four-hour wait. Other errors leave the time unchanged, so the
        // next trigger retries.
        if (requestConsentError.getErrorCode() == 1) {
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    public void showConsentForm() {
        // A forced load shows the form whatever the status, without a consent info request or the
        // four-hour wait.
        loadForm(true);
    }
}
