/*
 * Shows every picture stored under one cloud key prefix, stacked in a vertical layout below the
 * event time. A background thread asks JNI.listFile for the listing, collects the "key" of each
 * entry in its JSON "items" array and posts the list to the handler. The handler adds one
 * placeholder ImageView per key and has ImageDownloader fetch it into PATH_APP/devid, swapping in
 * the bitmap when it arrives.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pictures of one cloud event: every key under the prefix (extras devid, prefix, time),
 * shown with the event's time.
 */
public class CloudPicActivity extends Activity {

	private static final int MSG_LIST = 1;

	private String devid;
	private LinearLayout layout;
	private ImageDownloader mDownloader = new ImageDownloader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cloud_pic);
		devid = getIntent().getStringExtra("devid");
		final String prefix = getIntent().getStringExtra("prefix");
		((TextView) findViewById(R.id.cloud_pic_txv_time)).setText(getString(R.string.time)
				+ getIntent().getStringExtra("time"));
		layout = (LinearLayout) findViewById(R.id.cloud_pic_layout);
		new Thread() {
			public void run() {
				// If the listing is null or fails to parse, the keys read so far are still posted,
				// so the screen may show no pictures or only some.
				ArrayList<String> keys = new ArrayList<String>();
				String str = JNI.listFile(prefix);
				if (str != null) {
					try {
						JSONArray items = new JSONObject(str).getJSONArray("items");
						for (int i = 0; i < items.length(); i++) {
							keys.add(items.getJSONObject(i).getString("key"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(handler.obtainMessage(MSG_LIST, keys));
			}
		}.start();
	}

	/**
	 * Built during construction on the UI thread, so messages from the listing thread run on the
	 * UI thread, where views can be added.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A listing that arrives after the screen has begun closing adds nothing.
			if (msg.what != MSG_LIST || isFinishing()) return;
			String path = LoginActivity.PATH_APP + "/" + devid;
			for (String key : (ArrayList<String>) msg.obj) {
				ImageView img = new ImageView(CloudPicActivity.this);
				img.setAdjustViewBounds(true);
				img.setImageResource(R.drawable.img);
				// The tag is the key that the downloader compares before it sets the bitmap.
				img.setTag(key);
				layout.addView(img, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mDownloader.imageDownload(key, path, img, new OnImageDownload() {
					public void onDownloadSucc(Bitmap bitmap, String picPath, ImageView iv) {
						iv.setImageBitmap(bitmap);
					}
				});
			}
		}
	};

	public void goBack(View view) {
		finish();
	}
}
