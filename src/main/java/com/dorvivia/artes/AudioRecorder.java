/*
 * Keeps one process-wide recorder that appends raw PCM to a file. ready opens the file and reports
 * code 1, write appends chunks while a file is open, and close shuts the file and reports code 2.
 * Every method synchronizes on the instance, so writes from a playback thread cannot interleave
 * with opening or closing.
 */
package com.dorvivia.artes;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the PCM that the player hands on, raw, as it comes, to a file. The receiver gets result
 * code 1 when the file is open and 2 when it is closed.
 */
public class AudioRecorder {
    private static AudioRecorder recorder;
    private FileOutputStream mOutput;
    private ResultReceiver mReceiver;

    public static synchronized AudioRecorder getInstance() {
        if (recorder == null)
            recorder = new AudioRecorder();
        return recorder;
    }

    public synchronized void ready(Context context, String path, ResultReceiver receiver) {
        try {
            mOutput = new FileOutputStream(path);
            mReceiver = receiver;
            receiver.send(1, null);
        } catch (IOException e) {
            Log.e("AudioRecorder", "open failed: " + e);
        }
    }

    public synchronized void write(byte[] pcm, int size) {
        // Writes that come before ready, or after close, are silently dropped.
        if (mOutput == null)
            return;
        try {
            mOutput.write(pcm, 0, size);
        } catch (IOException e) {
            Log.e("AudioRecorder", "write failed: " + e);
        }
    }

    public synchronized void close() {
        if (mOutput == null)
            return;
        try {
            mOutput.close();
        } catch (IOException e) {
            Log.e("AudioRecorder", "close failed: " + e);
        }
        // Cleared even when close fails, so later writes are dropped and isClose reports true.
        mOutput = null;
        mReceiver.send(2, null);
    }

    public synchronized boolean isClose() {
        return mOutput == null;
    }
}
