/*
 * Loads the native library named ovenmediaplayer and turns an UnsatisfiedLinkError into a checked
 * Exception, with the error as its cause.
 */
package com.pelbedex.android.ovenmediaplayer;

import android.content.Context;

/**
 * Loads the native engine. A failure comes out as an Exception for the player's constructor.
 */
public class OvenLibLoadLibrary {
	public OvenLibLoadLibrary(Context context) {
	}

	public void loadLib() throws Exception {
		try {
			System.loadLibrary("ovenmediaplayer");
		} catch (UnsatisfiedLinkError e) {
			throw new Exception(e);
		}
	}
}
