/*
 * Checks MainActivity's home screen. The switch image follows whether AthkarService is in the
 * running-services list, and clicking the switch starts or stops the service and shows a toast.
 * The settings button opens Setting. Running state is faked by setServiceRunning, so an activity
 * reflects it only when launched after that call. The helper is package-visible because
 * SettingTest reuses it.
 */
package com.norrera.tech.othkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the shadow ActivityManager's running list with a single entry that names
     * AthkarService.
     */
    static void setServiceRunning(Application app) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AthkarService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the drawable resource the switch background was created from, so tests can compare
     * it with switchon or switchoff.
     */
    private static int switchImage(MainActivity activity) {
        return shadowOf(activity.findViewById(R.id.switch_imgBtn).getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeScreenShowsSwitchByRunningServices() {
        MainActivity off = launch();
        assertEquals(View.VISIBLE, off.findViewById(R.id.settings_ingBtn).getVisibility());
        assertEquals(R.drawable.switchoff, switchImage(off));
        // Launching alone leaves "45" stored as the time preference.
        assertEquals("45", PreferenceManager.getDefaultSharedPreferences(app).getString("time", null));

        setServiceRunning(app);
        // A fresh launch is needed here, because the first activity was built before the service
        // was marked running.
        assertEquals(R.drawable.switchon, switchImage(launch()));
    }

    @Test
    public void switchStartsReminderWhenNotRunning() {
        launch().findViewById(R.id.switch_imgBtn).performClick();

        // When nothing is running, a click starts AthkarService and shows the start toast.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AthkarService.class.getName(), started.getComponent().getClassName());
        assertEquals("تم تشغيل التذكير", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchStopsRunningReminderUnlessMusicPlays() {
        setServiceRunning(app);
        MainActivity activity = launch();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));

        // While music is active, clicking a running switch stops nothing and shows no toast. Once
        // music is inactive, the same click stops the service.
        audio.setIsMusicActive(true);
        activity.findViewById(R.id.switch_imgBtn).performClick();
        assertNull(shadowApp.getNextStoppedService());
        assertNull(ShadowToast.getLatestToast());

        audio.setIsMusicActive(false);
        activity.findViewById(R.id.switch_imgBtn).performClick();
        assertEquals(AthkarService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals("تم ايقاف التذكير", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsButtonOpensSetting() {
        MainActivity activity = launch();
        activity.findViewById(R.id.settings_ingBtn).performClick();

        assertEquals(Setting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuSettingsItemIsHandledAndOpensNothing() {
        MainActivity activity = launch();
        assertNotNull(activity.getActionBar());
        // RoboMenu provides a menu that onCreateOptionsMenu can fill outside a real window.
        Menu menu = new RoboMenu(activity);

        assertTrue(activity.onCreateOptionsMenu(menu));
        // The settings item is reported as handled yet starts no activity.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
