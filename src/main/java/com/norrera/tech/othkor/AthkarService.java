/*
 * Plays raw audio clips picked in the preferences, one clip per timer tick, and can vibrate after
 * each. onStartCommand reads and sorts the stored id set, creates the MediaPlayer, registers a
 * call-state listener and runs the runnable once. The runnable then re-posts itself on handler,
 * with the delay taken from the "time" preference in minutes. The call listener and playSound
 * share the one mediaPlayer. onDestroy clears isRunnable, so a pending tick neither plays nor
 * re-posts, and then releases the player.
 */
package com.norrera.tech.othkor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

public class AthkarService extends Service {
    public static int volume;
    public static Set<String> resIds;
    public static final String SERVICE_NAME = "Athkar_Service";
    public SharedPreferences prefs;
    /**
     * Base raw resource id. Each clip id is this value plus the number parsed from ids[i], and the
     * runnable sets it back to R.raw.s1 after each tick.
     */
    public static int fileId;
    String[] ids;
    public boolean isRunnable;
    AudioManager audioMgr;
    private Handler handler1 = new Handler();
    public static int update_interval;
    int i = 0;
    TelephonyManager telephonyManager;
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                // Stops playback when a call rings and starts it again once the line is idle. An
                // IllegalStateException from a player that is in no state to start or stop is
                // swallowed.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(getClass().getSimpleName(), "Call State Idle");
                        try {
                            mediaPlayer.start();
                        } catch (IllegalStateException e) {
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(getClass().getSimpleName(), "Incoming call: "
                                + incomingNumber);
                        try {
                            mediaPlayer.stop();
                        } catch (IllegalStateException e) {

                        }
                        break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // This must be true before the first runnable.run below, or that tick would neither play
        // nor schedule the next one.
        isRunnable = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        resIds = prefs.getStringSet("resIds", null);
        // Requires the "resIds" set to be stored. Sorting is by string, so {"2","10","0"} becomes
        // "0","10","2", and the clips play in that order.
        ids = resIds.toArray(new String[0]);
        Arrays.sort(ids);
        fileId = R.raw.s1;
        update_interval = Integer.parseInt(prefs.getString("time", "180"));
        // The static volume is 0 in normal or ringtone mode and the stored "volume" preference
        // (default 50) otherwise. playSound takes its level from the preference directly.
        if (audioMgr.getMode() == AudioManager.MODE_NORMAL || audioMgr.getMode() == AudioManager.MODE_RINGTONE) {
            volume = 0;
        } else {
            volume = prefs.getInt("volume", 50);
        }
        mediaPlayer = MediaPlayer.create(this, fileId);
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        // first execution
        runnable.run();
        // If the system kills the service, it recreates it and calls onStartCommand again, which
        // rereads the preferences and restarts the cycle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        isRunnable = false;
        mediaPlayer.release();
        handler1.removeCallbacks(runnable);
    }

    /**
     * Converts minutes to milliseconds in int arithmetic, e.g. 45 gives 45*60*1000 = 2,700,000.
     * The product overflows above 35791 minutes.
     */
    public int getMilleSeconds(int mins) {
        return mins * 60 * 1000;
    }

    /**
     * Maps a 0–100 percentage to the 0.0–1.0 gain that MediaPlayer.setVolume takes, e.g. 50 gives
     * 0.5f.
     */
    private static Float getVolume(int vol) {
        return vol * 0.01f;
    }


    private void playSound(int track, Float thevolume) {

        // Nothing plays while a call rings or is off hook, but the runnable still advances i, so
        // that clip is skipped for this round.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {

            // reset puts the player back in the idle state, which setDataSource needs before the
            // next clip is loaded.
            mediaPlayer.reset();
            mediaPlayer.setVolume(thevolume, thevolume);

            // A sound that can't be loaded or prepared is skipped: start() would fail on the
            // unprepared player. The descriptor is closed on every path.
            try (AssetFileDescriptor afd = this.getApplicationContext().getResources().openRawResourceFd(track)) {
                if (afd == null) return;
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
            } catch (IOException e) {
                return;
            } catch (Exception e) {
                return;
            }

            if (!mediaPlayer.isPlaying())
                mediaPlayer.start();
            else {
                mediaPlayer.stop();
                mediaPlayer.start();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.stop();
                }
            });
        }

    }

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        public void run() {

            if (isRunnable) {

                // i is the index of the next clip and wraps to 0 after the last one. With an empty
                // ids array nothing plays, but the tick is still re-posted.
                if (i < ids.length) {
                    playSound(fileId
                            + Integer.parseInt(ids[i]), getVolume(prefs.getInt("volume", 50)));
                    fileId = R.raw.s1;

                    i++;

                    SharedPreferences vibpref = PreferenceManager.getDefaultSharedPreferences(AthkarService.this);
                    if (vibpref.getBoolean("checkbox", true)) {
                        Vib();
                    }
                    if (i == ids.length) {
                        i = 0;
                    }
                }
                // The delay is read again on every tick, and a missing "time" value falls back to
                // 45 minutes here.
                handler
                        .postDelayed(
                                this,
                                getMilleSeconds(Integer.parseInt(prefs.getString("time", "45")))
                        );
            }

        }
    };

    public void Vib() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        long[] pattern = {0, 500, 300};

        // The pattern waits 0 ms, vibrates 500 ms and pauses 300 ms. Repeat index -1 plays it
        // once.
        v.vibrate(pattern, -1);
    }

}
