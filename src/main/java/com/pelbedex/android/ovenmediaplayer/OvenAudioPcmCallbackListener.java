/*
 * Public name for the PCM callback; adds nothing to OvenLibAudioPcmCallback.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenAudioPcmCallbackListener extends OvenLibAudioPcmCallback {
}
