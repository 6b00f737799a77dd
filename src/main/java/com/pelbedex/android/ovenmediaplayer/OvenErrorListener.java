/*
 * Public name for the error callback; adds nothing to OvenLibError.
 */
package com.pelbedex.android.ovenmediaplayer;

public interface OvenErrorListener extends OvenLibError {
}
