/*
 * Wraps one shared media player for a Flutter event channel. getInstance builds it lazily, and the
 * constructor sets it up with a PCM tap and a seek listener. Playback calls such as source, play,
 * pause, seek and volume are forwarded to it, and each one logs and does nothing when the player
 * is absent. Status reaches Flutter by polling: setEvent schedules a repeating 200 ms runnable per
 * listener that pushes status changes to the current sink, and cancelEvent ends it. Recording goes
 * through the AudioRecorder singleton: startRecord readies it, its result callback toggles
 * isRecording, and PCM is written only while that flag is set.
 */
package com.dorvivia.artes;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelbedex.android.ovenmediaplayer.OvenAudioPcmCallbackListener;
import com.pelbedex.android.ovenmediaplayer.OvenMediaPlayer;
import com.pelbedex.android.ovenmediaplayer.OvenSeekCompleteListener;
import com.pelbedex.android.ovenmediaplayer.OvenSourcePakcetBuffer;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class OvenPlayer {
    /**
     * Instance handed out by getInstance; release and onDestroy clear it so a later call builds a
     * new one.
     */
    private static OvenPlayer playerService;
    private Context mContext;
    private OvenMediaPlayer mOvenPlayer;
    /**
     * Holds the most recent sink from setEvent; every polling runnable and both seek messages send
     * to it, so a newer setEvent redirects all of them.
     */
    private EventChannel.EventSink mEvents;

    AudioRecorder audioRecorder = AudioRecorder.getInstance();
    /**
     * Set by the recorder's init result (code 1) and cleared by its close result (code 2); the PCM
     * callback writes audio only while it is true.
     */
    private boolean isRecording = false;

    /**
     * Maps each listener to its polling runnable; the key being present is what keeps that
     * runnable rescheduling itself.
     */
    private final Map<Object, Runnable> listeners = new HashMap<>();

    /**
     * Not synchronized; the first context passed is kept, and later contexts are ignored until the
     * instance is cleared.
     */
    public static OvenPlayer getInstance(Context context) {
        if (playerService == null)
            playerService = new OvenPlayer(context);
        return playerService;
    }

    OvenPlayer(Context context) {
        this.mContext = context;
        initOvenPlayer();
    }

    private void initOvenPlayer() {
        Log.e("OvenPlayer", "init call");
        mOvenPlayer = new OvenMediaPlayer(mContext);

        mOvenPlayer.setNativeLogEnable(false);
        mOvenPlayer.setLogEnable(true);
        mOvenPlayer.setUseHardwareCodecVideo(false);
        mOvenPlayer.setUseHardwareCodecAudio(true);
        mOvenPlayer.setUserAgent("FlutterRainbow");
        mOvenPlayer.setSourcePacketBuffer(new OvenSourcePakcetBuffer(0, 1000, -1));
        // Runs for each decoded audio chunk; the chunk is dropped unless the recorder exists, is
        // not closed and isRecording is set.
        mOvenPlayer.setAudioPcmCallbackListener(new OvenAudioPcmCallbackListener() {
            @Override
            public void onPcm(OvenMediaPlayer player, byte[] pcm, int size, int sr, int ch, int fmt) {
                AudioRecorder recorder = AudioRecorder.getInstance();
                if(recorder!=null &&
                        !recorder.isClose()) {
                    if(isRecording) {
                        Log.e("OvenPlayer", String.format("pcm.pcm(%d), size(%d), ch(%d), sr(%d), fmt(%d)", pcm.length, size, ch, sr, fmt));
                        // Only the first size bytes of the buffer are handed to the recorder, not
                        // the whole array.
                        recorder.write(pcm,size);
                    }
                }
            }
        });

        mOvenPlayer.setOnSeekCompleteListener(new OvenSeekCompleteListener() {
            @Override
            public void onSeekComplete(OvenMediaPlayer player) {
                Log.e("OvenPlayer", "SeekTo Complete");
                if(mEvents != null)
                    mEvents.success("SeekTo Complete");
            }
        });
    }

    public void setEvent(Object listener, EventChannel.EventSink event) {
        mEvents = event;
        // The Handler binds to the calling thread's Looper, so polling and status events run on
        // that thread.
        final Handler handler = new Handler();
        listeners.put(listener, new Runnable() {
            // Starts at 0, so a player already in status 0 produces no event until its status
            // changes.
            int lastStatus = 0;
            @Override
            public void run() {
                // Once cancelEvent removes the key, this run returns without reposting, which ends
                // the loop.
                if (!listeners.containsKey(listener)) {
                    return;
                }
                if (mOvenPlayer != null) {
                    // Sends only changes, as decimal strings; going from 0 to 3 sends "3" once,
                    // then nothing until the status changes again.
                    if (lastStatus != mOvenPlayer.getStatus()){
                        mEvents.success(String.valueOf(mOvenPlayer.getStatus()));
                        lastStatus = mOvenPlayer.getStatus();
                    }
                }

                handler.postDelayed(this, 200);
            }
        });

        handler.postDelayed(listeners.get(listener), 200);
    }

    public void cancelEvent(Object listener) {
        Log.d("OvenPlayer","EventChannel Cancel");
        listeners.remove(listener);
    }

    public void setDataSource(String url) {
        // Calling reset before setDataSource lets the same player switch streams; prepare runs
        // right away, and play must still be called.
        if (mOvenPlayer != null) {
            mOvenPlayer.reset();
            mOvenPlayer.setDataSource(url);
            mOvenPlayer.prepare();
        } else {
            Log.e("OvenPlayer", "Player null");
        }
    }

    public void play() {
        Log.d("OvenPlayer", "Play call");
        if (mOvenPlayer != null) {
            mOvenPlayer.start();
        } else {
            Log.e("OvenPlayer", "Player null");
        }
    }

    public void seekTo(String sec){
        Log.d("OvenPlayer",sec);
        if (mOvenPlayer != null) {
            if (mEvents != null)
                mEvents.success("SeekTo Start");
            // The seconds string becomes negative milliseconds, so "5" gives -5000. A non-numeric
            // string throws NumberFormatException after "SeekTo Start" has already been sent.
            mOvenPlayer.seekTo(Integer.parseInt(sec)*-1000);
        } else {
            Log.e("OvenPlayer", "Player null from seekTo()");
        }
    }

    public void toLive() {
        if (mOvenPlayer != null) {
            if (mOvenPlayer.isPlaying()) {
                // Seeks to offset 0, the counterpart of seekTo's negative offsets; this is skipped
                // while the player is not playing.
                mOvenPlayer.seekTo(0);
            }
        } else {
            Log.e("OvenPlayer", "Player null from toLive()");
        }
    }

    public void stop() {
        Log.d("OvenPlayer", "stop call");
        if (mOvenPlayer != null) {
            mOvenPlayer.stop();
        } else {
            Log.e("OvenPlayer", "Player null from stop()");
        }
    }
    public void pause() {
        Log.d("OvenPlayer", "pause call");
        if (mOvenPlayer != null) {
            if (mOvenPlayer.isPlaying()) {
                mOvenPlayer.pause();
            }
        } else {
            Log.e("OvenPlayer", "Player null from pause()");
        }
    }

    public void setVolume(float vol){
        Log.d("OvenPlayer", "setVolume call");
        if (mOvenPlayer != null) {
            mOvenPlayer.setVolume(vol);
        } else {
            Log.e("OvenPlayer", "Player null from setVolume()");
        }
    }

    public float getVolume(){
        Log.d("OvenPlayer", "getVolume call");
        if (mOvenPlayer != null) {
            return mOvenPlayer.getVolume();
        } else {
            Log.e("OvenPlayer", "Player null from getVolume()");
        }
        // This fallback cannot be told apart from a real volume of 0.
        return 0;
    }

    public void release(){
        Log.d("OvenPlayer", "release call");
        if (mOvenPlayer != null) {
            mOvenPlayer.release();
        } else {
            Log.e("OvenPlayer", "Player already null");
        }
        // Clearing the static reference makes the next getInstance construct and configure a new
        // player.
        if (playerService != null)
            playerService = null;
    }

    public int getPosition() {
        if (mOvenPlayer != null) {
            return mOvenPlayer.getCurrentPosition();
        } else {
            Log.e("OvenPlayer", "ovenMediaPlayer null");
        }
        return 0;
    }

    public void startRecord(String path) {
        if (audioRecorder != null) {
            // This Handler also binds to the calling thread, so isRecording changes run there;
            // result codes other than 1 and 2 are ignored.
            audioRecorder.ready(mContext, path, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case 1: // recorder initialised
                            isRecording = true;
                            Log.e("OvenPlayer ", "check RESULT_INIT");
                            break;
                        case 2: // recorder closed
                            isRecording = false;
                            Log.e("OvenPlayer ", "check RESULT_CLOSE");
                            break;
                    }
                }
            });
        }
        else {
            Log.e("OvenPlayer", "audio Recorder null");
        }
    }

    public void stopRecord() {
        // Because the PCM callback checks isClose, writes stop as soon as the recorder reports
        // closed, whatever isRecording holds.
        if (audioRecorder != null)
            audioRecorder.close();
    }

    public void onDestroy() {
        Log.e("OvenPlayer", "check onDestroy()");

        // Stops before releasing and then nulls the field, so later calls on this object log and
        // return their defaults.
        if (mOvenPlayer != null) {
            mOvenPlayer.stop();
            mOvenPlayer.release();
            mOvenPlayer = null;
        }
        if (playerService != null)
            playerService = null;

        Log.e("OvenPlayer", "check onDestroy() done.");
    }

    /**
     * Returns false when no player exists, the same as a stopped player.
     */
    public boolean isPlaying(){
        if (mOvenPlayer != null) {
            return mOvenPlayer.isPlaying();
        } else {
            Log.e("OvenPlayer", "Player null from isPlaying()");
        }
        return false;
    }
}
