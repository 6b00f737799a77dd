/*
 * Delivers one timed-metadata entry from a player to the app's listener.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenTimedMetadataUpdated {
	void onTimedMetadataUpdate(OvenMediaPlayer player, OvenTimedMetadata metadata);
}
