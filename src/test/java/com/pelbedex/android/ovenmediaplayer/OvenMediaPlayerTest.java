/*
 * Exercises OvenMediaPlayer against generated WAV files under Robolectric. setUp builds a player
 * whose listeners each append a short string to events and whose PCM callback collects the played
 * bytes. Each test then makes calls and runs the main looper so that posted callbacks reach the
 * list. The static helpers writeWav and waitFor are shared with the plug-in tests. Durations
 * follow from the tone: 2400 frames at 8000 Hz last 300 ms, and 800 frames last 100 ms.
 */
package com.pelbedex.android.ovenmediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.robolectric.Robolectric;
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
        // Two bytes per 16-bit mono frame, so 2400 frames give 4800 bytes.
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < pcm.length; i++) {
            // The bytes step by 7 and wrap at 256, so neighbouring samples differ and any
            // reordered or dropped chunk shows up in byte comparisons.
            pcm[i] = (byte) (i * 7);
        }
        // Signed and little-endian at 8000 Hz; the stream length is given in frames.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), frames);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Runs the main looper's messages until done holds, for up to five seconds of real time. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // idle runs only messages that are already due; it never moves the looper's clock, so
            // delayed messages stay queued.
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
            // Guarded by played's own lock, because PCM keeps arriving while the test thread may
            // read the buffer.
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
        // The session id differs from -1, which is OvenAudio's value before run.
        assertNotEquals(-1, player.getAudioSessionId());
        assertTrue(player.getUserAgent().startsWith("OvenPlayer/3.1.3 (Linux; U; Android "));
    }

    @Test
    public void playsToCompletionHandingThePcmOn() throws Exception {
        prepared();
        assertTrue(events.contains("prepared false"));
        // 300 ms: 2400 frames at 8000 Hz.
        assertEquals(300, player.getDuration());
        player.start();
        assertTrue(player.isPlaying());
        waitFor(() -> events.contains("completion"));
        assertEquals(300, player.getCurrentPosition());
        assertEquals(8, player.getStatus());
        // Every PCM byte reached the callback, in order: the joined chunks equal the WAV's sample
        // data without its header.
        assertArrayEquals(AudioSystem.getAudioInputStream(wav).readAllBytes(), played.toByteArray());
    }

    private void prepared() {
        // Both calls must succeed; idle then delivers the init, buffering and prepared callbacks.
        assertTrue(player.setDataSource(wav.getPath()));
        assertTrue(player.prepare());
        idle();
    }

    /** Serves files of the content provider "media" by their path. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void dataSourceDecodesFileUrlsTurnsContentIntoFdAndRefusesBadInput() throws IOException {
        File spaced = writeWav(tmp.newFile("a tone.wav"), 800);
        // The %20 in the file URL is decoded: getDataSource gives back the path with a real space.
        assertTrue(player.setDataSource("file://" + spaced.getPath().replace(" ", "%20")));
        assertEquals("file://" + spaced.getPath(), player.getDataSource());
        // A start position of 50 ms inside the 100 ms tone; after prepare, the position sits
        // there.
        player.setStartPosition(50);
        player.prepare();
        idle();
        assertEquals(List.of("init", "buffering 100", "prepared false"), events);
        assertEquals(50, player.getCurrentPosition());

        Robolectric.setupContentProvider(MediaProvider.class, "media");
        assertTrue(player.setDataSource("content://media" + wav.getPath()));
        assertTrue(player.getDataSource().matches("fd://\\d+"));
        player.prepare();
        assertEquals(300, player.getDuration());

        // A missing provider file, null, an empty string and an unparsable URL all make
        // setDataSource return false.
        assertFalse(player.setDataSource("content://media/missing.wav"));
        assertFalse(player.setDataSource(null));
        assertFalse(player.setDataSource(""));
        assertFalse(player.setDataSource("http://bad host/^"));
    }

    @Test
    public void httpSourceSendsUserAgentAndRequestProperties() throws Exception {
        List<String> headers = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            headers.add(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = Files.readAllBytes(wav.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            player.setUserAgent("Tester/1");
            player.setHttpRequestProperties(Map.of("Authorization", "Bearer 7"));
            player.setDataSource("http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav");
            player.prepare();
        } finally {
            // The server stops right after prepare, so the requests had to happen within prepare.
            server.stop(0);
        }
        assertEquals(List.of("Tester/1", "Bearer 7"), headers);
        // Stream type 2 for an HTTP source; the local file in reportsTheFactsOfTheOpenedMedia
        // gives 1.
        assertEquals(2, player.getStreamType());
        assertEquals(300, player.getDuration());
    }

    @Test
    public void controlsPlaybackAndSeeksFromTheLiveEdge() throws Exception {
        prepared();
        assertEquals(3, player.getStatus());
        player.play();
        // Plays at least 100 ms so there is room to seek backwards.
        waitFor(() -> player.getCurrentPosition() >= 100);
        player.pause();
        assertEquals(5, player.getStatus());
        assertFalse(player.isPlaying());
        // The paused position acts as the live edge: a zero or negative seek is relative to it,
        // and a positive one is absolute. For example, with an edge of 120, -60 gives 60, 0 gives
        // 120 and 20 gives 20.
        int edge = player.getCurrentPosition();
        player.seekTo(-60);
        assertEquals(edge - 60, player.getCurrentPosition());
        player.seekTo(0);
        assertEquals(edge, player.getCurrentPosition());
        player.seekTo(20);
        assertEquals(20, player.getCurrentPosition());
        idle();
        assertTrue(events.contains("seek"));
        player.stop();
        assertEquals(7, player.getStatus());
        player.start();
        // stopAsync on a restarted player has reached status 7 by the time it returns.
        player.stopAsync();
        assertEquals(7, player.getStatus());
        player.setMaxDuration(100);
        // A maximum duration of 100 overrides the tone's 300 ms.
        assertEquals(100, player.getDuration());
        player.reset();
        assertEquals(0, player.getStatus());
    }

    @Test
    public void volumeAndSpeedAreTruncatedAndSpeedClamped() {
        player.setVolume(0.755f);
        // Volume keeps two decimals, truncated: 0.755 becomes 0.75, not 0.76.
        assertEquals(0.75f, player.getVolume(), 0);
        player.setSpeed(1.2345f);
        // Speed keeps three decimals, truncated: 1.2345 becomes 1.234.
        assertEquals(1.234f, player.getSpeed(), 0);
        player.setSpeed(10);
        // Speed is clamped to the range 0.25 through 4.0.
        assertEquals(4.0f, player.getSpeed(), 0);
        player.setSpeed(0.1f);
        assertEquals(0.25f, player.getSpeed(), 0);
        prepared();
        // prepare brings the speed from 0.25 back to 1.0.
        assertEquals(1.0f, player.getSpeed(), 0);
    }

    @Test
    public void displayTakesTheHolderSurfaceAndKeepsTheScreenOn() throws InterruptedException {
        boolean[] keepOn = new boolean[1];
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    // The proxy records every setKeepScreenOn call and returns the surface for
                    // getSurface and null for every other method.
                    if (method.getName().equals("setKeepScreenOn")) {
                        keepOn[0] = (Boolean) args[0];
                    }
                    return method.getName().equals("getSurface") ? surface : null;
                });
        player.setDisplayChangeListener((p, width, height) -> events.add("display " + width + "x" + height));
        player.setScreenOnWhilePlaying(true);
        player.setDisplay(holder);
        assertSame(surface, player.getSurface());
        // Calling setScreenOnWhilePlaying(true) before setDisplay turns keep-screen-on on
        // immediately.
        assertTrue(keepOn[0]);
        prepared();
        player.pause();
        // Keep-screen-on follows playback: off on pause, on again once the seek has been idled
        // through, off on completion, and on at start.
        assertFalse(keepOn[0]);
        player.seekTo(10);
        idle();
        assertTrue(keepOn[0]);
        // Event 200 with the player's own uuid is handled as completion, as the ad tests also
        // show.
        player.cbEvent(player.getClassUuid(), 200, 0, 0, null);
        idle();
        assertFalse(keepOn[0]);
        player.start();
        assertTrue(keepOn[0]);

        player.setScreenMode(1);
        player.setSurface(surface);
        // A new surface size with screen mode 1 reaches the display listener once the looper runs.
        player.cbChangeSurfaceDimension(640, 360);
        idle();
        assertTrue(events.contains("display 640x360"));
        player.clearDisplay();
        assertNull(player.getSurface());
        assertFalse(keepOn[0]);
    }

    @Test
    public void reportsTheFactsOfTheOpenedMedia() {
        prepared();
        assertEquals(1, player.getStreamInfo(0));
        assertEquals(0, player.getStreamInfo(1));
        assertEquals(0, player.switchStreamByIndex(0));
        assertEquals(-1, player.switchStreamByIndex(1));
        assertEquals(1, player.getMediaType());
        assertEquals(1, player.getStreamType());
        // The tone has no video, so width and height are 0.
        assertEquals(0, player.getVideoWidth());
        assertEquals(0, player.getVideoHeight());
        // 128000 = 8000 Hz × 16 bits × 1 channel, the tone's PCM rate.
        assertEquals(128000, player.getBitrate());
        assertEquals(3, player.getCoreStatus());
        float cpu = player.getCpuUsage();
        // Only the range is checked, since getCpuUsage samples the whole device.
        assertTrue(cpu >= 0 && cpu <= 100);
    }

    @Test
    public void sourcePacketBufferReadsBackWhatWasSet() {
        prepared();
        player.setSourcePacketBuffer(new OvenSourcePakcetBuffer(1, 500, 4000));
        OvenSourcePakcetBuffer buffer = player.getSourcePacketBuffer();
        assertEquals(1, buffer.getMode());
        assertEquals(500, buffer.getMinimum());
        assertEquals(4000, buffer.getMaximum());
        // 4800 is the tone's whole PCM (2400 frames × 2 bytes), held as audio; nothing is held as
        // video.
        assertEquals(4800, buffer.getCurrent(0));
        assertEquals(0, buffer.getCurrent(1));
        player.setBufferSizeMin(300);
        player.setBufferSizeMax(900);
        assertEquals(300, player.getBufferSizeMin());
        assertEquals(900, player.getBufferSizeMax());
        // The new minimum and maximum leave the current size unchanged.
        assertEquals(4800, player.getBufferSizeCurr());
    }

    @Test
    public void cacheUsageMeasuresTheCustomFolder() throws IOException {
        File dir = tmp.newFolder("cache");
        Files.write(new File(dir, "a").toPath(), new byte[300]);
        Files.write(new File(tmp.newFolder("cache", "sub"), "b").toPath(), new byte[200]);
        player.setCacheDomain(2);
        player.setCacheDir(dir.getPath());
        assertEquals(dir.getPath(), player.getCacheDir());
        // 300 + 200 bytes: the file in the subfolder counts too.
        assertEquals(500, player.getCacheUsage());
    }

    @Test
    public void cacheDomainsPickTheFolder() throws IOException {
        Files.write(new File(context.getCacheDir(), "c").toPath(), new byte[70]);
        // With no domain set, the folder is _oven_cache_ inside the app's cache folder.
        assertEquals(context.getCacheDir() + "/_oven_cache_", player.getCacheDir());
        // 70 is the size of the file written straight into the app's cache folder.
        assertEquals(70, player.getCacheUsage());
        player.setCacheDomain(1);
        assertEquals(context.getExternalCacheDir() + "/_oven_cache_", player.getCacheDir());
        assertEquals(0, player.getCacheUsage());
        player.setCacheDomain(3);
        // Domain 3 has no folder, and its usage is 0.
        assertNull(player.getCacheDir());
        assertEquals(0, player.getCacheUsage());
    }

    @Test
    public void logsWhileLoggingIsOnWithTheCodecChoice() {
        player.setLogEnable(true);
        player.setUseHardwareCodecAudio(true);
        player.setNativeLogEnable(true);
        prepared();
        // With logging and hardware audio decoding on, the open is logged with the decoder choice
        // at the end of the message.
        assertTrue(events.stream().anyMatch(e -> e.startsWith("log opened ") && e.endsWith("audio decoder hardware")));
        player.setSystemLogDisable(true);
        player.start();
        player.stop();
        idle();
        // After setSystemLogDisable(true), start and stop log nothing that begins with "st".
        assertFalse(events.stream().anyMatch(e -> e.startsWith("log st")));
    }

    @Test
    public void timedMetadataReachesTheListener() {
        List<OvenTimedMetadata> received = new ArrayList<>();
        player.setOnTimedMetadataUpdateListener((p, metadata) -> received.add(metadata));
        player.sendTimedMetadata("local", "1");
        // Engine metadata arrives as byte arrays and reaches the listener as strings. It comes
        // after the entry sent locally, once the looper runs.
        player.cbTimedMeta("id3", "2".getBytes(), "engine".getBytes());
        idle();
        assertEquals("local", received.get(0).getKey());
        assertEquals("1", received.get(0).getValue());
        assertEquals("id3", received.get(1).getKey());
        assertEquals("2", received.get(1).getValue());
        assertEquals("engine", received.get(1).getDescription());
    }

    @Test
    public void reportsErrorsAndBuffering() throws IOException {
        player.setDataSource(new File(tmp.getRoot(), "missing.wav").getPath());
        player.prepare();
        player.setDataSource(Files.write(tmp.newFile("text.wav").toPath(), "not audio".getBytes()).toString());
        player.prepare();
        prepared();
        // A missing file gives error 1 and a file that is not audio gives error 2; neither keeps
        // the later good source from preparing.
        assertEquals(List.of("init", "error 1", "error 2", "buffering 100", "prepared false"), events);
    }

    @Test
    public void callbacksForAnotherPlayerAreDropped() throws InterruptedException {
        // Callbacks carry the uuid of the player they are meant for; a different uuid is dropped,
        // so its event never shows.
        player.cbEvent("another", 105, 0, 0, null);
        idle();
        assertFalse(events.contains("seek"));
    }

    @Test
    public void drmIsRefused() {
        // All DRM calls are refused: -1 from the calls that act, 0 from DRMIsCARM, and
        // DRMCloseCARM just returns.
        assertEquals(-1, player.DRMSetCARM("profile", "provider", "id", "sub", "assets", "cid", "license"));
        assertEquals(-1, player.DRMOpenCARM("src", "key", 0));
        assertEquals(-1, player.DRMAgentCommand(1, true));
        assertEquals(0, player.DRMIsCARM("src"));
        player.DRMCloseCARM();
    }

    /** An app's ad plug-in that notes each call, and prepares the player's content itself. */
    private class AdPlugin extends OvenVASTPluginsAbstract {
        boolean displayed;
        OvenMediaPlayer host;
        @Override public void Init(Context c, OvenMediaPlayer p) { host = p; events.add("ad init"); }
        /**
         * Calls prepareInternal itself, so the content is prepared from inside the plug-in's
         * Prepare.
         */
        @Override public boolean Prepare() { events.add("ad prepare"); return host.prepareInternal(); }
        @Override public boolean IsAdDisplayed() { return displayed; }
        @Override public void onPlay() { events.add("ad play"); }
        @Override public void onPause() { events.add("ad pause"); }
        @Override public void onResume() { events.add("ad resume"); }
        @Override public void onComplete() { events.add("ad complete"); }
        @Override public void Reset() { events.add("ad reset"); }
        @Override public void Release() { events.add("ad release"); }
        @Override public void setAdTagSourceUri(String uri) { events.add("ad tag " + uri); }
    }

    @Test
    public void adPluginFollowsThePlayer() throws InterruptedException {
        AdPlugin ad = new AdPlugin();
        assertFalse(player.setVASTPlugins(null));
        assertTrue(player.setVASTPlugins(ad));
        player.setVASTAdTagUrl("http://ads/tag");
        prepared();
        player.start();
        player.onPause();
        player.onResume();
        player.cbEvent(player.getClassUuid(), 200, 0, 0, null);
        idle();
        player.stop();
        player.release();
        // The tag URL is noted first. Init and Prepare run inside prepare, before the looper
        // delivers init, buffering and prepared. start, onPause and onResume reach the plug-in.
        // Completion goes to the plug-in before the app's listener. stop and release give reset
        // and release.
        assertEquals(List.of("ad tag http://ads/tag", "ad init", "ad prepare", "init", "buffering 100", "prepared false",
                "ad play", "ad pause", "ad resume", "ad complete", "completion", "ad reset", "ad release"), events);
    }

    @Test
    public void completionWhileAnAdIsShownGoesToTheAdAlone() throws InterruptedException {
        AdPlugin ad = new AdPlugin();
        ad.displayed = true;
        player.setVASTPlugins(ad);
        player.cbEvent(player.getClassUuid(), 200, 0, 0, null);
        idle();
        // While an ad is shown, completion reaches the plug-in but not the app's completion
        // listener.
        assertEquals(List.of("init", "ad complete"), events);
    }

    @Test
    public void hostLifecycleHoldsAndReleasesThePlayer() throws InterruptedException {
        prepared();
        player.start();
        player.onPause();
        assertFalse(player.isPlaying());
        player.onResume();
        assertTrue(player.isPlaying());
        player.onDestroy();
        assertEquals(-1, player.getAudioSessionId());
        assertEquals(-1, player.getStatus());
    }
}
