/*
 * Drives SettingsActivity through its preferences. Opening the screen must record one audience
 * event. The theme and font list preferences must store their new values, and the cache preference
 * must delete a file from the cache directory. Changes go through callChangeListener, which runs
 * the fragment's listener without any UI interaction. Before the theme change, AppCompat's static
 * list of activity delegates is pruned by reflection.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gemius.sdk.audience.AudienceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import cz.dornetix.blesk.fragment.SettingsFragment;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.tools.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

    @Test
    public void settingsChangeThemeAndTextSizeAndClearTheCache() throws Exception {
        // A 4096-byte file in the cache directory gives the cache preference a size to show in kB
        // and a file whose deletion can be checked.
        File cached = new File(context.getCacheDir(), "c10");
        Files.write(cached.toPath(), new byte[4096]);
        // The number of events sent before the screen opens is the baseline, so the new event is
        // the one at index hits.
        int hits = AudienceEvent.sent().size();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        // One screen view is one audience hit, under the screen's own name.
        java.util.List<AudienceEvent> sent = AudienceEvent.sent();
        assertEquals(hits + 1, sent.size());
        assertEquals("Settings", sent.get(hits).getExtraParameters().get("name"));
        // The settings fragment is looked up by the tag the activity adds it under.
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_settings");

        // A theme change recreates every AppCompat activity that AppCompat still knows of; those of
        // earlier tests in this JVM are gone with their sandbox.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).removeIf(d -> d != null
                && ((java.lang.ref.WeakReference<?>) d).get() != activity.getDelegate());
        ListPreference theme = fragment.findPreference("pref_theme");
        // The list value "2" is stored as theme id 2, and the assertions expect it to switch
        // AppCompat's default to night mode.
        theme.callChangeListener("2");
        assertEquals(2, SettingsManager.getThemeId(context));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        ListPreference font = fragment.findPreference("pref_font");
        // The font list value arrives as the string "4" and is read back from the settings manager
        // as the integer 4.
        font.callChangeListener("4");
        assertEquals(4, SettingsManager.getTextSize(context));

        Preference cache = fragment.findPreference("pref_delete_cache");
        // The summary is used as the failure message, so a failing run shows what the preference
        // displayed.
        assertTrue(String.valueOf(cache.getSummary()), String.valueOf(cache.getSummary()).contains("kB"));
        cache.performClick();
        // The deletion is given time to finish before the file is checked.
        settle();
        assertFalse(cached.exists());
    }
}
