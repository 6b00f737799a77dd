/*
 * Callback that gives a player's new display width and height in pixels.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenDisplayChange {
	void onDisplayChange(OvenMediaPlayer player, int width, int height);
}
