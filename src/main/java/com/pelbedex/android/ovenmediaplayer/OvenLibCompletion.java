/*
 * Called once the player has played its media through to the end.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibCompletion {
	void onCompletion(OvenMediaPlayer player);
}
