/*
 * Stand-in for the native media engine behind OvenMediaPlayer, which these machines cannot have: a
 * Robolectric shadow of the player's native methods (listed in robolectric.properties). It keeps its
 * state per player, decodes the source with javax.sound.sampled (PCM WAV and what else the JDK
 * reads) and calls back through the player's public entry points (cbEvent, cbAudioCallback, cbLog),
 * as the engine does. It refuses the licence check (nativeAuth) and the DRM calls.
 *
 * Status (commands 15 and 100): 0 idle, 1 source set, 3 prepared, 4 playing, 5 paused, 7 stopped,
 * 8 completed, 9 error. Media type (16): 0 none, 1 audio only. Stream type (17): 0 none, 1 file,
 * 2 network. Error event 1000: error 1 the source can't be read, 2 its format is not supported.
 * The PCM callback's codec is the bits per sample.
 */
package com.pelbedex.engine;

import android.view.Surface;

import com.pelbedex.android.ovenmediaplayer.OvenMediaPlayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(OvenMediaPlayer.class)
public class ShadowOvenMediaPlayer {
    private static final int IDLE = 0, SOURCE_SET = 1, PREPARED = 3, PLAYING = 4, PAUSED = 5, STOPPED = 7,
            COMPLETED = 8, ERROR = 9;
    private static final int CHUNK_MS = 20;
    private static final int VOLUME = 30, MAX_DURATION = 25, LOG_MODE = 99;

    private static String systemUserAgent;

    @RealObject
    private OvenMediaPlayer player;
    private String uuid;
    private String userAgent;
    private final boolean[] hardwareCodec = new boolean[2];
    private final Map<String, Map<String, String>> properties = new HashMap<>();
    /** What the set commands wrote, by command; each read command is its write's number plus one. */
    private final Map<Integer, Integer> settings = new HashMap<>(Map.of(VOLUME, 100, LOG_MODE, 1));

    private String source;
    private boolean network;
    private AudioFormat format;
    private byte[] pcm;
    private int status = IDLE;
    private int speed = 1000;
    /** Byte offsets in pcm: the next to hand on, and the furthest handed on (the live edge). */
    private int position, edge;
    private boolean heldByHost;
    private Thread thread;

    @Implementation
    protected static void nativeSetSystemInfo(int sdkVersion, String androidVersion, String manufacturer,
            String model, String product, String boardName, String libFolder, String externalStorageDirectory,
            String userAgent, String packageName, int processorCount) {
        systemUserAgent = userAgent;
    }

    @Implementation
    protected synchronized void nativeInit(String classUuid) {
        uuid = classUuid;
        event(10000, 0, 0, null);
    }

    @Implementation
    protected synchronized void nativeUninit(String classUuid) {
        status = IDLE;
        uuid = null;
    }

    @Implementation
    protected int nativeAuth(String strId, String strPkg) {
        return 1;
    }

    @Implementation
    protected void nativeSetFFmpegLogEnable(boolean enable) {
    }

    @Implementation
    protected synchronized void nativeSetUseHardwareCodec(String classUuid, int type, boolean enable) {
        hardwareCodec[type] = enable;
    }

    @Implementation
    protected synchronized boolean nativeSetProperties(String classUuid, String name, Map<String, String> value) {
        properties.put(name, value);
        return true;
    }

    @Implementation
    protected synchronized void nativeSetUserAgent(String strUserAgent) {
        userAgent = strUserAgent;
    }

    @Implementation
    protected void setDisplaySurface(String classUuid, Surface surface) {
    }

    @Implementation
    protected void clearDisplaySurface(String classUuid) {
    }

    @Implementation
    protected synchronized int nativeCommand(String classUuid, int cmd, int arg, String str) {
        if (!classUuid.equals(uuid)) {
            return -1;
        }
        switch (cmd) {
            case 1: source = str; status = SOURCE_SET; return 0;
            case 200: source = null; pcm = null; format = null; status = IDLE; return 0;
            case 10: return open(arg);
            case 2: return start();
            case 3: if (status == PLAYING) status = PAUSED; return 0;
            case 11: if (status == PLAYING) { status = PAUSED; heldByHost = true; } return 0;
            case 12: if (heldByHost && status == PAUSED) start(); heldByHost = false; return 0;
            case 4: case 35: if (pcm != null) { status = STOPPED; position = 0; log("stopped"); } return 0;
            case 5: return seek(arg);
            case 9: speed = arg; return 0;
            case 13: return format == null ? 0 : msAt(end());
            case 14: return format == null ? 0 : msAt(position);
            case 15: case 100: return status;
            case 20: return arg == 0 && pcm != null ? end() - position : 0;
            case 6: return arg == 0 && format != null ? 1 : 0;
            case 22: return arg == 0 && format != null ? 0 : -1;
            case 16: return format != null ? 1 : 0;
            case 17: return format == null ? 0 : network ? 2 : 1;
            case 23: case 24: return 0;
            case 50: return format == null ? 0 : (int) (format.getFrameRate() * format.getFrameSize() * 8);
            case 31: case 27: case 29: case 19: return settings.getOrDefault(cmd - 1, 0);
            case 30: case 26: case 28: case 18: case 25: case 8: case LOG_MODE: settings.put(cmd, arg); return 0;
        }
        return -1;
    }

