/*
 * Backs a grid of images in an ImageGridActivity and keeps each item's selection flag on the
 * ImageItem objects themselves. getView binds each cell and wires its tap, long-press and
 * check-icon listeners. It also stores the cell's Holder under its position string, so selectedOne
 * and disSelectedOne can flip that cell's icons directly. Outside edit mode a tap opens
 * PicActivity with the whole list. In edit mode a tap toggles selection, and each toggle redraws
 * the grid, sets the activity title to the selected count and updates the activity's select-all
 * control.
 */
package com.example.choosephotos;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldenor.ralrilor.R;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
	final String TAG = getClass().getSimpleName();
	Map<String, String> map = new HashMap<String, String>();
	List<ImageItem> dataList;
	private boolean isShow = false;
	/**
	 * Holders keyed by position as a string, for example "3". getView fills it and selectedOne and
	 * disSelectedOne read it, so getView must already have run for that position.
	 */
	Map holders = new HashMap();
	ImageGridActivity act;
	CheckListener checkListener;

	public ImageGridAdapter(ImageGridActivity act, List<ImageItem> list) {
		this.act = act;
		dataList = list;
	}

	public int getCount() {
		int count = 0;
		if (dataList != null) {
			count = dataList.size();
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new listener is made on each call to carry this position; the field only keeps the
		// latest one.
		checkListener = new CheckListener(position);
		Holder holder = null;

		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.img_normal = (ImageView) convertView
					.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView
					.findViewById(R.id.del_pressed);
			holder.img_name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Alpha is reset first because a recycled view may still be dimmed from a selected item.
		holder.iv.setAlpha(1.0f);
		holder.img_normal.setOnClickListener(checkListener);
		holder.img_selected.setOnClickListener(checkListener);
		final ImageItem item = dataList.get(position);
		Uri imageUri = Uri.fromFile(new File(item.imagePath));
		Glide.with(act).load(imageUri).error(R.drawable.ic_launcher)
				.into(holder.iv);
		// imageId is the file's name, shown through FormatTime.
		holder.img_name.setText(FormatTime(item.imageId));
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ImageGridActivity.isEditing) {
					Intent i = new Intent(act, PicActivity.class);
					// The whole list is sent so PicActivity can page through every image, starting
					// at this position.
					i.putExtra("List", (Serializable) dataList);
					i.putExtra("Position", position);
					act.startActivity(i);
				} else {
					if (dataList.get(position).getIsSelected()) {
						disSelectedOne(position);
					} else {
						selectedOne(position);
					}
				}
			}
		});
		holder.iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// Long-press enters edit mode through the activity, pre-selects the pressed item
				// and shows the selected count as the title.
				act.onEdit(view);
				dataList.get(position).setIsSelected(true);
				act.setTitle(selectedSize() + "");
				return true;
			}
		});
		// In edit mode the unchecked icon shows by default and is swapped for the checked one,
		// with the image dimmed to 0.6, when the item is selected. Out of edit mode both icons are
		// hidden and disSelectedAll clears every flag each time a cell is bound.
		if (getisShow()) {
			holder.img_normal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			if (dataList.get(position).getIsSelected()) {
				holder.img_normal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6f);
			}
		} else {
			holder.img_normal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1.0f);
			disSelectedAll();
		}
		holders.put(position + "", holder);
		
		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView img_name;
		ImageView img_normal;
		ImageView img_selected;
		Boolean isSelected = false;
	}

	class CheckListener implements View.OnClickListener {
		public int position;

		public CheckListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.del_normal) {
				selectedOne(position);
			} else if (view.getId() == R.id.del_pressed) {
				disSelectedOne(position);
			}
		}
	}

	/**
	 * Turns the first six characters of a name into hh:mm:ss, so "143012.jpg" gives "14:30:12". A
	 * name shorter than six characters makes substring throw.
	 */
	public String FormatTime(String name) {
		String hour = name.substring(0, 2);
		String min = name.substring(2, 4);
		String mmin = name.substring(4, 6);
		return hour + ":" + min + ":" + mmin;
	}

	public boolean getisShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	// 遍历数据，标记为true;

	public void selectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}

	// 遍历数据，把isSelected标记为false
	public void disSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}

	// 便利数据看看是否全部选中了
	public boolean isSelectedAll() {
		// 如果所有项都是选中的，返回true;
		for (int i = 0; i < dataList.size(); i++) {
			if (!dataList.get(i).getIsSelected()) {
				return false;
			}
		}
		// An empty list counts as all selected.
		return true;
	}

	/**
	 * Counts flagged items with a full scan on each call; the result becomes the activity title.
	 */
	public int selectedSize() {
		int count = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected()) {
				count++;
			}
		}
		return count;
	}

	public void selectedOne(int position) {
		Holder holder = (Holder) holders.get(position+"");
		holder.img_normal.setVisibility(View.GONE);
		holder.img_selected.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(true);
		notifyDataSetChanged();		
		act.setTitle(selectedSize()+"");
		// The select-all control is reset first and shown again only when every item is now
		// selected, for example after picking the last unselected item.
		act.cancelSelectedAll();	
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

	public void disSelectedOne(int position) {
		Holder holder = (Holder) holders.get(position+"");
		holder.img_selected.setVisibility(View.GONE);
		holder.img_normal.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(false);
		notifyDataSetChanged();
		act.setTitle(selectedSize()+"");
		act.cancelSelectedAll();	
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

}
