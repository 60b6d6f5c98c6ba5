/*
 * Main screen where one image button starts or stops AthkarService and another opens the Setting
 * screen. The switch image is redrawn from a live query of running services, not from any stored
 * flag, so it follows the service on creation and after each toggle.
 */
package com.norrera.tech.othkor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class MainActivity extends Activity {

	AudioManager audioMgr;
	private ImageButton settings_btn;
	private ImageButton switch_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With readAgain false, the defaults from R.xml.setting are written only if they have
        // never been applied before, so the service finds its preferences on first launch.
        PreferenceManager.setDefaultValues(this.getBaseContext(), R.xml.setting, false);

		switch_btn = findViewById(R.id.switch_imgBtn);
		settings_btn = findViewById(R.id.settings_ingBtn);

        updateSwitchState();

		switch_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				if (!serviceIsRunning(AthkarService.class))
				{

					// Any exception from starting the service is swallowed before
					// updateSwitchState runs, so the switch image stays as it was.
					try
					{
						
						Intent serviceIntent = new Intent(getApplicationContext(), AthkarService.class);
						startService(serviceIntent);
						updateSwitchState();
						Toast.makeText(getApplicationContext(), "تم تشغيل التذكير", Toast.LENGTH_SHORT).show();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// A running service is stopped only when no music is active, so a tap while a
					// clip is playing does nothing.
					if (!audioMgr.isMusicActive())
					{
						
						Intent serviceIntent = new Intent(getApplicationContext(), AthkarService.class);
						stopService(serviceIntent);
						updateSwitchState();
						Toast.makeText(getApplicationContext(), "تم ايقاف التذكير", Toast.LENGTH_SHORT).show();
					}	
				}
			}
		});

		settings_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent openNewActivity = new Intent(getApplicationContext(), Setting.class);
				startActivity(openNewActivity);

			}
		});

	}
    private static boolean isRunning = false;
    private void updateSwitchState() {

        isRunning=serviceIsRunning(AthkarService.class);
        if (isRunning) {
            switch_btn.setBackgroundResource(R.drawable.switchon);
        } else {
            switch_btn.setBackgroundResource(R.drawable.switchoff);
        }
    }
	/**
	 * Scans the running service list and matches by fully qualified class name. Setting uses the
	 * same check.
	 */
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings menu item is consumed with no further action. The separate settings button
		// is what opens Setting.
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private Handler handler = new Handler();
	
}
