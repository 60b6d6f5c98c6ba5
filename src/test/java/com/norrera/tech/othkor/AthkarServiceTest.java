/*
 * Drives AthkarService under Robolectric with a fake clock, a shadow MediaPlayer and a shadow
 * vibrator, and checks what each reminder tick plays and when. Each test first uses start to write
 * the sound selection, interval and volume into the default shared preferences, then creates and
 * starts the service. The create listener stores the most recently created MediaPlayer in player.
 * assertPlaying identifies which sound that player holds by its raw resource offset. minutes
 * advances the main looper so that scheduled ticks run.
 */
package com.norrera.tech.othkor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AthkarServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    /**
     * Points at the newest player after each tick, not the first one, because the create listener
     * overwrites it every time.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // A raw sound is told apart by its offset in the packaged resources.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        // Gives every source the same media info, a 500 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /**
     * Stores the selection as a string set, an interval of "45", which the tick tests show is
     * minutes, and a volume of 30. It then creates the service and delivers one start command with
     * flags 0 and startId 1.
     */
    private ServiceController<AthkarService> start(String... resIds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("resIds", new HashSet<>(Arrays.asList(resIds)))
                .putString("time", "45").putInt("volume", 30).commit();
        return Robolectric.buildService(AthkarService.class).create().startCommand(0, 1);
    }

    private void minutes(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(count));
    }

    private void assertPlaying(int offset) throws Exception {
        // Takes offset n to mean the nth raw id after R.raw.s1. Its start offset, turned into a
        // data source the same way the setUp transform does, must equal the player's source.
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.s1 + offset)) {
            assertEquals(DataSource.toDataSource(String.valueOf(afd.getStartOffset())),
                    shadowOf(player).getDataSource());
        }
        assertEquals(State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void ticksPlaySelectionInOrderAtInterval() throws Exception {
        // The order given here is not the order played: the ticks play sound 0, then 1, then 2,
        // then wrap back to 0.
        start("2", "0", "1");
        assertPlaying(0);
        // Volume 30 reaches the player as 30 / 100 = 0.3.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
        // No initial delay, 500 ms on, then 300 ms off.
        assertArrayEquals(new long[] {0, 500, 300}, vibrator.getPattern());
        assertTrue(vibrator.isVibrating());

        // By 44 minutes the first sound has already stopped, and the next one starts only at the
        // 45-minute tick.
        minutes(44);
        assertEquals(State.STOPPED, shadowOf(player).getState());
        minutes(1);
        assertPlaying(1);
        minutes(45);
        assertPlaying(2);
        minutes(45);
        assertPlaying(0);
    }

    @Test
    public void noVibrationWhenCheckboxOff() {
        // Written before start so that the service sees it when it plays the first sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox", false).commit();
        start("0");

        assertEquals(State.STARTED, shadowOf(player).getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void emptySelectionPlaysNothingAndKeepsTicking() {
        // With nothing selected, a tick produces no vibration but still schedules the next tick
        // exactly 45 minutes after now.
        start();
        minutes(45);

        assertNull(vibrator.getPattern());
        assertEquals(SystemClock.uptimeMillis() + Duration.ofMinutes(45).toMillis(),
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void soundThatCannotLoadIsNotStarted() throws Exception {
        // Offset 9 does not load, so its player stays IDLE and is never started; the next tick
        // goes on to sound 0.
        start("0", "9");
        minutes(45);
        assertEquals(State.IDLE, shadowOf(player).getState());

        minutes(45);
        assertPlaying(0);
    }

    @Test
    public void ringingStopsPlayerAndTicksStaySilent() {
        start("0", "1");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing stops the current sound, and ticks during the call leave it stopped. Returning
        // to idle starts it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.STOPPED, shadowOf(player).getState());
        minutes(45);
        assertEquals(State.STOPPED, shadowOf(player).getState());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void destroyReleasesPlayerAndStopsTicks() {
        ServiceController<AthkarService> service = start("0", "1");
        // After destroy the player reaches END, and later ticks neither create nor start another
        // one.
        service.destroy();
        assertEquals(State.END, shadowOf(player).getState());

        minutes(45);
        assertEquals(State.END, shadowOf(player).getState());
    }
}
