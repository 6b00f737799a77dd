/*
 * Tells whether a Uri's scheme is exactly "content"; a null scheme gives false.
 */
package com.pelbedex.android.ovenmediaplayer;

import android.net.Uri;

public class OvenContentUriUtils {
	public static boolean isContentUri(Uri uri) {
		return "content".equals(uri.getScheme());
	}
}
