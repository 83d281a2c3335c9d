/*
 * Exposes audio playback to JavaScript as a React Native module named FluidAudioBridge. playURL
 * binds to and starts FluidAudioService, and the connection callback stores the service and plays
 * the pending URL. A self-reposting runnable on a Handler polls the service once a second. It
 * emits PlaybackStateChanged when the state differs from the last one seen, and
 * PlayBackStatusUpdated with position and duration. scrubTrack, playOrPause and killPlayback stop
 * or restart that loop; they dereference the handler and service, so they need an earlier playURL
 * whose binding has completed.
 */
package com.tallenix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.DecimalFormat;

public class FluidAudioBridge extends ReactContextBaseJavaModule {

    private Handler mSeekRefreshHandler;
    /**
     * The URL last requested; playURL ignores a repeat of it, and killPlayback's reset to the
     * empty string lets the same URL be requested again.
     */
    private String mURL;
    private Intent mAudioPlaybackIntent;
    private FluidAudioService mAudioService;

    private AudioServiceConnection mAudioConnection;
    private AudioInterfaceSyncHandler mInterfaceSyncRunnable;
    private int mMaxVal;
    private int mCurrentPos;
    /**
     * Last state reported to JavaScript; the sync loop sends a state event only when the service's
     * state differs from this.
     */
    private FluidAudioService.AudioServiceState mCurrentServiceState;

    private class AudioServiceConnection implements ServiceConnection
    {
        /**
         * Runs once bindService completes and plays whatever mURL holds then, which may be a later
         * URL than the one that started the bind.
         */
        public void onServiceConnected(ComponentName className, IBinder sentBinder) {

            FluidAudioService.AudioPlaybackServiceBinder binder = (FluidAudioService.AudioPlaybackServiceBinder) sentBinder;
            mAudioService = binder.getService();
            mAudioService.playMedia(mURL);

        }

        public void onServiceDisconnected(ComponentName name) {
            // With the service null, the sync loop keeps reposting but sends nothing.
            mAudioService = null;
        }
    }

    private class AudioInterfaceSyncHandler implements Runnable {

        public void run() {

            // While the service is null, Created or Preparing, no events go out, but the runnable
            // still reposts itself below.
            if (mAudioService != null && mAudioService.getState() != FluidAudioService.AudioServiceState.Created && mAudioService.getState() != FluidAudioService.AudioServiceState.Preparing) {

                if(mAudioService.getState() != mCurrentServiceState) {

                    WritableMap event = Arguments.createMap();

                    mCurrentServiceState = mAudioService.getState();

                    // Finished sends 0, Paused 1 and Playing 2; Prepared or Waiting send an event
                    // with no State key.
                    switch (mCurrentServiceState) {
                        case Finished:
                            event.putInt("State", 0);
                            break;
                        case Paused:
                            event.putInt("State", 1);
                            break;
                        case Playing:
                            event.putInt("State", 2);
                            break;
                    }

                    sendEvent(getReactApplicationContext(), "PlaybackStateChanged", event);
                }


                WritableMap event = Arguments.createMap();

                // Strings use seekToTimeString; timeRemaining carries the formatted full duration,
                // and the slider pair carries raw milliseconds.
                event.putString("elapsedTime", seekToTimeString(mAudioService.getCurrentPosition()));
                event.putString("timeRemaining", seekToTimeString(mAudioService.getDuration()));
                event.putInt("sliderValue", mAudioService.getCurrentPosition());
                event.putInt("maxSliderVal", mAudioService.getDuration());

                sendEvent(getReactApplicationContext(), "PlayBackStatusUpdated", event);

            }

            // Reposting every 1000 ms keeps the loop running until another method calls
            // removeCallbacks.
            mSeekRefreshHandler.postDelayed(this, 1000);
        }
    }

    public FluidAudioBridge(ReactApplicationContext reactContext) {

        super(reactContext);
        mAudioConnection = new AudioServiceConnection();
        mInterfaceSyncRunnable = new AudioInterfaceSyncHandler();
        mMaxVal = 100;
        mCurrentPos = 0;

        mCurrentServiceState = FluidAudioService.AudioServiceState.Waiting;
    }

