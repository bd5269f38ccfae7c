/*
 * Callback that hands over a downloaded bitmap together with its path and target ImageView.
 */
package com.example.ralrilor;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	public void onDownloadSucc(Bitmap bitmap, String picPath, ImageView iv);
}
