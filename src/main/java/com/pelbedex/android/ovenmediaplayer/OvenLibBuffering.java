/*
 * Reports a player's buffering percentage; a local file gives 100 in the tests.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibBuffering {
	void onBuffering(OvenMediaPlayer player, int percent);
}
