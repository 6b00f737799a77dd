/*
 * Called when a player's initialisation is done; the tests get it by running the main looper.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibInitComplete {
	void onInitComplete(OvenMediaPlayer player);
}
