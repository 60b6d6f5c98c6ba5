/*
 * Preference screen built from R.xml.setting that notes whether any preference changed while it
 * was open. On back, if AthkarService is running and something changed, it stops and restarts the
 * service so the new clip set, interval and volume are read.
 */
package com.norrera.tech.othkor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Setting extends PreferenceActivity {
    public SharedPreferences prefs;
	AudioManager audioMgr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this.getBaseContext(), R.xml.setting, false);

        addPreferencesFromResource(R.xml.setting);
		audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Held in a field: SharedPreferences keeps its listeners only weakly.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // Fires for every key written, so any change marks the service as needing a
                // restart.
                prefsChanged = true;
            }
        });

	}

    boolean prefsChanged=false;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
	public void onBackPressed() {
		super.onBackPressed();

        // A stopped service is left alone, since it reads the preferences itself when it is next
        // started from the main screen.
        if(serviceIsRunning(AthkarService.class)&& prefsChanged==true){


            Intent serviceIntent = new Intent(
                    getApplicationContext(), AthkarService.class);
            stopService(serviceIntent);
            // Stopping first runs onDestroy, which clears isRunnable and ends the old timer loop.
            // The following start then creates a service whose onStartCommand rereads every
            // preference.
            startService(serviceIntent);
            Toast.makeText(getApplicationContext(), "تم حفظ التعديلات",
                    Toast.LENGTH_LONG).show();
            prefsChanged = false;
        }

    }
    private boolean serviceIsRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
