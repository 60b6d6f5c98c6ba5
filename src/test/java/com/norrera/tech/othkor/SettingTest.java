/*
 * Checks the Setting preference screen: which preferences it shows and the defaults it stores. It
 * also checks when pressing back restarts AthkarService. A restart, meaning a stop, then a start,
 * then the saved toast, happens only when the service is running and a preference changed after
 * the screen was set up.
 */
package com.norrera.tech.othkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the same default file the activity writes, so these values are what Setting
     * stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsShowEachPreferenceWithDefaults() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        assertTrue(setting.findPreference("resIds") instanceof MultiSelectListPreference);
        assertTrue(setting.findPreference("time") instanceof ListPreference);
        assertTrue(setting.findPreference("checkbox") instanceof CheckBoxPreference);
        assertNotNull(setting.findPreference("volume"));
        // The expected defaults are volume 50, all five sounds "0" to "4", interval "45" and
        // vibration on.
        assertEquals(50, prefs.getInt("volume", -1));
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2", "3", "4")), prefs.getStringSet("resIds", null));
        assertEquals("45", prefs.getString("time", null));
        assertTrue(prefs.getBoolean("checkbox", false));
    }

    @Test
    public void backRestartsRunningServiceOnlyAfterChange() {
        ShadowApplication shadowApp = shadowOf(app);
        Setting noService = Robolectric.buildActivity(Setting.class).setup().get();
        // A change with no service running still starts nothing on back.
        prefs.edit().putString("time", "30").commit();
        noService.onBackPressed();
        assertNull(shadowApp.getNextStartedService());

        // From here on, every Setting built in this test sees the service as running.
        MainActivityTest.setServiceRunning(app);

        // Opening and leaving without a change neither stops nor starts the service.
        Robolectric.buildActivity(Setting.class).setup().get().onBackPressed();
        assertNull(shadowApp.getNextStoppedService());
        assertNull(shadowApp.getNextStartedService());

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // The change is made after setup, so back sees it as an edit and restarts the service.
        prefs.edit().putString("time", "60").commit();
        setting.onBackPressed();
        assertEquals(AthkarService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(AthkarService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("تم حفظ التعديلات", ShadowToast.getTextOfLatestToast());
    }
}
