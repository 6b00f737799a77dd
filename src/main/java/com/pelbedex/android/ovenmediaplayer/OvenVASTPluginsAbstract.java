/*
 * Hooks an ad plug-in into the player's life. In the tests, Prepare prepares the content itself
 * through prepareInternal, and while IsAdDisplayed is true, completion goes to the plug-in and not
 * to the app's listener.
 */
package com.pelbedex.android.ovenmediaplayer;

import android.content.Context;

/**
 * The VAST ad plug-in that an app hands in through OvenMediaPlayer.setVASTPlugins.
 */
public abstract class OvenVASTPluginsAbstract {
	public abstract void Init(Context context, OvenMediaPlayer player);
	public abstract boolean Prepare();
	public abstract boolean IsAdDisplayed();
	public abstract void onPlay();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onComplete();
	public abstract void Reset();
	public abstract void Release();
	public abstract void setAdTagSourceUri(String uri);
}
