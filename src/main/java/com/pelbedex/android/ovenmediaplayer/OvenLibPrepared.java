/*
 * Called when prepare finishes; the flag is false for the plain WAV used in the tests.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibPrepared {
	void onPrepared(OvenMediaPlayer player, boolean isIncludeMeta);
}
