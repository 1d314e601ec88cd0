/*
 * Shows the settings screen, which hosts a settings fragment, and keeps its storage figures
 * current. Two background tasks started in onCreate measure the app's cache directories and the
 * "iss" subdirectories of its files directories. Two more, started by the clear-cache and
 * delete-issues actions, delete that data and then measure again. Before its background step each
 * task reports -1 (measuring) or -2 (deleting) to the fragment, then the final size after it, and
 * it touches the activity only while it is still running. Enabling notifications while the system
 * blocks them sends the user to the app's system settings, and the next resume saves the setting
 * if notifications were allowed there.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import androidx.core.app.NotificationManagerCompat;

import cz.dornetix.blesk.fragment.SettingsFragment;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Image;
import cz.dornetix.tools.Tools;

import java.io.File;
import java.lang.ref.WeakReference;

public class SettingsActivity extends BaseActivity {

    private SettingsFragment settingsFragment;

    /**
     * True from the moment the user chose to open the app's system settings until the next
     * onResume, which then checks whether notifications were allowed.
     */
    private boolean notificationsRequest;

    /**
     * Adds the sizes of the internal and external cache directories, skipping either one that is
     * null. Called on the pool threads.
     */
    private static long getCacheSize(Context context) {
        long result = 0;
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            result += Tools.getDirectorySize(cacheDir);
        }
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            result += Tools.getDirectorySize(externalCacheDir);
        }
        return result;
    }

    /**
     * Adds the sizes of the "iss" subdirectory under the internal and the external files
     * directory, counting only those that exist. With neither present the result is 0.
     */
    private static long getIssuesSize(Context context) {
        long result = 0;
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            File issuesDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
            if (issuesDir.exists()) {
                result += Tools.getDirectorySize(issuesDir);
            }
        }
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            File issuesDir = new File(externalFilesDir.getAbsolutePath() + File.separator + "iss");
            if (issuesDir.exists()) {
                result += Tools.getDirectorySize(issuesDir);
            }
        }
        return result;
    }

    /**
     * The fragment receives -1 while a size is being measured, -2 while data is being deleted, and
     * otherwise the measured total.
     */
    private void setCacheSize(long size) {
        settingsFragment.updateCachePreference(size);
    }

    private void setIssuesSize(long size) {
        settingsFragment.updateIssuesPreference(size);
    }

    public static void show(Activity caller) {
        if (cz.dornetix.blesk.tools.Tools.isClickAllowed(caller)) {
            caller.startActivity(new Intent(caller, SettingsActivity.class));
        }
    }

    @Override
    public void onApplyInsets(int statusHeight, int softkeysHeight) {
        super.onApplyInsets(statusHeight, softkeysHeight);
        // Only the fragment's bottom needs the soft-key inset, so its content can scroll clear of
        // the navigation keys.
        settingsFragment.applyBottomInset(softkeysHeight);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen after any running activity transition instead of finishing at once.
        supportFinishAfterTransition();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void onClearCachePressed() {
        // Deletion runs on a pool thread; CacheDeleteTask updates the cache figure before and
        // after.
        new CacheDeleteTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // After recreation the fragment manager has already restored the fragment under this tag.
        // A new one is therefore added only on first creation, since adding it again would stack
        // two copies.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("fr_settings");
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, settingsFragment, "fr_settings")
                    .commit();
        }

        setupLayout(findViewById(R.id.activity_settings));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Taps on the toolbar title are passed on to the fragment.
        findViewById(R.id.title).setOnClickListener(view -> settingsFragment.onTitlePressed());
        applySoftkeysBackground();

        // Both sizes are measured in parallel on the pool, once per creation of the screen rather
        // than on each resume.
        new IssuesSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new CacheSizeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void onDeleteIssuesPressed() {
        new IssuesDeleteTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When the user asks to enable notifications that the system blocks, returns false without
     * saving anything and shows a message whose button opens the app's system settings page. Any
     * other request, including disabling, is saved and pushed through FCM, and true is returned.
     */
    public boolean onNotificationsChanged(boolean enable) {
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (enable && !enabled) {
            View.OnClickListener openAppSettingsListener = view -> {
                // Marks the trip to system settings so onResume can finish enabling notifications
                // when the user comes back.
                this.notificationsRequest = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            };
            cz.dornetix.blesk.tools.Tools.showMessage(getString(R.string.notifications_disabled_title),
                    getString(R.string.notifications_disabled_body),
                    getString(R.string.notifications_open), openAppSettingsListener, getString(R.string.cancel),
                    null, this);
            return false;
        } else {
            SettingsManager.setNotificationsEnabled(enable, this);
            FCM.updateNotificationsStatus(this);
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        App.setCurrectActivity(SettingsActivity.class.getName());
        // check notification status
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        // Enabling completes only when the user came from the system-settings request and
        // notifications are now allowed. Clearing the flag afterwards means only the first resume
        // after the request counts.
        if (notificationsRequest && enabled) {
            SettingsManager.setNotificationsEnabled(true, this);
            FCM.updateNotificationsStatus(this);
        }
        notificationsRequest = false;
        // The preference is refreshed on every resume because the system switch can change while
        // the screen is in the background.
        settingsFragment.updateNotificationsPreference();
        Analytics.setScreenName("Settings", this);
        Gemius.sendScreenHit("Settings", this);
    }

    public void onSoftkeysChanged() {
        applySoftkeysBackground();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Clears cached data in the background: the image cache, the internal and external cache
     * directories and the article cache. It then measures what is left.
     */
    public static class CacheDeleteTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        public CacheDeleteTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // -2 tells the fragment that deletion is in progress.
                activity.setCacheSize(-2);
            }
        }

        @Override
        public Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                // image cache
                Image.deleteCache();
                // cache directories
                File cacheDir = activity.getCacheDir();
                if (cacheDir != null) {
                    Tools.deleteRecursive(cacheDir);
                }
                File externalCacheDir = activity.getExternalCacheDir();
                if (externalCacheDir != null) {
                    Tools.deleteRecursive(externalCacheDir);
                }
                App.getDataManager().getArticleCache().clean();
                // calculate cache size afterwards
                return getCacheSize(activity);
            }
            // Returned when the activity is already gone; nothing is deleted, and onPostExecute,
            // finding no running activity, shows nothing.
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setCacheSize(result);
            }
        }

    }

    /**
     * Measures the cache size once in the background, showing -1 until the result arrives.
     */
    public static class CacheSizeTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        public CacheSizeTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setCacheSize(-1);
            }
        }

        @Override
        public Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                return getCacheSize(activity);
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setCacheSize(result);
            }
        }

    }

    /**
     * Deletes all stored issues through the data manager, showing -2 meanwhile, and then measures
     * the "iss" directories again.
     */
    public static class IssuesDeleteTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        public IssuesDeleteTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setIssuesSize(-2);
            }
        }

        @Override
        public Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                App.getDataManager().deleteAllIssues(activity);
                return getIssuesSize(activity);
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setIssuesSize(result);
            }
        }

    }

    /**
     * Measures the issues size once in the background, showing -1 until the result arrives.
     */
    public static class IssuesSizeTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<SettingsActivity> activityRef;

        public IssuesSizeTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setIssuesSize(-1);
            }
        }

        @Override
        public Long doInBackground(Void... params) {
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                return getIssuesSize(activity);
            }
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            super.onPostExecute(result);
            SettingsActivity activity = activityRef.get();
            if (Tools.isActivityRunning(activity)) {
                activity.setIssuesSize(result);
            }
        }

    }

}
