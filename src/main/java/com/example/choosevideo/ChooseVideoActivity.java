package com.example.choosevideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ralrilor.LoginActivity;
import com.ralrilor.application.Config;
import com.eldenor.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The day folders of the recordings of the device at "position" in Config.deviceList, each with its
 * count. A day opens VideoGridActivity.
 */
public class ChooseVideoActivity extends Activity {
	private String path;
	private ListView mList;
	private List<VideoBucket> buckets;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_days);
		int position = getIntent().getIntExtra("position", 0);
		path = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "video/";
		((TextView) findViewById(R.id.title)).setText(R.string.media_videos);
		mList = (ListView) findViewById(R.id.list);
		mList.setEmptyView(findViewById(R.id.empty));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(ChooseVideoActivity.this, VideoGridActivity.class);
				intent.putExtra("path", path + buckets.get(pos).bucketName);
				intent.putExtra("name", buckets.get(pos).bucketName);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new helper each time, since its list keeps what earlier calls found. Counts change
		// when the grid deletes files.
		buckets = new VideoHelper().getVideoBuckets(path);
		if (buckets == null) {
			buckets = new ArrayList<VideoBucket>();
		}
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < buckets.size(); i++) {
			days.add(getString(R.string.media_day, buckets.get(i).bucketName, buckets.get(i).videoList.size()));
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
	}
}
