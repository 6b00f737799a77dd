/*
 * Passes one log message, with its level, from a player to the app.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibLog {
	void onLog(OvenMediaPlayer player, int level, String message);
}
