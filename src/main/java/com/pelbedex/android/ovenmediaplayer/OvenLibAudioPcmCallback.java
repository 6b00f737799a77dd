/*
 * Receives the player's PCM; only the first size bytes of data are valid.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibAudioPcmCallback {
	void onPcm(OvenMediaPlayer player, byte[] data, int size, int sampleRate, int channels, int codec);
}
