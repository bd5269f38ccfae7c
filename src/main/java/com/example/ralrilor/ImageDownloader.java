package com.example.ralrilor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.eldenor.ralrilor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a cloud picture by its key from the cloud's picture server (base URL in the
 * cloud_picture_url setting), keeps it in a local folder, and hands the bitmap back on the UI
 * thread while the ImageView still shows that key (its tag).
 */
public class ImageDownloader {

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The file is the last part of the key, in folder; a file already there is not fetched again.
	 */
	public void imageDownload(final String key, final String folder,
			final ImageView imageView, final OnImageDownload callback) {
		final String baseUrl = imageView.getContext().getString(R.string.cloud_picture_url);
		new Thread() {
			public void run() {
				File dir = new File(folder);
				if (!dir.exists()) dir.mkdirs();
				final File file = new File(dir, key.substring(key.lastIndexOf('/') + 1));
				if (!file.exists() && !fetch(baseUrl + key, file)) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap == null) return;
				handler.post(new Runnable() {
					public void run() {
						// A recycled row may show another key by now.
						if (key.equals(imageView.getTag()) && callback != null) {
							callback.onDownloadSucc(bitmap, file.getPath(), imageView);
						}
					}
				});
			}
		}.start();
	}

	private boolean fetch(String url, File file) {
		HttpURLConnection conn = null;
		// Two rows may fetch one key at once: each writes its own file, the last rename wins.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
