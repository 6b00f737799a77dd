/*
 * Tests the plug-in through its handler methods rather than real channels. Each test attaches a
 * fresh plug-in, works on a 2400-frame (300 ms) WAV, calls methods as Dart would, and checks the
 * answers and the strings sent to the event sink. Status strings show up after pollStatus moves
 * the main looper's clock; waitFor only runs messages that are already due.
 */
package com.dorvivia.artes;

import static com.pelbedex.android.ovenmediaplayer.OvenMediaPlayerTest.waitFor;
import static com.pelbedex.android.ovenmediaplayer.OvenMediaPlayerTest.writeWav;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtesPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ArtesPlugin plugin = new ArtesPlugin();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), new BinaryMessenger() {});
    private final List<Object> events = new ArrayList<>();
    private File wav;

    @Before
    public void setUp() throws Exception {
        wav = writeWav(tmp.newFile("tone.wav"), 2400);
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void tearDown() {
        // Detaching also calls onDestroy on the shared OvenPlayer, which outlives this plug-in
        // object.
        plugin.onDetachedFromEngine(binding);
    }

    /** Calls the plug-in as the host's method channel does, and gives its answer. */
    private Object call(String method, Object arguments) {
        // The array lets the anonymous Result store its answer; "no answer" remains if the handler
        // never answers.
        Object[] answer = { "no answer" };
        plugin.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void notImplemented() { answer[0] = "not implemented"; }
        });
        return answer[0];
    }

    private void pollStatus() {
        // Moves the main looper's clock forward 200 ms and runs whatever comes due, which lets the
        // player's status reports through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void opensASource() {
        plugin.onListen("a", events::add);
        assertNull(call("setDataSource", wav.getPath()));
        pollStatus();
        assertEquals(List.of("3"), events);
    }

    @Test
    public void playsPausesAndStops() {
        call("setDataSource", wav.getPath());
        assertEquals(false, call("isPlaying", null));
        assertNull(call("play", null));
        assertEquals(true, call("isPlaying", null));
        assertNull(call("pause", null));
        assertEquals(false, call("isPlaying", null));
        call("play", null);
        assertNull(call("stop", null));
        assertEquals(false, call("isPlaying", null));
        OvenPlayer destroyed = OvenPlayer.getInstance(RuntimeEnvironment.getApplication());
        destroyed.onDestroy();
        assertFalse(destroyed.isPlaying());
    }

    @Test
    public void seeksBackAndToLive() throws Exception {
        plugin.onListen("a", events::add);
        call("setDataSource", wav.getPath());
        call("play", null);
        // Waits for at least 100 ms of playback so that the seek backwards shows: afterwards the
        // position must be under 100.
        waitFor(() -> (int) call("getPosition", null) >= 100);
        call("seekTo", "1");
        waitFor(() -> events.contains("SeekTo Complete"));
        // Only the two seek strings are expected, because waitFor never moves the main looper's
        // clock the way pollStatus does.
        assertEquals(List.of("SeekTo Start", "SeekTo Complete"), events);
        assertTrue((int) call("getPosition", null) < 100);
        assertNull(call("toLive", null));
        // toLive takes effect before it answers: the very next position query is back at 100 or
        // more.
        assertTrue((int) call("getPosition", null) >= 100);
    }

    @Test
    public void setsAndReadsTheVolume() {
        assertNull(call("setVolume", 0.5));
        // Compared as a Double, which is why the plug-in widens getVolume to double.
        assertEquals(0.5, call("getVolume", null));
    }

    @Test
    public void reportsThePosition() throws Exception {
        call("setDataSource", wav.getPath());
        // 0 before play, boxed as an Integer, so the answer must be an int.
        assertEquals(0, call("getPosition", null));
        call("play", null);
        waitFor(() -> (int) call("getPosition", null) > 0);
    }

    @Test
    public void sendsStatusChangesUntilCancelled() {
        plugin.onListen("a", events::add);
        call("setDataSource", wav.getPath());
        pollStatus();
        call("play", null);
        pollStatus();
        // Cancelled before stop, so the status change that stop causes never reaches the list.
        plugin.onCancel("a");
        call("stop", null);
        pollStatus();
        assertEquals(List.of("3", "4"), events);
    }

    @Test
    public void recordsThePcmThatPlays() throws Exception {
        File record = new File(tmp.getRoot(), "record.pcm");
        call("setDataSource", wav.getPath());
        assertNull(call("startRecord", record.getPath()));
        // Lets any work that startRecord posted to the main looper run before playback starts.
        shadowOf(Looper.getMainLooper()).idle();
        call("play", null);
        waitFor(() -> !(boolean) call("isPlaying", null));
        assertNull(call("stopRecord", null));
        // The record holds the bare PCM of the whole tone, without the WAV header, because the
        // recorder writes the chunks exactly as they come.
        assertArrayEquals(AudioSystem.getAudioInputStream(wav).readAllBytes(), Files.readAllBytes(record.toPath()));
    }

    @Test
    public void releaseMakesTheNextCallBuildANewPlayer() {
        call("setVolume", 0.3);
        assertNull(call("release", null));
        // 1.0 rather than 0.3: release dropped the player, and this call got a fresh one with its
        // default volume.
        assertEquals(1.0, call("getVolume", null));
    }

    @Test
    public void refusesUnknownMethodsAndSeeksWithoutANumber() {
        assertEquals("not implemented", call("shuffle", null));
        call("setDataSource", wav.getPath());
        // The plug-in does not catch the exception from the non-numeric String, so it reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> call("seekTo", "soon"));
    }
}
