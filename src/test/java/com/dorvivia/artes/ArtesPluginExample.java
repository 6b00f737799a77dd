/*
 * Drives the plug-in by hand, the way a Dart app would. It reads the media source from the system
 * property "media" and the record path from "record", prints every answer and event, and at the
 * end prints the recorded file's size. Calls are spaced out with pass, so that both the engine's
 * real-time playback and the main looper's posted work move forward.
 */
package com.dorvivia.artes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter host's part, to try the plug-in by hand (not in the normal test run): attaches the
 * plug-in, listens for its events and sends the calls a Dart app sends. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtesPluginExample {
    private final ArtesPlugin plugin = new ArtesPlugin();

    private void call(String method, Object arguments) {
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println(method + "(" + arguments + ") -> " + result); }
            @Override public void notImplemented() { System.out.println(method + " not implemented"); }
        });
    }

    /** Lets real time pass for the engine's thread, and as much on the main looper's clock. */
    private void pass(int ms) throws InterruptedException {
        // One step per 50 ms, rounding up: pass(500) runs 10 steps and pass(1) runs one.
        for (int i = 0; i < ms; i += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void run() throws Exception {
        String record = System.getProperty("record");
        // An empty messenger is enough, because calls go straight to onMethodCall and events
        // arrive through the sink handed to onListen.
        FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger() {});
        plugin.onAttachedToEngine(binding);
        plugin.onListen(null, event -> System.out.println("event: " + event));
        call("setDataSource", System.getProperty("media"));
        call("play", null);
        pass(500);
        call("startRecord", record);
        pass(1000);
        call("getPosition", null);
        // seekTo takes its position as a String, as the plug-in casts it.
        call("seekTo", "1");
        pass(500);
        call("toLive", null);
        pass(200);
        call("setVolume", 0.5);
        call("getVolume", null);
        call("stopRecord", null);
        pass(200);
        call("pause", null);
        call("isPlaying", null);
        call("stop", null);
        pass(200);
        call("release", null);
        plugin.onDetachedFromEngine(binding);
        // length() is 0 when nothing was written to the record path.
        System.out.println("recorded " + new File(record).length() + " bytes to " + record);
    }
}
