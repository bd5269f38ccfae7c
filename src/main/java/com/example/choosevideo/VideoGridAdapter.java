/*
 * Binds a list of VideoItem records to grid cells, each showing a Glide-loaded preview of the
 * file, a time label cut from the file name and a pair of check icons. Selection lives in each
 * VideoItem's selected flag: the tap, long-press and check-icon handlers change it, and getView
 * reads it back to draw the icons and dim the preview. The isShow flag picks the mode; when off,
 * every redraw clears all selections, and when on, the check icons show. Holders are cached per
 * position so selectedOne and disSelectedOne can swap icons directly, and both report the count
 * and all-selected state to the owning activity.
 */
package com.example.choosevideo;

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

public class VideoGridAdapter extends BaseAdapter {
	Map<String, String> map = new HashMap<String, String>();
	private boolean isShow = false;
	/**
	 * Maps the position as a string to the holder last bound for it; a recycled view overwrites
	 * the earlier entry, so the holder found here belongs to whichever cell most recently drew
	 * that position.
	 */
	Map holders = new HashMap();
	VideoGridActivity act;
	List<VideoItem> dataList;
	CheckListener checkListener;

	public VideoGridAdapter(VideoGridActivity act, List<VideoItem> list) {
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (dataList != null) {
			size = dataList.size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Expects a name of at least six characters and reads its first six as two-digit hour, minute
	 * and second fields; for "093015.mp4" it returns "09:30:15". Shorter names make substring
	 * throw.
	 */
	public String FormatTime(String name) {
		String hour = name.substring(0, 2);
		String min = name.substring(2, 4);
		String mmin = name.substring(4, 6);
		return hour + ":" + min + ":" + mmin;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A new listener per bind captures this position, so a recycled cell's check icons act on
		// the item the cell now shows.
		checkListener = new CheckListener(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_video_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.img_normal = (ImageView) convertView
					.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView
					.findViewById(R.id.del_pressed);
			holder.img_name=(TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.iv.setAlpha(1f);// default image opaque
		holder.img_normal.setOnClickListener(checkListener);
		holder.img_selected.setOnClickListener(checkListener);
		VideoItem item = dataList.get(position);
		Glide.with(act)
		.load(Uri.fromFile(new File(item.videoPath)))
		.error(null)
		.into(holder.iv);
		holder.img_name.setText(FormatTime(item.videoName));
		
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside edit mode a tap opens videoPlay with the whole list and this index. In
				// edit mode the same tap toggles selection.
				if (VideoGridActivity.isEditing == false) {
					Intent intent = new Intent(act, videoPlay.class);
					intent.putExtra("List", (Serializable) dataList);
					intent.putExtra("Position", position);
					act.startActivity(intent);
				} else {
					if (dataList.get(position).getIsSelected()) {
						disSelectedOne(position);
					} else {
						selectedOne(position);
					}
				}
			}
		});

		// A long press enters edit mode through the activity, selects this item and puts the
		// selected count in the title; returning true consumes the gesture so the ordinary click
		// does not also fire.
		holder.iv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				act.onEdit(view);
				dataList.get(position).setIsSelected(true);
				act.setTitle(selectedSize() + "");
				return true;
			}
		});

		if (getisShow()) {// show check box
			holder.img_normal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			if (dataList.get(position).getIsSelected()) {// if selected, dim
															// the image
				holder.img_normal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6f);// set iv to 60% opacity
			}
		} else {
			holder.img_normal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1f);// set iv opaque
			// Outside edit mode each drawn cell clears the selected flag of every item, so no
			// selection survives leaving edit mode.
			this.disSelectedAll();
		}
		holders.put(position + "", holder);
		return convertView;
	}

	public boolean getisShow() {
		return isShow;
	}

	public void setIsShow(boolean show) {
		this.isShow = show;
	}

	public void selectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}

	public void disSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}

	/**
	 * Stops at the first unselected item; an empty list counts as all selected.
	 */
	public boolean isSelectedAll() {
		boolean bl = true;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected() == false) {
				bl = false;
				return bl;
			}
		}
		return bl;
	}

	public int selectedSize() {
		int count = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected() == true) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Needs a holder cached for this position by getView, or the lookup returns null. Icons are
	 * swapped at once, then notifyDataSetChanged redraws the grid from the flags; the activity's
	 * select-all state is reset and shown again only when every item is selected.
	 */
	public void selectedOne(int position) {
		Holder holder = (Holder) holders.get(position + "");
		holder.img_normal.setVisibility(View.GONE);
		holder.img_selected.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(true);
		act.setTitle(selectedSize() + "");// show selected count as title
		super.notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

	public void disSelectedOne(int position) {
		Holder holder = (Holder) holders.get(position + "");
		holder.img_selected.setVisibility(View.GONE);
		holder.img_normal.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(false);
		act.setTitle(selectedSize() + "");// show selected count as title
		super.notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

	class CheckListener implements View.OnClickListener {
		public int position;

		public CheckListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			act.cancelSelectedAll();
			// Routes by which icon was tapped: the empty box selects the item and the filled one
			// clears it.
			if (view.getId() == R.id.del_normal) {
				selectedOne(position);
			} else if (view.getId() == R.id.del_pressed) {
				disSelectedOne(position);
			}
			act.cancelSelectedAll();
			if (isSelectedAll()) {
				act.showSelectedAll();
			}
		}
	}

	class Holder {
		TextView img_name;
		private ImageView iv;
		ImageView img_normal;
		ImageView img_selected;
		Boolean isSelected = false;
	}
}
