/*
 * Called when a seek has finished, with the player that performed it.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibSeekComplete {
	void onSeekComplete(OvenMediaPlayer player);
}
