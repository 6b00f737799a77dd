package com.pelbedex.android.ovenmediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OvenMediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private OvenMediaPlayer player;
    private File wav;

    /** Writes a PCM WAV of 16-bit mono samples at 8000 Hz, each frame different. */
    public static File writeWav(File file, int frames) throws IOException {
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), frames);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Runs the main looper's messages until done holds, for up to five seconds of real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Before
    public void setUp() throws IOException {
        wav = writeWav(tmp.newFile("tone.wav"), 2400);
        player = new OvenMediaPlayer(context);
        player.setInitCompleteListener(p -> events.add("init"));
        player.setOnPreparedListener((p, meta) -> events.add("prepared " + meta));
        player.setOnCompletionListener(p -> events.add("completion"));
        player.setOnSeekCompleteListener((OvenSeekCompleteListener) p -> events.add("seek"));
        player.setOnErrorListener((p, error, code, message) -> events.add("error " + error));
        player.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent));
        player.setOnLogListener((p, level, message) -> events.add("log " + message));
        player.setAudioPcmCallbackListener((p, data, size, rate, channels, codec) -> {
            synchronized (played) {
                played.write(data, 0, size);
            }
        });
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsAnInitialisedPlayer() {
        idle();
        assertEquals(List.of("init"), events);
        assertTrue(player.isInitalized());
        assertNotEquals(-1, player.getAudioSessionId());
        assertTrue(player.getUserAgent().startsWith("OvenPlayer/3.1.3 (Linux; U; Android "));
    }

    @Test
    public void playsTheSourceToCompletion() throws Exception {
        assertTrue(player.setDataSource(wav.getPath()));
        assertTrue(player.prepare());
        idle();
        assertTrue(events.contains("prepared false"));
        assertEquals(300, player.getDuration());
        player.start();
        assertTrue(player.isPlaying());
        waitFor(() -> events.contains("completion"));
        assertEquals(300, player.getCurrentPosition());
        assertEquals(8, player.getStatus());
        assertArrayEquals(AudioSystem.getAudioInputStream(wav).readAllBytes(), played.toByteArray());
    }
}
