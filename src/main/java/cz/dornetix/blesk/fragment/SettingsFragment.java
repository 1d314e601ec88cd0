/*
 * Builds the settings screen from an XML preference resource and binds each row to values read
 * from and written back through SettingsManager. List rows use position indices or quality numbers
 * as their stored values, so change listeners parse the new value straight back into an int.
 * Public methods accept cache and issue sizes, where negative sentinels mean loading or deleting,
 * plus notification state and a bottom inset, and redraw the matching rows. Cache and issue
 * deletion and the notification switch are handed to the SettingsActivity host when there is one.
 * A hidden toggle flips developer mode when the version row is held down and onTitlePressed is
 * called eight times during that hold.
 */
package cz.dornetix.blesk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.NotificationManagerCompat;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.SettingsActivity;
import cz.dornetix.blesk.model.Video;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.ConsentManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Sentinel sizes sit below zero so they cannot collide with a real byte count, and 0 stays
     * free to mean empty.
     */
    public static final String TAG = "fr_settings";
    public static final int SIZE_LOADING = -1;
    public static final int SIZE_DELETING = -2;

    /**
     * Both sizes start as loading, so the delete rows ignore clicks until a real size arrives.
     */
    private long cacheSize = SIZE_LOADING;
    private long issuesSize = SIZE_LOADING;
    private RecyclerView recyclerView;
    private int bottomInset = 0;

    /**
     * Returns null when the fragment is detached or hosted by another activity; every caller
     * checks for null and then skips its action.
     */
    private SettingsActivity getSettingsActivity() {
        FragmentActivity activity = getActivity();
        return (activity instanceof SettingsActivity) ? (SettingsActivity) activity : null;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        Context context = getContext();
        if (context != null) {
            ListPreference prefThemePreference = findPreference("pref_theme");
            if (prefThemePreference != null) {
                List<String> entryValues = new ArrayList<>();
                // Entry values become the indices "0", "1", … so the stored value doubles as an
                // index into getEntries(); with three themes, picking "2" gives themeId 2 and the
                // summary entries[2].
                for (int i = 0; i < prefThemePreference.getEntries().length; i++) entryValues.add(Integer.toString(i));
                prefThemePreference.setEntryValues(entryValues.toArray(new String[0]));
                prefThemePreference.setValue(Integer.toString(SettingsManager.getThemeId(context)));
                prefThemePreference.setSummary(prefThemePreference.getEntry());
                prefThemePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    int themeId = Integer.parseInt(newValue.toString());
                    SettingsManager.setThemeId(themeId, context);
                    prefThemePreference.setSummary(prefThemePreference.getEntries()[themeId]);

                    FragmentActivity activity = getActivity();
                    // getActivity() is read again inside the listener because the fragment may
                    // have been detached since the preferences were built.
                    if (activity != null)
                        Tools.applyThemeSettings(activity);
                    return true;
                });
            }

            ListPreference prefFontPreference = findPreference("pref_font");
            if (prefFontPreference != null) {
                List<String> entryValues = new ArrayList<>();
                for (int i = 0; i < prefFontPreference.getEntries().length; i++) entryValues.add(Integer.toString(i));
                prefFontPreference.setEntryValues(entryValues.toArray(new String[0]));
                prefFontPreference.setValue(Integer.toString(SettingsManager.getTextSize(context)));
                prefFontPreference.setSummary(prefFontPreference.getEntry());
                prefFontPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    int textSizeId = Integer.parseInt(newValue.toString());
                    SettingsManager.setTextSize(textSizeId, context);
                    prefFontPreference.setSummary(prefFontPreference.getEntries()[textSizeId]);
                    return true;
                });
            }

            ListPreference prefVideoQualityPreference = findPreference("pref_video_quality");
            if (prefVideoQualityPreference != null) {
                // The shorter screen side caps the offered qualities; on a 1080 × 2340 screen the
                // cap is 1080, so any Video.QUALITY value above 1080 is left out of the list.
                int videoWidth = Math.min(cz.dornetix.tools.Tools.getScreenWidth(context), cz.dornetix.tools.Tools.getScreenHeight(context));
                List<String> entries = new ArrayList<>();
                List<String> entryValues = new ArrayList<>();
                for (int i = 0; i < Video.QUALITY.length; i++) {
                    if (Video.QUALITY[i] <= videoWidth) {
                        entries.add(getVideoQualityName(Video.QUALITY[i]));
                        entryValues.add(Integer.toString(Video.QUALITY[i]));
                    }
                }
                int quality = SettingsManager.getVideoQuality(context);
                prefVideoQualityPreference.setEntries(entries.toArray(new String[0]));
                prefVideoQualityPreference.setEntryValues(entryValues.toArray(new String[0]));
                prefVideoQualityPreference.setValue(Integer.toString(quality));
                // The summary is built from the stored quality itself rather than from getEntry(),
                // so it still shows a name when that quality was filtered out of the entries.
                prefVideoQualityPreference.setSummary(getVideoQualityName(quality));
                prefVideoQualityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    int newQuality = Integer.parseInt(newValue.toString());
                    SettingsManager.setVideoQuality(newQuality, context);
                    prefVideoQualityPreference.setSummary(getVideoQualityName(newQuality));
                    return true;
                });
            }

            SwitchPreferenceCompat softkeysPreference = findPreference("pref_softkeys");
            if (softkeysPreference != null && getActivity() != null) {
                // The softkeys option only matters when a navigation bar is present; a bar height
                // of 0 hides the row instead of binding it.
                boolean hasNavigationBar = cz.dornetix.tools.Tools.getNavigationBarHeight(getActivity()) > 0;
                if (hasNavigationBar) {
                    softkeysPreference.setChecked(SettingsManager.isSoftkeysBackgroundEnabled(context));
                    softkeysPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                        if (newValue instanceof Boolean) {
                            SettingsManager.setSoftkeysBackgroundEnabled((Boolean) newValue, context);

                            SettingsActivity settingsActivity = getSettingsActivity();
                            if (settingsActivity != null)
                                settingsActivity.onSoftkeysChanged();
                        }
                        return true;
                    });
                } else {
                    softkeysPreference.setVisible(false);
                }
            }

            updateNotificationsPreference();

            SwitchPreferenceCompat issuesPreference = findPreference("pref_old_issues");
            if (issuesPreference != null) {
                issuesPreference.setChecked(SettingsManager.getDeleteOldIssues(context));
                issuesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (newValue instanceof Boolean)
                        SettingsManager.setDeleteOldIssues((Boolean) newValue, context);
                    return true;
                });
            }

            Preference deleteIssusePreference = findPreference("pref_delete_issues");
            if (deleteIssusePreference != null) {
                // Draws the row from the size already stored (loading at first) until the host
                // supplies a figure through updateIssuesPreference.
                updateIssuesPreference(issuesSize);
                deleteIssusePreference.setOnPreferenceClickListener(preference -> {
                    SettingsActivity settingsActivity = getSettingsActivity();
                    // Clicks do nothing while the size is loading (-1), deleting (-2) or 0, so a
                    // delete can't be started twice or on nothing.
                    if (settingsActivity != null && issuesSize > 0)
                        settingsActivity.onDeleteIssuesPressed();
                    return true;
                });
            }

            Preference deleteCachePreference = findPreference("pref_delete_cache");
            if (deleteCachePreference != null) {
                updateCachePreference(cacheSize);
                deleteCachePreference.setOnPreferenceClickListener(preference -> {
                    SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null && cacheSize > 0)
                        settingsActivity.onClearCachePressed();
                    return true;
                });
            }

            Preference consentPreference = findPreference("pref_consent");
            if (consentPreference != null) {
                // The row is shown only when ConsentManager reports that a consent form can be
                // shown.
                consentPreference.setVisible(ConsentManager.getInstance().isConsentFormAvailable());
                consentPreference.setOnPreferenceClickListener(p -> {
                    ConsentManager.getInstance().showConsentForm();
                    return true;
                });
            }

            Preference versionPreference = findPreference("pref_version");
            if (versionPreference != null) {
                updateVersionPreference();
                // Giving the version row the id R.id.empty_view lets the RecyclerView attach
                // listener find that row and install the developer-mode touch tracking on it.
                versionPreference.setViewId(R.id.empty_view);
                versionPreference.setOnPreferenceClickListener(preference -> {
                    // developerCount is negative only right after developer mode was toggled, so
                    // the tap that ends that hold does not also open the store.
                    if (developerCount >= 0)
                        Tools.openAppInStore(context);
                    return true;
                });
            }
        }
    }

    private void updateVersionPreference() {
        Context context = getContext();
        Preference versionPreference = findPreference("pref_version");
        if (context != null && versionPreference != null) {
            String versionTitle = getString(R.string.settings_version, "2.9.2", 95);
            // The DEV suffix makes the current developer-mode state visible; this method is called
            // again after each toggle.
            if (SettingsManager.isDeveloperModeEnabled(context))
                versionTitle += " DEV";
            versionPreference.setSummary(versionTitle);
        }
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The created RecyclerView is kept so applyBottomInset can pad it later, and bottomInset
        // is applied now in case the inset arrived before the view existed.
        recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // With clipping off, the list scrolls through the bottom padding, while the last row can
        // still scroll clear of whatever the inset covers.
        recyclerView.setClipToPadding(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setPadding(0, 0, 0, bottomInset);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows are recycled and re-attached as the list scrolls, so the touch listener is
                // installed again each time the version row comes back on screen.
                View emptyView = view.findViewById(R.id.empty_view);
                if (emptyView != null)
                    setupDeveloperMode(emptyView);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return recyclerView;
    }

    /**
     * developerHold is true while a finger is down on the version row; developerCount counts
     * onTitlePressed calls during that one hold.
     */
    private boolean developerHold = false;
    private int developerCount = 0;

    private void setupDeveloperMode(View emptyView) {
        // Each new press resets the count, so the eight presses must all land in a single hold;
        // returning false leaves the row's normal click handling in place.
        emptyView.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                developerHold = true;
                developerCount = 0;
            }
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
                developerHold = false;
            return false;
        });
    }

    /**
     * Safe to call before the list exists: the value is kept and applied in onCreateRecyclerView.
     */
    public void applyBottomInset(int bottomMargin) {
        bottomInset = bottomMargin;

        if (recyclerView != null)
            recyclerView.setPadding(0, 0, 0, bottomMargin);
    }

    public void onTitlePressed() {
        // Presses without a hold on the version row are ignored; the eighth press in one hold
        // toggles developer mode and ends the hold.
        if (developerHold) {
            developerCount++;
            if (developerCount >= 8) {
                developerHold = false;
                // Negative count keeps the version row from opening the store until the next hold
                developerCount = Integer.MIN_VALUE;

                Context context = getContext();
                if (context != null) {
                    // Switch developer mode
                    boolean isDeveloper = !SettingsManager.isDeveloperModeEnabled(context);
                    SettingsManager.setDeveloperModeEnabled(isDeveloper, context);
                    Analytics.setDeveloperModeEnabled(isDeveloper);

                    // Force update config
                    ConfigManager.forceUpdate(null);

                    // Update version number
                    updateVersionPreference();
                }
            }
        }
    }

    /**
     * Stores the size so the click listener can gate on it, then picks a summary: -1 shows
     * loading, -2 shows deleting, 0 shows "0 MB", and any other value goes through formatSize.
     */
    public void updateCachePreference(long size) {
        cacheSize = size;
        Preference cachePreference = findPreference("pref_delete_cache");
        if (cachePreference != null) {
            if (size == SIZE_LOADING)
                cachePreference.setSummary(R.string.settings_loading);
            else if (size == SIZE_DELETING)
                cachePreference.setSummary(R.string.settings_deleting);
            else if (size == 0)
                cachePreference.setSummary(getString(R.string.settings_delete_cache_desc, "0 MB"));
            else
                cachePreference.setSummary(getString(R.string.settings_delete_cache_desc, cz.dornetix.tools.Tools.formatSize(size)));
        }
    }

    /**
     * Works like updateCachePreference but for the issues row; any negative value other than the
     * two sentinels falls through to formatSize.
     */
    public void updateIssuesPreference(long size) {
        issuesSize = size;
        Preference issuesPreference = findPreference("pref_delete_issues");
        if (issuesPreference != null) {
            if (size == SIZE_LOADING)
                issuesPreference.setSummary(R.string.settings_loading);
            else if (size == SIZE_DELETING)
                issuesPreference.setSummary(R.string.settings_deleting);
            else if (size == 0)
                issuesPreference.setSummary(getString(R.string.settings_issues_desc, "0 MB"));
            else
                issuesPreference.setSummary(getString(R.string.settings_issues_desc, cz.dornetix.tools.Tools.formatSize(size)));
        }
    }

    public void updateNotificationsPreference() {
        Context context = getContext();
        SwitchPreferenceCompat notificationsPreference = findPreference("pref_notifications");
        if (context != null && notificationsPreference != null) {
            // The switch shows on only when the system allows notifications for the app and the
            // app's own setting is on; if either is off, it shows off.
            boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled() && SettingsManager.areNotificationsEnabled(context);
            // The listener is detached around setChecked and then reattached, so this method can
            // be called repeatedly to resync the switch with the system state.
            notificationsPreference.setOnPreferenceChangeListener(null);
            notificationsPreference.setChecked(areNotificationsEnabled);
            notificationsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    boolean isChecked = (Boolean) newValue;
                    SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null)
                        return settingsActivity.onNotificationsChanged(isChecked);
                }
                return false;
            });
        }
    }

    private String getVideoQualityName(int quality) {
        // 0 stands for automatic quality; heights without a string resource fall back to a plain
        // label, for example 1440 gives "1440p".
        switch (quality) {
            case 0:
                return getString(R.string.video_quality_auto);
            case 360:
                return getString(R.string.video_quality_360);
            case 480:
                return getString(R.string.video_quality_480);
            case 720:
                return getString(R.string.video_quality_720);
            case 1080:
                return getString(R.string.video_quality_1080);
            default:
                return quality + "p";
        }
    }
}
