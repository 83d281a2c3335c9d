package com.tallenix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.time.Duration;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: launches the app under Robolectric from its manifest, then does JavaScript's part.
 * It takes calls from the command line (playURL url, playOrPause, scrubTrack ms, killPlayback,
 * wait ms, which moves the clock, focus CHANGE, the system's focus change, and broadcast ACTION),
 * calls the module that it finds by its name, and prints each event, toast and log line of the app as it comes. It
 * stands in for the audio device too: a file: URL plays for the WAV's real duration, a missing
 * file fails setDataSource, and a file that isn't audio gives the player an error. Surefire
 * doesn't run it: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static ShadowMediaPlayer player;

    public static void main(String[] args) {
        System.setProperty("start.calls", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String[] calls = System.getProperty("start.calls").trim().split("\\s+");
        for (int i = 0; i + 1 < calls.length; i++) {
            if (calls[i].equals("playURL") && calls[i + 1].startsWith("file:")) {
                playsAsOnADevice(calls[i + 1]);
            }
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            // As on a device, a call that the player's state doesn't allow gives an error.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Shows " + ((TextView) content.getChildAt(0)).getText());
        ReactContext reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        reactContext.addJSListener((eventName, data) -> System.out.println(eventName + " " + data));
        NativeModule module = reactContext.getNativeModule("FluidAudioBridge");

        int toasts = 0;
        for (int i = 0; i < calls.length; i++) {
            String call = calls[i];
            if (call.equals("wait")) {
                System.out.println("> wait " + calls[i + 1]);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(calls[++i])));
            } else if (call.equals("focus")) {
                // The system's focus change, by its AudioManager name, sent to the service's listener.
                System.out.println("> focus " + calls[i + 1]);
                int change = AudioManager.class.getField(calls[++i]).getInt(null);
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                        .onAudioFocusChange(change);
                System.out.println("Player: volume " + player.getLeftVolume() + (player.isReallyPlaying() ? ", playing" : ", stopped"));
            } else if (call.equals("broadcast")) {
                System.out.println("> broadcast " + calls[i + 1]);
                activity.sendBroadcast(new Intent(calls[++i]));
            } else {
                i = callModule(module, calls, i);
            }
            shadowOf(getMainLooper()).idle();
            while (ShadowToast.shownToastCount() > toasts) {
                toasts++;
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Calls the @ReactMethod named calls[i] with the arguments that follow it, as JavaScript does. */
    private static int callModule(NativeModule module, String[] calls, int i) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(calls[i]) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] arguments = new Object[method.getParameterCount()];
                StringBuilder line = new StringBuilder("> " + calls[i]);
                for (int a = 0; a < arguments.length; a++) {
                    String value = calls[++i];
                    line.append(' ').append(value);
                    arguments[a] = method.getParameterTypes()[a] == int.class ? Integer.valueOf(value) : value;
                }
                System.out.println(line);
                method.invoke(module, arguments);
                return i;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no method " + calls[i]);
    }

    /** What a device's player does with the file that the URL names. */
    private static void playsAsOnADevice(String url) throws Exception {
        DataSource source = DataSource.toDataSource(url);
        File file = new File(url.substring("file:".length()));
        if (!file.exists()) {
            ShadowMediaPlayer.addException(source, new FileNotFoundException(file + " does not exist"));
            return;
        }
        ShadowMediaPlayer.MediaInfo info;
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(file)) {
            info = new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
        } catch (UnsupportedAudioFileException e) {
            // The decoder fails a millisecond into the track (the player skips events at offset 0).
            info = new ShadowMediaPlayer.MediaInfo();
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
        ShadowMediaPlayer.addMediaInfo(source, info);
    }
}
