/*
 * Runs the real app under Robolectric and drives FluidAudioBridge the way JavaScript would. Setup
 * registers fake tracks with ShadowMediaPlayer and records every event the bridge emits as a
 * string. It also keeps the latest player's shadow and the shadow AudioManager for checks. Each
 * test calls bridge methods, then moves the paused main looper's clock with waitMs so that timed
 * work runs. It then compares the recorded events and the player's position, volume and playing
 * state with what is expected.
 */
package com.tallenix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each test starts the app from MainActivity and reaches the module by its name, as JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public class FluidAudioBridgeTest {

    /**
     * State codes as the emitted events show them: 2 when playback starts or resumes, 1 on pause,
     * 0 at the end of a track or on stop; killPlayback leads to State=4.
     */
    private static final String PLAYING = "PlaybackStateChanged {State=2}";
    private static final String PAUSED = "PlaybackStateChanged {State=1}";
    private static final String FINISHED = "PlaybackStateChanged {State=0}";

    /**
     * Each entry is eventName, a space, then the WritableMap's LinkedHashMap toString, so keys
     * appear in the order the bridge put them, for example "PlaybackStateChanged {State=2}".
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    private FluidAudioBridge bridge;
    /**
     * Reassigned by the create listener each time a MediaPlayer is made, so it always refers to
     * the newest player.
     */
    private ShadowMediaPlayer player;
    private ShadowAudioManager audio;

    @Before
    public void startApp() {
        // The audio device: a 10 s track, a 20 s track, and one that its decoder can't play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:a.wav"), new MediaInfo(10000, 0));
        // MediaInfo takes the duration in ms, so b.wav lasts 20000 ms, twice as long as a.wav.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:b.wav"), new MediaInfo(20000, 0));
        MediaInfo broken = new MediaInfo(10000, 0);
        // Fires an unknown-error/unsupported pair 1 ms into playback of broken.txt.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:broken.txt"), broken);
        // Set before the activity starts so that any player the app creates is captured and given
        // device-like state checks.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            // As on a device, a call that the player's state doesn't allow gives an error.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });

        // Running onCreate makes ReactActivity call getReactContext, which creates the bridge
        // module before the lookups below.
        activity = Robolectric.setupActivity(MainActivity.class);
        ReactContext reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        // Added after startup, so only events from the test's own calls are recorded.
        reactContext.addJSListener((eventName, data) -> events.add(eventName + " " + data));
        bridge = (FluidAudioBridge) reactContext.getNativeModule("FluidAudioBridge");
        audio = shadowOf(activity.getSystemService(AudioManager.class));
    }

    /**
     * Runs every main-looper task due within the given time; waitMs(0) runs only the tasks already
     * due.
     */
    private void waitMs(long milliseconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Builds one expected status event: status("00:00:01", "00:00:10", 1000, 10000) gives
     * "PlayBackStatusUpdated {elapsedTime=00:00:01, timeRemaining=00:00:10, sliderValue=1000,
     * maxSliderVal=10000}".
     */
    private static String status(String elapsed, String total, int position, int duration) {
        return "PlayBackStatusUpdated {elapsedTime=" + elapsed + ", timeRemaining=" + total
                + ", sliderValue=" + position + ", maxSliderVal=" + duration + "}";
    }

    @Test
    public void startShowsTheMainComponentAndRegistersTheBridge() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root TextView holds whatever MainActivity returns as its main component name.
        assertEquals("tallenix", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("FluidAudioBridge", bridge.getName());
    }

    @Test
    public void playURLPlaysAndReportsEverySecondThenSwitchesTrack() {
        bridge.playURL("file:a.wav");
        waitMs(2000);
        // After 2000 ms, one start event is expected, followed by one status event for each
        // elapsed second.
        assertEquals(List.of(PLAYING, status("00:00:01", "00:00:10", 1000, 10000),
                status("00:00:02", "00:00:10", 2000, 10000)), events);
        assertTrue(player.isReallyPlaying());

        events.clear();
        bridge.playURL("file:b.wav");
        waitMs(1000);
        // The switch emits no new start event, and the counting restarts from zero against b's
        // 20000 ms duration.
        assertEquals(List.of(status("00:00:01", "00:00:20", 1000, 20000)), events);
    }

    @Test
    public void aSecondURLBeforeTheServiceIsBoundIsPlayedOnceItIs() {
        bridge.playURL("file:a.wav");
        // Both calls happen before the looper runs, so only b is played: one start event, with b's
        // duration in the status.
        bridge.playURL("file:b.wav");
        waitMs(1000);
        assertEquals(List.of(PLAYING, status("00:00:01", "00:00:20", 1000, 20000)), events);
    }

    @Test
    public void theSameURLAgainIsIgnored() {
        bridge.playURL("file:a.wav");
        waitMs(2000);
        // An equal string that is a different object, so the URL must be matched by content and
        // not by identity.
        bridge.playURL(new String("file:a.wav"));
        waitMs(1000);
        // 2000 + 1000 ms means the track kept playing without being restarted.
        assertEquals(3000, player.getCurrentPositionRaw());
    }

    @Test
    public void killPlaybackStopsAndALaterPlayURLPlaysLikeTheFirst() {
        bridge.playURL("file:a.wav");
        waitMs(1000);
        events.clear();

        bridge.killPlayback();
        // playOrPause after killPlayback must not resume: over 2 s the only event is State=4, with
        // no status ticks.
        bridge.playOrPause();
        waitMs(2000);
        assertEquals(List.of("PlaybackStateChanged {State=4}"), events);
        assertFalse(player.isReallyPlaying());

        // Kept so the check below can prove that the next playURL asks for audio focus again.
        ShadowAudioManager.AudioFocusRequest firstRequest = audio.getLastAudioFocusRequest();
        events.clear();
        bridge.playURL("file:b.wav");
        waitMs(1000);
        assertEquals(List.of(PLAYING, status("00:00:01", "00:00:20", 1000, 20000)), events);
        assertNotSame(firstRequest, audio.getLastAudioFocusRequest());
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void audioFocusChangesDuckPauseAndResume() {
        bridge.playURL("file:a.wav");
        waitMs(1000);
        // The listener that the app gave with its last focus request; the test calls it as the
        // system would.
        AudioManager.OnAudioFocusChangeListener system = audio.getLastAudioFocusRequest().listener;

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to exactly 0.1, and a later gain restores 1.0.
        assertEquals(0.1f, player.getLeftVolume(), 0);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, player.getLeftVolume(), 0);

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isReallyPlaying());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isReallyPlaying());

        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isReallyPlaying());
        // With the next focus request refused, playOrPause must leave the player stopped.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        bridge.playOrPause();
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void mediaControlBroadcastsDriveThePlayer() {
        bridge.playURL("file:b.wav");
        waitMs(1000);

        broadcast(FluidAudioService.ACTION_FORWARD);
        // Starting at 1000 ms, forward jumps 15000 ms to 16000, and back returns 15000 ms to 1000.
        assertEquals(16000, player.getCurrentPositionRaw());
        broadcast(FluidAudioService.ACTION_BACK);
        assertEquals(1000, player.getCurrentPositionRaw());

        broadcast(FluidAudioService.ACTION_PLAY_PAUSE);
        assertFalse(player.isReallyPlaying());
        broadcast(FluidAudioService.ACTION_PLAY_PAUSE);
        assertTrue(player.isReallyPlaying());
        // The headphones-unplugged broadcast pauses playback just as play/pause does.
        broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(player.isReallyPlaying());

        events.clear();
        broadcast(FluidAudioService.ACTION_STOP);
        waitMs(1000);
        // The first event after a stop is the finished state.
        assertEquals(FINISHED, events.get(0));
    }

    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        // Runs the receiver's work before the caller's assertions.
        waitMs(0);
    }

    @Test
    public void playOrPausePausesAndStopsTheLoopThenResumes() {
        bridge.playURL("file:a.wav");
        waitMs(1000);
        events.clear();

        bridge.playOrPause();
        waitMs(3000);
        // Over 3 s of pause the only event is the pause itself, so the per-second updates have
        // stopped.
        assertEquals(List.of(PAUSED), events);
        assertFalse(player.isReallyPlaying());

        events.clear();
        bridge.playOrPause();
        waitMs(1000);
        // On resume, an update for the 1000 ms paused position comes at once, then one for 2000 ms
        // a second later.
        assertEquals(List.of(PLAYING, status("00:00:01", "00:00:10", 1000, 10000),
                status("00:00:02", "00:00:10", 2000, 10000)), events);
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void scrubTrackSeeksWithinTheTrackAndPlays() {
        bridge.playURL("file:a.wav");
        waitMs(3000);
        bridge.playOrPause();
        events.clear();

        // A negative target ends up at 0, and scrubbing also starts a paused player, with an
        // immediate start and status event.
        bridge.scrubTrack(-500);
        waitMs(0);
        assertEquals(0, player.getCurrentPositionRaw());
        assertTrue(player.isReallyPlaying());
        assertEquals(List.of(PLAYING, status("00:00:00", "00:00:10", 0, 10000)), events);

        // A target past the 10000 ms track ends at 10000.
        bridge.scrubTrack(20000);
        waitMs(0);
        assertEquals(10000, player.getCurrentPositionRaw());
    }

    @Test
    public void theEndOfTheTrackIsReported() {
        bridge.playURL("file:a.wav");
        // 12 s covers the 10 s track with room to spare.
        waitMs(12000);
        assertTrue(events.contains(FINISHED));
    }

    @Test
    public void audioThatCantBePlayedShowsAToastAndFinishes() {
        bridge.playURL("file:broken.txt");
        waitMs(3000);
        assertEquals("Unable to play the requested audio.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The first event is the finished state, and no start event comes before it.
        assertEquals(FINISHED, events.get(0));
    }
}
