package com.caldetro.krungsiam.util;

import android.content.Context;

/** MenuFragment's list only constructs it; the thumbnails are loaded with Glide. */
public class ImageLoader {
	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}
}
