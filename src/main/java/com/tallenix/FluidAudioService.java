package com.tallenix;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Bound and started service that owns a single MediaPlayer. mState follows the player's lifecycle
 * and mFocusState follows audio focus.
 */
public class FluidAudioService extends Service implements MediaPlayer.OnPreparedListener,
                                                                 MediaPlayer.OnErrorListener,
                                                                 MediaPlayer.OnCompletionListener,
                                                                 AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy. It is static so it can be read without a binding.
     */
    public static boolean IsRunning;

    public enum AudioFocusState {
        NoFocus,
        Focus,
        NoFocusTransient,
        NoFocusTransientDuck
    }

    /**
     * Created also marks a player that was reset after an error. Waiting is never assigned in this
     * class.
     */
    public enum AudioServiceState {
        Created,
        Preparing,
        Prepared,
        Playing,
        Paused,
        Finished,
        Waiting
    }

    private static final int AUDIO_PLAYER_NOTIFICATION = 1000;
    private static final float DUCK_VOLUME = 0.1f;
    private static final int SKIP_INTERVAL = 15000;

    public static final String ACTION_PLAY_PAUSE = "com.fluid.audioplayer.action.playpause";
    public static final String ACTION_FORWARD = "com.fluid.audioplayer.action.forward";
    public static final String ACTION_BACK = "com.fluid.audioplayer.action.back";
    public static final String ACTION_STOP = "com.fluid.audioplayer.action.close";
    public static final String ACTION_MEDIA_CHANGED = "com.fluid.audioplayer.action.media_changed";

    private float mVolume = 1.0f;
    private AudioManager mAudioManager = null;
    /**
     * Starts true so a track starts as soon as it is prepared. pause() during Preparing clears it
     * and play() sets it again.
     */
    private boolean shouldPlayOnPrepared = true;
    private FluidAudioService.AudioFocusState mFocusState = FluidAudioService.AudioFocusState.NoFocus;
    private FluidAudioService.AudioServiceState mState = AudioServiceState.Created;
    private AudioAttributes playbackAttributes = null;

    private MediaPlayer mMediaPlayer = null;
    /** False while the player is reset and holds no source, where asking its position is an error. */
    private boolean mHasSource = false;
    private String mMediaImageURL = null;

    private final IBinder mBinder = new AudioPlaybackServiceBinder();

    private final BroadcastReceiver mMediaControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAY_PAUSE.equals(action)) {
                if (mState == AudioServiceState.Playing) {
                    pause();
                } else {
                    play();
                }
            } else if (ACTION_FORWARD.equals(action)) {
                seekTo(getCurrentPosition() + SKIP_INTERVAL);
            } else if (ACTION_BACK.equals(action)) {
                seekTo(getCurrentPosition() - SKIP_INTERVAL);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Headphones were pulled out
                pause();
            }
        }
    };

    public class AudioPlaybackServiceBinder extends Binder {
        public FluidAudioService getService() {
            return FluidAudioService.this;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        IsRunning = true;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        this.playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // One player is reused for every track, and playMedia resets it before each new source.
        this.mMediaPlayer = new MediaPlayer();

        // Set up our listeners
        this.mMediaPlayer.setOnPreparedListener(this);
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mMediaPlayer.setOnErrorListener(this);

        // A partial wake lock keeps the CPU running during playback with the screen off. It needs
        // the WAKE_LOCK permission.
        this.mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        this.mMediaPlayer.setAudioAttributes(this.playbackAttributes);

        // Media control actions
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_BACK);
        filter.addAction(ACTION_FORWARD);
        filter.addAction(ACTION_STOP);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Apps that target SDK 34 must say whether a receiver is exported. The noisy broadcast is
        // the system's, which reaches receivers that are not.
        registerReceiver(mMediaControlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {

        super.onDestroy();

        IsRunning = false;

        this.mAudioManager.abandonAudioFocus(this);
        unregisterReceiver(mMediaControlReceiver);

        // Release the media player
        this.mMediaPlayer.stop();
        // After release the player cannot be reused, which is why the reference is cleared.
        this.mMediaPlayer.reset();
        this.mMediaPlayer.release();

        this.mMediaPlayer = null;

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onPrepared(MediaPlayer mediaPlayer) {

        // Prepared is one of the states that play() and seekTo accept.
        this.mState = AudioServiceState.Prepared;

        // If the user has already hit play, start our playback
        if (shouldPlayOnPrepared) {
            play();
        }
    }

    public void playMedia(String theURL) {

        // Preparing is set before loading, so play and pause during loading only toggle
        // shouldPlayOnPrepared. reset() returns the player to Idle, which makes setDataSource
        // legal from any state.
        this.mState = AudioServiceState.Preparing;
        this.mMediaPlayer.reset();

        try {
            this.mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(theURL));
            this.mMediaPlayer.prepareAsync();
            this.mHasSource = true;
        } catch (IOException e) {
            // Handled as the player's own errors are: a toast, and Finished for the bridge.
            Log.e("Audio Service", "Error setting media player data source", e);
            onError(this.mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            onCompletion(this.mMediaPlayer);
        }
    }

    public AudioServiceState getState() {
        return this.mState;
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false below makes MediaPlayer also call onCompletion, so the state ends as
        // Finished.
        this.mState = AudioServiceState.Created;
        this.mMediaPlayer.reset();
        this.mHasSource = false;

        Toast.makeText(getApplicationContext(), "Unable to play the requested audio.", Toast.LENGTH_LONG).show();

        return false;
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // play() and seekTo ignore Finished, so replaying needs playMedia.
        this.mState = AudioServiceState.Finished;
    }

    private void lowerPlaybackVolume() {
        if (mFocusState == AudioFocusState.NoFocusTransientDuck) {
            // We need to lower the volume for the playback
            // Ducks the player to a tenth of full volume.
            this.mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
    }

    private void restorePlaybackVolume() {
        if (mFocusState == AudioFocusState.Focus) {
            this.mMediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    /** Try to acquire exclusive audio focus */
    private void requestAudioFocus() {

        // An existing grant is kept, so nothing is requested again.
        if (mFocusState == AudioFocusState.Focus) {
            return;
        } else {
            int result = this.mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mFocusState = FluidAudioService.AudioFocusState.Focus;
            } else {
                Log.d("FluidAudioPlaybackService", "Audio Focus Rejected.");
                // Without focus, processPlayRequest leaves the player stopped.
                mFocusState = FluidAudioService.AudioFocusState.NoFocus;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // We need to know the previous AudioFocusState to take appropriate action
        FluidAudioService.AudioFocusState lastFocusState = mFocusState;

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Lost focus for a short time, but it's ok to keep playing at a lower volume
            mFocusState = FluidAudioService.AudioFocusState.NoFocusTransientDuck;
            this.lowerPlaybackVolume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Lost focus for a short time, and it's not safe to render anything
            mFocusState = FluidAudioService.AudioFocusState.NoFocusTransient;

            // Send a pause request
            pause();

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Gained focus
            mFocusState = FluidAudioService.AudioFocusState.Focus;

            if (lastFocusState == AudioFocusState.NoFocusTransientDuck) {
                this.restorePlaybackVolume();
            }

            // If we currently have a prepared state, it's safe to send a play request
            if (this.mState == AudioServiceState.Prepared || this.mState == AudioServiceState.Paused) {
                play();
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Lost focus permanently
            mFocusState = FluidAudioService.AudioFocusState.NoFocus;

            // A later play() requests focus again.
            pause();
        }
    }

    private void processPlayRequest() {
        // Request audio focus for playback
        requestAudioFocus();

        // The player starts only with focus. Otherwise the state is left unchanged.
        if (mFocusState == AudioFocusState.Focus) {
            this.mState = AudioServiceState.Playing;
            this.mMediaPlayer.start();
        }
    }

    public int getCurrentPosition() {
        // Position and duration are in milliseconds. The bridge's sync loop still asks after an
        // error or a stop has reset the player.
        return this.mHasSource ? this.mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return this.mHasSource ? this.mMediaPlayer.getDuration() : 0;
    }

    public void play() {

        // During Preparing the request is only remembered, and onPrepared carries it out. Created,
        // Playing and Finished are ignored.
        if (this.mState == AudioServiceState.Preparing) {
            this.shouldPlayOnPrepared = true;
        } else {
            if (this.mState == AudioServiceState.Paused || this.mState == AudioServiceState.Prepared) {
                processPlayRequest();
            }
        }
    }

    private void processPauseRequest() {
        this.mState = AudioServiceState.Paused;
        this.mMediaPlayer.pause();
    }

    private void processStopRequest() {
        this.mAudioManager.abandonAudioFocus(this);
        mFocusState = AudioFocusState.NoFocus;
        this.mState = AudioServiceState.Finished;
        this.mMediaPlayer.reset();
        this.mHasSource = false;
        stopForeground(true);
        stopSelf();
    }

    public void pause() {
        // During Preparing this only cancels the automatic start. Only Playing is actually paused.
        if (this.mState == AudioServiceState.Preparing) {
            this.shouldPlayOnPrepared = false;
        } else {
            if (this.mState == AudioServiceState.Playing) {
                processPauseRequest();
            }
        }
    }

    public void stop() {
        // The player is reset, since the service lives on while clients stay bound. stopSelf ends
        // the started state. Android destroys the service only after bound clients have also
        // unbound.
        processStopRequest();
    }

    public void seekTo(int newPos) {

        // Seeking is accepted only where the player has a duration. It also starts playback, so
        // seeking while paused resumes the track.
        if (this.mState == AudioServiceState.Playing || this.mState == AudioServiceState.Paused || this.mState == AudioServiceState.Prepared) {
            processSeekToRequest(newPos);
            processPlayRequest();
        }
    }

    private void processSeekToRequest(int newPos)
    {
        this.mState = AudioServiceState.Playing;
        // Clamps to [0, duration]. With a duration of 180000, 200000 becomes 180000 and -500
        // becomes 0.
        newPos = Math.max(Math.min(newPos, this.mMediaPlayer.getDuration()),0);

        this.mMediaPlayer.seekTo(newPos);
    }
}
