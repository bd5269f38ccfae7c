/*
 * Shows the image files of one folder in a grid and lets the user select and delete them. onCreate
 * loads the items once. onEdit, onSelectAll, onDelete and onCancel are view click handlers: they
 * switch the adapter's show flag and the edit bar, keep the title at the selected count while
 * editing, and call notifyDataSetChanged after each change. onDelete ends through onCancel, so
 * deleting always leaves edit mode.
 */
package com.example.choosephotos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

import java.io.File;
import java.util.List;

/**
 * The snapshots of one day folder ("path", titled "name"). In edit mode the title shows how many
 * are selected, and the edit bar selects all or none and deletes the selected files.
 */
public class ImageGridActivity extends Activity {
	/**
	 * Static, so one flag spans every instance; onCreate resets it so a new grid never opens in
	 * edit mode.
	 */
	public static boolean isEditing = false;
	private List<ImageItem> dataList;
	private ImageGridAdapter adapter;
	private TextView mTitle;
	private TextView mSelectAll;
	private View mEditBar;
	private String name;
	private boolean allShown = false;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_grid);
		isEditing = false;
		name = getIntent().getStringExtra("name");
		dataList = new ImageHelper().getImageItems(getIntent().getStringExtra("path"));
		mTitle = (TextView) findViewById(R.id.title);
		mSelectAll = (TextView) findViewById(R.id.select_all);
		mEditBar = findViewById(R.id.edit_bar);
		setTitle(name);
		adapter = new ImageGridAdapter(this, dataList);
		((GridView) findViewById(R.id.grid)).setAdapter(adapter);
	}

	/**
	 * An overload beside Activity.setTitle(CharSequence): a String argument lands here and sets
	 * the layout's title view, not the window title.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void onEdit(View view) {
		isEditing = true;
		adapter.setIsShow(true);
		mEditBar.setVisibility(View.VISIBLE);
		// onCancel resets only the select-all label in this class, so the count shown comes from
		// the adapter rather than starting at zero.
		setTitle(adapter.selectedSize() + "");
		adapter.notifyDataSetChanged();
	}

	public void showSelectedAll() {
		allShown = true;
		mSelectAll.setText(R.string.media_select_none);
	}

	public void cancelSelectedAll() {
		allShown = false;
		mSelectAll.setText(R.string.media_select_all);
	}

	public void onSelectAll(View view) {
		if (allShown) {
			adapter.disSelectedAll();
			cancelSelectedAll();
		} else {
			adapter.selectedAll();
			showSelectedAll();
		}
		setTitle(adapter.selectedSize() + "");
		adapter.notifyDataSetChanged();
	}

	public void onDelete(View view) {
		// Walks from the end so removing index i leaves the lower, unvisited indexes in place:
		// with a, b, c and b, c selected, i=2 drops c, then i=1 drops b.
		for (int i = dataList.size() - 1; i >= 0; i--) {
			if (dataList.get(i).getIsSelected()) {
				new File(dataList.get(i).imagePath).delete();
				dataList.remove(i);
			}
		}
		onCancel(view);
	}

	public void onCancel(View view) {
		isEditing = false;
		adapter.setIsShow(false);
		mEditBar.setVisibility(View.GONE);
		cancelSelectedAll();
		setTitle(name);
		adapter.notifyDataSetChanged();
	}
}
