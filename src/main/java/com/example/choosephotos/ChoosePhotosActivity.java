package com.example.choosephotos;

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
 * The day folders of the snapshots of the device at "position" in Config.deviceList, each with its
 * count. A day opens ImageGridActivity.
 */
public class ChoosePhotosActivity extends Activity {
	private String path;
	private ListView mList;
	private List<ImageBucket> buckets;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_days);
		int position = getIntent().getIntExtra("position", 0);
		path = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "pic/";
		((TextView) findViewById(R.id.title)).setText(R.string.media_photos);
		mList = (ListView) findViewById(R.id.list);
		mList.setEmptyView(findViewById(R.id.empty));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(ChoosePhotosActivity.this, ImageGridActivity.class);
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
		buckets = new ImageHelper().getImageBuckets(path);
		if (buckets == null) {
			buckets = new ArrayList<ImageBucket>();
		}
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < buckets.size(); i++) {
			days.add(getString(R.string.media_day, buckets.get(i).bucketName, buckets.get(i).imageList.size()));
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
	}
}