    @ReactMethod
    public void playURL(String url) {

        // A repeat of the current URL returns without restarting playback or the sync loop.
        if (url.equals(mURL)) {
            return;
        }
        mURL = url;

        // The handler is created on the first call, on the looper of the calling thread. Each call
        // (re)starts the sync loop, which playOrPause and killPlayback stop.
        if (mSeekRefreshHandler == null) {
            mSeekRefreshHandler = new Handler();
        }
        // Removing before posting keeps a single copy of the runnable queued, so updates do not
        // double up.
        mSeekRefreshHandler.removeCallbacks(mInterfaceSyncRunnable);
        mSeekRefreshHandler.postDelayed(mInterfaceSyncRunnable, 0);

        // The first call binds and also starts the service, so it outlives the binding. A later
        // call before the connection completes only sets mURL, which onServiceConnected plays.
        if (mAudioPlaybackIntent == null) {

            mAudioPlaybackIntent = new Intent(getReactApplicationContext(), FluidAudioService.class);

            getReactApplicationContext().bindService(mAudioPlaybackIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
            getReactApplicationContext().startService(mAudioPlaybackIntent);

        } else if (mAudioService != null) {
            mAudioService.playMedia(mURL);
        }
    }

    @ReactMethod
    public void scrubTrack(int newPos) {
        // The service clamps the position to between 0 and the duration and only seeks when
        // Playing, Paused or Prepared.
        mAudioService.seekTo(newPos);

        // Seeking also resumes a paused track, so the sync loop that playOrPause stopped restarts.
        mSeekRefreshHandler.removeCallbacks(mInterfaceSyncRunnable);
        mSeekRefreshHandler.postDelayed(mInterfaceSyncRunnable, 0);
    }

    @ReactMethod
    public void killPlayback()
    {
        mSeekRefreshHandler.removeCallbacks(mInterfaceSyncRunnable);
        mAudioService.stop();

        mURL = "";

        WritableMap event = Arguments.createMap();

        // Code 4 is only sent here, never by the sync loop's mapping.
        event.putInt("State", 4);

        sendEvent(getReactApplicationContext(), "PlaybackStateChanged", event);

        // Recording Finished means a later poll that sees Finished sends no second state event.
        mCurrentServiceState = FluidAudioService.AudioServiceState.Finished;
    }

    @ReactMethod
    public void playOrPause() {

        // Only Playing and Paused are acted on; any other state makes this call do nothing.
        if (mAudioService.getState() == FluidAudioService.AudioServiceState.Playing) {

            // Stop the interface sync while paused
            mSeekRefreshHandler.removeCallbacks(mInterfaceSyncRunnable);
            mAudioService.pause();

            WritableMap event = Arguments.createMap();

            event.putInt("State", 1);

            sendEvent(getReactApplicationContext(), "PlaybackStateChanged", event);

            // When playback resumes, the loop sees Playing differ from this and sends State 2.
            mCurrentServiceState = FluidAudioService.AudioServiceState.Paused;

        } else if (mAudioService.getState() == FluidAudioService.AudioServiceState.Paused) {
            // Fire off a sync handler so that we update the interface when the track completes. A
            // pause from a focus loss left the loop running, so it is removed first.
            mSeekRefreshHandler.removeCallbacks(mInterfaceSyncRunnable);
            mSeekRefreshHandler.postDelayed(mInterfaceSyncRunnable, 0);

            mAudioService.play();
        }
    }

    private String seekToTimeString(int milliseconds) {

        // For 3,725,000 ms: hours 1, minutes 125,000 / 60,000 = 2, seconds 5,000 / 1,000 = 5,
        // giving "01:02:05".
        int hours = milliseconds / (60 * 60 * 1000);
        int minutes = (milliseconds % (60  * 60 * 1000)) / (60 * 1000);
        int seconds = (milliseconds % (60 * 1000) / 1000);

        // The "00" pattern pads to two digits; hours above 99 print all their digits.
        DecimalFormat formatter = new DecimalFormat("00");

        return String.format("%s:%s:%s", formatter.format(hours), formatter.format(minutes), formatter.format(seconds));
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // Events go through the device event emitter, where JavaScript listeners subscribe by
        // event name.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "FluidAudioBridge";
    }
}
