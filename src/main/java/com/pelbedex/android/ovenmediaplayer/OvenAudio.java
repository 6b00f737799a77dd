/*
 * Gets a new audio session id from the system AudioManager each time run is called, using the
 * player's context; until the first run, getAudioSessionId returns -1.
 */
package com.pelbedex.android.ovenmediaplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Takes an audio session id for the player's sound from the system AudioManager.
 */
public class OvenAudio {
	private final OvenMediaPlayer mPlayer;
	private int mAudioSessionId = -1;

	public OvenAudio(OvenMediaPlayer player) {
		mPlayer = player;
	}

	public void run() {
		AudioManager audioManager = (AudioManager) mPlayer.mContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioSessionId = audioManager.generateAudioSessionId();
	}

	public int getAudioSessionId() {
		return mAudioSessionId;
	}
}
