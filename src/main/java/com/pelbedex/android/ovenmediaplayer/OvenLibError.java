/*
 * Reports a player failure as an error number, a code and a message.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenLibError {
	void onError(OvenMediaPlayer player, int error, int code, String message);
}
