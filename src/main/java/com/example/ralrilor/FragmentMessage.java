/*
 * Lists the cloud entries of every configured device for one chosen day and shows them as rows.
 * showList walks Config.deviceList on a background thread, asks JNI.listFile for each device's
 * listing and feeds the JSON to parseJson, which keeps only entries whose keys have the expected
 * shape. The rows go back to the main thread through handler as MSG_LIST_SUCCESS, with the
 * requested day in a bundle. The handler drops any reply whose day differs from dateNow, which
 * onCreateView and onDateSet set before each request; otherwise it installs a fresh MessageAdapter
 * or shows the empty hint. Each row loads a thumbnail through ImageDownloader and opens
 * CloudPicActivity when tapped.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class FragmentMessage extends Fragment implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	ListView listView;
	private MessageAdapter adapter;
	private ArrayList<Message> messageList = null;
	private TextView hint;
	private static final int MSG_LIST_SUCCESS = 1;
	private static final int MSG_LIST_FAIL = 2;
	private static final int DISMISS_DIALOG = 3;
	public static final String DATEPICKER_TAG = "datepicker";
	private String dateAndTime_date = null;
	private DatePickerDialog datePickerDialog;
	private TextView txtDate;
	private TextView fragment_message_tv_date;
	/**
	 * Calendar that receives the year, month and day picked in onDateSet; its time of day is
	 * whatever it held from creation.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Day last requested, as "yyyyMMdd"; the handler accepts only the reply that matches it.
	 */
	private String dateNow;
	private int POSITION_PLAYED;
	/**
	 * Created on the first getView call and then reused by every later adapter.
	 */
	private ImageDownloader mDownloader;
	private LoadingDialog loadingDlg;
	private static final String TAG = "FragmentMessage";

	/**
	 * One listed entry: devid is the first segment of key, and time is "yyyy-MM-dd HH:mm:ss" taken
	 * from the key's file name.
	 */
	private class Message {
		public String devid = null;
		public String time = null;
		public String key = null;
		public String hash = null;
		public String mimeType = null;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LIST_SUCCESS:
				Bundle bundle = msg.getData();
				// The listing of a day no longer picked is dropped.
				if (!dateNow.equals(bundle.getString("date")))
					break;
				// The list was built on the listing thread and is handed over whole through
				// msg.obj, so it is read here only after that thread has finished with it.
				messageList = (ArrayList<Message>) msg.obj;
				if (bundle != null && bundle.getString("date") != null) {
					fragment_message_tv_date.setText(formatDate(bundle
							.getString("date")));
				}
				if (messageList == null) {

				} else {
					// An empty listing hides the list view and shows the hint instead.
					if (messageList.size() == 0) {
						hint.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						hint.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// Each successful reply gets a new adapter, so every reply starts with an
						// empty image cache.
						adapter = new MessageAdapter(messageList);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}

				break;
			case MSG_LIST_FAIL:
				loadingDlg.dismiss();
				break;
			// Posted by showLoading's timer thread two seconds after the dialog opens.
			case DISMISS_DIALOG:
				loadingDlg.dismiss();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView()");

		View view = inflater.inflate(R.layout.fragment_message, container,
				false);
		final Calendar calendar = Calendar.getInstance();
		datePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		// After the fragment is recreated, a picker restored by the fragment manager still holds
		// the old listener; rebinding it sends picks to this instance's onDateSet.
		if (savedInstanceState != null) {
			DatePickerDialog dpd = (DatePickerDialog) getFragmentManager()
					.findFragmentByTag(DATEPICKER_TAG);
			if (dpd != null) {
				dpd.setOnDateSetListener(this);
			}
		}
		listView = (ListView) view.findViewById(R.id.fragment_message_listview);
		txtDate = (TextView) view.findViewById(R.id.fragment_message_date);
		fragment_message_tv_date = (TextView) view
				.findViewById(R.id.fragment_message_tv_date);
		hint = (TextView) view.findViewById(R.id.fragment_message_hint);
		txtDate.setClickable(true);
		txtDate.setFocusable(true);
		setListener();
		// The "yyyyMMdd" form is the one used both in the listing prefix and in the handler's day
		// check.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		dateNow = sdf.format(new Date());
		fragment_message_tv_date.setText(formatDate(dateNow));
		showList(dateNow);
		return view;
	}

	/**
	 * Inserts dashes by position: characters 0–3, 4–5, and 6 to the end. An input shorter than 8
	 * characters comes back unchanged, and a 10-character input keeps 4 characters as the day.
	 */
	public String formatDate(String date) {
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, date.length());
			date = year + "-" + month + "-" + day;
		}
		return date;
	}

	void showList(final String date) {
		System.out.println(date);
		// Listing runs off the main thread. Each call fills a list of its own, which travels with
		// the date to the handler, so the header shows the day actually listed.
		new Thread() {
			public void run() {
				ArrayList<Message> messageList = new ArrayList<Message>();
				// Each device gives the prefix "<ID>/<date>/cloud/"; for ID "D1" that is "D1/" +
				// date + "/cloud/". A device whose listing comes back null adds nothing.
				for (int i = 0; i < Config.deviceList.size(); i++) {
					String prefix = Config.deviceList.get(i).getID() + "/"
							+ date + "/cloud/";
					String str = JNI.listFile(prefix);
					if (str != null) {
						parseJson(str, messageList);
					}
				}

				// The reply is sent even when no entries were found, so the handler can show the
				// empty hint.
				android.os.Message msg = handler
						.obtainMessage(MSG_LIST_SUCCESS, messageList);
				Bundle b = new Bundle();
				b.putString("date", date);
				msg.setData(b);
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Appends matching entries from the "items" array to messageList, walking the array from its
	 * last element to its first, so rows appear in reverse array order. A JSONException stops
	 * parsing of the rest of this listing, but entries added before it stay.
	 */
	private void parseJson(String strResult, ArrayList<Message> messageList) {

		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("items");
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				String key = jsonObject.getString("key");
				String hash = jsonObject.getString("hash");
				String mimeType = jsonObject.getString("mimeType");
				// The value is discarded, but a missing or non-numeric putTime still throws and
				// ends this listing.
				jsonObject.getLong("putTime");
				if (key != null) {
					System.out.println("key" + key);
					// Only keys with exactly four "/" segments and a final segment of at least 16
					// characters pass.
					String[] sourceStrArray = key.split("/");
					if (sourceStrArray.length != 4) { // 过滤异常日志
						continue;
					} else if (sourceStrArray[3].length() < 16) {
						continue;
					}
					// Characters 0–13 of the name are read as yyyyMMddHHmmss and characters 14–15
					// as a two-character tag; for the name "yyyyMMddHHmmss01x", the tag is "01".
					String year = sourceStrArray[3].substring(0, 4);
					String month = sourceStrArray[3].substring(4, 6);
					String day = sourceStrArray[3].substring(6, 8);
					String hour = sourceStrArray[3].substring(8, 10);
					String minute = sourceStrArray[3].substring(10, 12);
					String second = sourceStrArray[3].substring(12, 14);
					String head = sourceStrArray[3].substring(14, 16);
					// Only entries whose tag is "01" become rows.
					if (head.equals("01")) {
						Message msg = new Message();
						msg.key = key;
						msg.hash = hash;
						msg.mimeType = mimeType;
						msg.devid = sourceStrArray[0];
						msg.time = String.format("%s-%s-%s %s:%s:%s", year,
								month, day, hour, minute, second);
						messageList.add(msg);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		public ImageView imgType;
		public TextView txvInfo;
		public ImageView imgNew;
	}

	@SuppressLint("UseSparseArrays")
	private class MessageAdapter extends BaseAdapter {

		private ArrayList<Message> list;
		private final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		private final int cacheSize = maxMemory / 5;
		public LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(
				cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Bitmap size in kilobytes; for example, 100 rows of 400 bytes is 40000 / 1024 =
				// 39.
				return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
			}
		};

		public MessageAdapter(ArrayList<Message> list) {
			this.list = list;
		}

		@Override
		public int getCount() {

			// A null list yields zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.listview_item_message, null);
				holder.txvInfo = (TextView) convertView
						.findViewById(R.id.listview_item_message_txv_info);
				holder.imgType = (ImageView) convertView
						.findViewById(R.id.listview_item_message_img_type);
				holder.imgNew = (ImageView) convertView
						.findViewById(R.id.listview_item_message_img_new);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows are reset to the placeholder image and a hidden marker before the new
			// thumbnail loads, so an earlier row's image does not linger.
			holder.imgNew.setVisibility(View.GONE);
			holder.imgType.setBackgroundResource(R.drawable.img);
			final String devId = list.get(position).devid;
			String devName = "";
			// The name comes from the first device whose ID matches; an unknown ID leaves the name
			// empty.
			for (int i = 0; i < Config.deviceList.size(); i++) {
				if (devId.equals(Config.deviceList.get(i).getID())) {
					devName = Config.deviceList.get(i).getNAME();
					break;
				}
			}
			String time = list.get(position).time;
			final String key = list.get(position).key;
			final String hash = list.get(position).hash;
			final String mimeType = list.get(position).mimeType;
			Log.i("url", "mimeType= " + mimeType);
			holder.txvInfo.setText(getString(R.string.message_device) + devName
					+ "\n" + getString(R.string.time) + time);
			final String url = key;
			holder.imgType.setTag(url);
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// Each device gets its own folder under LoginActivity.PATH_APP, which is passed to the
			// downloader with the key.
			String path = LoginActivity.PATH_APP + "/" + devId;
			mDownloader.imageDownload(url, path, holder.imgType,
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String picPath,
								ImageView imageView) {
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								imageView.setTag("");
							}
						}

					});

			// The click reads the row's data at click time, from the adapter's list at this
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String devid = list.get(position).devid;
					String key = list.get(position).key;
					// The last six characters of the key are dropped; a 30-character key gives a
					// 24-character prefix.
					String prefix = key.substring(0, key.length() - 6);
					String time = list.get(position).time;
					Intent intent = new Intent(getActivity(),
							CloudPicActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("devid", devid);
					intent.putExtra("prefix", prefix);
					intent.putExtra("time", time);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Opens a loading dialog. Any key press closes it and consumes the key, and a timer thread
	 * posts DISMISS_DIALOG after 2000 ms to close it regardless.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(getActivity(), msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				loadingDlg.dismiss();
				return true;
			}
		});
		new Thread() {
			public void run() {
				try {
					sleep(2000);
					handler.sendMessage(handler.obtainMessage(DISMISS_DIALOG));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}

	private void setListener() {
		txtDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_message_date:
			// The picker offers only years 1985 through 2028.
			datePickerDialog.setYearRange(1985, 2028);
			datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
			break;

		default:
			break;
		}
	}

	/**
	 * Month arrives zero-based, matching Calendar.MONTH. dateNow is updated before showList, so
	 * any reply still pending for an earlier day is dropped by the handler.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		dateAndTime.set(Calendar.YEAR, year);
		dateAndTime.set(Calendar.MONTH, month);
		dateAndTime.set(Calendar.DAY_OF_MONTH, day);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		dateNow = sdf.format(dateAndTime.getTime());
		showList(dateNow);
	}
}
