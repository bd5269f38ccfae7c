/*
 * Lists nearby Wi-Fi networks and lets the user pick one to configure. onCreate builds the views,
 * shows a loading dialog and calls search_wifi. search_wifi scans on a background thread, stores
 * the filtered results in wifiList and posts MSG_SUCCESS to handler. handler then runs on the main
 * thread, dismisses the dialog and binds a new ApWifiAdapter. The refresh button repeats the same
 * dialog-then-scan sequence, and tapping a row opens APWifiActivity with that SSID.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

public class APActivity extends Activity {

	private View vBack, vFlash;
	private ListView mListView;
	private List<ScanResult> wifiList;
	private ApWifiAdapter apAdapter;
	private static final int MSG_SUCCESS = 0x01;
	private static final int MSG_FAIL = 0x02;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				loadingDlg.dismiss();
				if (wifiList != null) {
					// A new adapter is built for every completed scan rather than updating the old
					// one, so the list shows exactly the latest wifiList.
					apAdapter = new ApWifiAdapter(APActivity.this, wifiList);
					mListView.setAdapter(apAdapter);
					if (apAdapter != null) {
						apAdapter.notifyDataSetChanged();
					}
				}
				break;
			case MSG_FAIL:
				loadingDlg.dismiss();
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Holds only the most recently shown dialog; each showLoading call replaces it, and the
	 * handler dismisses whichever dialog is stored here when the message arrives.
	 */
	private LoadingDialog loadingDlg;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ap_wifi_search);
		// 将Activity添加到Application
		MyApplication.getInstance().addActivity(this);

		init_ui();
		showLoading(getString(R.string.refresh_ap));// 加载状态显示
		search_wifi();
	}

	/** 加载状态显示 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();// 显示加载动画
		// Any key press, including Back, dismisses the dialog; returning true consumes the key so
		// it does not go on to other handling.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}

		});
	}

	private void init_ui() {
		vBack = findViewById(R.id.ap_wifi_search_v_back);// 按钮：返回
		vFlash = findViewById(R.id.ap_wifi_search_v_flash);// 按钮：刷新
		mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);

		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				APActivity.this.finish();
			}
		});

		vFlash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading(getString(R.string.refresh_ap));// 加载状态显示
				search_wifi();// 搜索Wi-Fi


			}
		});
	}

	/* 搜索Wi-Fi */
	private void search_wifi() {

		// The scan runs off the main thread. Each scan fills its own list, which replaces wifiList
		// only once it is full.
		new Thread() {
			public void run() {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);// 获取Wi-Fi管理器
				List<ScanResult> found = new ArrayList<ScanResult>();// 创建集合
				// startScan only asks the system for a scan; getScanResults returns whatever
				// results the system holds at that moment, which may come from an earlier scan.
				wifiManager.startScan();// 开始扫描可用的WiFi
				// 得到获扫描结果
				List<ScanResult> list = wifiManager.getScanResults();
				// With no results the loop is skipped and found stays empty, so MSG_SUCCESS is
				// still sent and the list is cleared.
				if (list.size() > 0) {// 有可用Wi-Fi信号源时才操作
					for (int i = 0; i < list.size(); i++) {// 循环遍历
						ScanResult scan = list.get(i);// 获取信号源
						if (!scan.SSID.equals("AP_doorbell"))
							found.add(scan);// 将用的扫描到的Wi-Fi添加到wifiList中
					}
				}
				wifiList = found;
				handler.sendMessage(handler.obtainMessage(MSG_SUCCESS));// 发送消息显示到窗体界面
			}
		}.start();
	}

	private class ApWifiAdapter extends BaseAdapter {

		private String desc = "";
		private List<ScanResult> apList;
		private Context context;
		LayoutInflater inflater;

		/**
		 * 初始化列表内容
		 * 
		 * @param context
		 *            上文对象
		 * @param aplist
		 *            所搜索到的Wi-Fi集合
		 */
		public ApWifiAdapter(Context context, List<ScanResult> aplist) {
			this.context = context;
			apList = aplist;
			if (context != null) {
				inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			return apList == null ? 0 : apList.size();
		}

		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then recycled; the ViewHolder kept as the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.txtWifiName = (TextView) convertView.findViewById(R.id.txt_wifi_name);// Wi-Fi
																		// Name
				holder.txtWifiDesc = (TextView) convertView.findViewById(R.id.txt_wifi_desc);// 视图：WiFi描述
				holder.imgWifiStrength = (ImageView) convertView.findViewById(R.id.txt_wifi_qiangdu);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ScanResult scanResult = apList.get(position);
			// Names longer than 20 characters are cut, e.g. a 25-character SSID shows only
			// characters 0 to 19.
			if (scanResult.SSID.length() > 20) {
				holder.txtWifiName.setText(scanResult.SSID.substring(0, 20));// 显示Wi-Fi
																				// Name
			} else {
				holder.txtWifiName.setText(scanResult.SSID);// 显示Wi-Fi
																// Name
			}
			
			/* 显示Wi-Fi描述信息 */
			desc = "";
			// Matching is case-insensitive: [WPA-PSK-CCMP][WPA2-PSK-CCMP] passes both checks and
			// ends as WPA/WPA2. WPA2-PSK does not contain WPA-PSK, so a WPA2-only network ends as
			// WPA2, and an open network leaves the label blank.
			String descOri = apList.get(position).capabilities;
			if (descOri.toUpperCase().contains("WPA-PSK")) {
				desc = "WPA";
			}
			if (descOri.toUpperCase().contains("WPA2-PSK")) {
				desc = "WPA2";
			}
			if (descOri.toUpperCase().contains("WPA-PSK")
					&& descOri.toUpperCase().contains("WPA2-PSK")) {
				desc = "WPA/WPA2";
			}
			if (TextUtils.isEmpty(desc)) {
				desc = "";
			} else {
				desc = getString(R.string.get_through) + desc + getString(R.string.protect);
			}
			holder.txtWifiDesc.setText(desc);
			
			// Level in dBm picks one of five icons: -60 gives png_wifi3, -85 gives png_wifi1, and
			// levels above 0 or below -100 fall to png_wifi0.
			if (scanResult.level <= 0 && scanResult.level >= -50) {// 信号强度100%
				holder.imgWifiStrength.setImageResource(R.drawable.png_wifi4);

			} else if (scanResult.level < -50 && scanResult.level >= -70) {// 信号强度75%
				holder.imgWifiStrength.setImageResource(R.drawable.png_wifi3);
			
			} else if (scanResult.level < -70 && scanResult.level >= -80) {// 信号强度50%
				holder.imgWifiStrength.setImageResource(R.drawable.png_wifi2);
			} else if (scanResult.level < -80 && scanResult.level >= -100) {// 信号强度25%
				holder.imgWifiStrength.setImageResource(R.drawable.png_wifi1);
			} else {// 信号强度0%
				holder.imgWifiStrength.setImageResource(R.drawable.png_wifi0);
			}
			
			// Reattached on every bind, so a recycled row opens the network at its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(APActivity.this,
							APWifiActivity.class);
					// APWifiActivity reads this ssid extra in onCreate; finishing here means Back
					// from that screen does not return to this list.
					intent.putExtra("ssid", apList.get(position).SSID);
					startActivity(intent);// 启动设置AP的Wi-Fi密码窗体
					APActivity.this.finish();// 结束当前窗体
				}
			});

			return convertView;
		}

		/** 使用ViewHolder对列表进行优化 */
		class ViewHolder {
			public TextView txtWifiName;
			public TextView txtWifiDesc;
			public ImageView imgWifiStrength;
		}
	}

}
