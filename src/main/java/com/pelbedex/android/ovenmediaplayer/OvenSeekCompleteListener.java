/*
 * Public name for the seek-complete callback; adds nothing to OvenLibSeekComplete.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenSeekCompleteListener extends OvenLibSeekComplete {
}
