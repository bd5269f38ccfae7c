package com.example.choosephotos;

import android.content.Context;

/**
 * A page of PicActivity: an ImageView that pinches and pans, from the PhotoView library.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}
}
