/*
 * Has no state: the constructor ignores its Context, and there are no other members.
 */
package com.caldetro.krungsiam.util;

import android.content.Context;

/** MenuFragment's list only constructs it; the thumbnails are loaded with Glide. */
public class ImageLoader {

	public ImageLoader(Context context) {
	}
}