    @Implementation
    protected int nativeDRMSetCARM(String classUuid, String srcText, String urlProfile, String urlProvider,
            String urlAsset, String cid, String licenseType, String dataInfo) {
        return -1;
    }

    @Implementation
    protected int nativeDRMOpenCARM(String classUuid, String srcText, String keyInfo, int licenseType) {
        return -1;
    }

    @Implementation
    protected int nativeDRMAgentCommand(String classUuid, int cmd, boolean flag) {
        return -1;
    }

    @Implementation
    protected int nativeDRMIsCARM(String classUuid, String srcText) {
        return 0;
    }

    @Implementation
    protected void nativeDRMCloseCARM(String classUuid) {
    }

    private int open(int startMs) {
        if (source == null) {
            return -1;
        }
        network = source.startsWith("http:") || source.startsWith("https:");
        try (AudioInputStream in = AudioSystem.getAudioInputStream(openSource())) {
            format = in.getFormat();
            pcm = in.readAllBytes();
        } catch (IOException | UnsupportedAudioFileException e) {
            status = ERROR;
            log("can't open " + source + ": " + e);
            event(1000, e instanceof UnsupportedAudioFileException ? 2 : 1, 0, e.toString());
            return -1;
        }
        position = edge = Math.min(bytesAt(startMs), end());
        status = PREPARED;
        log(String.format("opened %s: %s, audio decoder %s", source, format, hardwareCodec[1] ? "hardware" : "software"));
        event(110, 100, 0, null);
        event(format.properties().isEmpty() ? 101 : 100, 0, 0, null);
        return 0;
    }

    private InputStream openSource() throws IOException {
        if (network) {
            URLConnection connection = new URL(source).openConnection();
            connection.setRequestProperty("User-Agent", userAgent != null ? userAgent : systemUserAgent);
            properties.getOrDefault("http_request_props", Map.of()).forEach(connection::setRequestProperty);
            return new BufferedInputStream(connection.getInputStream());
        }
        String path = source.startsWith("fd://") ? "/proc/self/fd/" + source.substring(5)
                : source.replaceFirst("^file:(//)?", "");
        return new BufferedInputStream(new FileInputStream(path));
    }

    private int start() {
        if (pcm == null) {
            return -1;
        }
        if (position >= end()) {
            position = 0;
        }
        status = PLAYING;
        log("started at " + msAt(position) + " ms");
        if (thread == null) {
            thread = new Thread(this::play, "engine " + uuid);
            thread.setDaemon(true);
            thread.start();
        }
        return 0;
    }

    /** The engine's thread: hands the PCM on in chunks of CHUNK_MS, paced by the speed, while playing. */
    private void play() {
        try {
            while (true) {
                byte[] chunk;
                long pause;
                synchronized (this) {
                    if (status != PLAYING) {
                        thread = null;
                        return;
                    }
                    if (position >= end()) {
                        status = COMPLETED;
                        thread = null;
                        log("completed");
                        event(200, 0, 0, null);
                        return;
                    }
                    int next = Math.min(position + bytesAt(CHUNK_MS), end());
                    chunk = Arrays.copyOfRange(pcm, position, next);
                    position = next;
                    edge = Math.max(edge, next);
                    pause = CHUNK_MS * 1000L / speed;
                }
                player.cbAudioCallback(chunk, chunk.length, (int) format.getSampleRate(), format.getChannels(),
                        format.getSampleSizeInBits());
                Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                thread = null;
            }
        }
    }

    /** A negative msec goes that far back from the live edge, 0 returns to it, a positive one is from the start. */
    private int seek(int msec) {
        if (pcm == null) {
            return -1;
        }
        int target = msec <= 0 ? edge + bytesAt(msec) : bytesAt(msec);
        position = Math.max(0, Math.min(target, end()));
        event(105, 0, 0, null);
        return 0;
    }

    /** The end of what plays: the whole source, or the max duration when one is set. */
    private int end() {
        int max = settings.getOrDefault(MAX_DURATION, 0);
        return max > 0 ? Math.min(pcm.length, bytesAt(max)) : pcm.length;
    }

    private int bytesAt(int ms) {
        return (int) ((long) ms * (int) format.getFrameRate() / 1000) * format.getFrameSize();
    }

    private int msAt(int bytes) {
        return (int) ((long) bytes / format.getFrameSize() * 1000 / (int) format.getFrameRate());
    }

    private void log(String text) {
        if (settings.get(LOG_MODE) == 0) {
            player.cbLog(text);
        }
    }

    private void event(int what, int arg1, int arg2, String data) {
        try {
            player.cbEvent(uuid, what, arg1, arg2, data);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
