/*
 * Shows and changes the unlock-push flag of the device selected by the "position" extra, alongside
 * time counters and two spinners that only update the screen. onCreate sends a query and onSwitch
 * sends a set, each as XML through JNI on a worker thread. Each worker posts a MSG_ code to
 * handler, which dismisses loadingDlg and then repaints the switch or shows a toast. bUnlockPush
 * is shared state: parseXml writes it from the query thread, while onSwitch and the handler change
 * it on the main thread. setSwitchImage reads it to decide which of switch_on and switch_off is
 * visible.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecuritySettingActivity extends Activity {
	private ImageView switch_on, switch_off;
	private int position;
	private String id;
	/**
	 * Holds "1" or "0". Any other value, such as an unexpected <bSet> text, is left untouched by
	 * onSwitch and leaves both switch images as they were.
	 */
	private String bUnlockPush = "1";// 默认开启
	private LoadingDialog loadingDlg;
	/**
	 * In onTimePicker, hours wrap within 0..23 and minutes within 0..59. Their text views change
	 * only when a time button is clicked.
	 */
	int begin_hour, begin_minute, end_hour, end_minute;
	Spinner spinner_call_style, spinner_move_sensitivity;
	TextView tv_begin_hour, tv_begin_minute, tv_end_hour, tv_end_minute;

	/**
	 * Message codes posted from the worker threads. MSG_ERR means no reply to the query;
	 * MSG_SET_ERR means no reply or an error reply to a set.
	 */
	private static final int MSG_ERR = 1;// 网络有问题
	private static final int MSG_QUERY_OK = 2;// 查询门锁推送成功
	private static final int MSG_QUERY_ERR = 3;// 查询门锁推送失败

	private static final int MSG_SET_OK = 4;// 设置门锁推送成功
	private static final int MSG_SET_ERR = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_security_setting);
		init_time();
		init_view();

		// Both images must be found before setSwitchImage runs at the end of onCreate and before
		// any handler message arrives.
		switch_on = (ImageView) findViewById(R.id.switch_on);
		switch_off = (ImageView) findViewById(R.id.switch_off);

		Intent intent = getIntent();
		position = intent.getExtras().getInt("position");
		id = Config.deviceList.get(position).getID();

		// The dialog exists before the query thread starts, because the handler dismisses
		// loadingDlg without checking it first.
		showLoading("");

		new Thread() {// 查询门锁推送设置
			@Override
			public void run() {
				String xmlstr = getStringOfUnlockPush(id);
				Log.i("test", xmlstr);
				char cmd = 'z';
				String result = JNI.getString(cmd, xmlstr, xmlstr.length());
				Log.i("test", "查询设备开锁推送resutlt:"+result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_ERR));
				} else {
					int parseResult = parseXml(result);
					// A 0 here means <Result> was 0 and exactly one <bSet> was found, and parseXml
					// has already stored its text in bUnlockPush.
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_QUERY_OK));
					} else {
						handler.sendMessage(handler
								.obtainMessage(MSG_QUERY_ERR));
					}
				}
			}
		}.start();

		// This first paint uses the default "1", or whatever the query thread has stored by then.
		// MSG_QUERY_OK repaints once the device's value is known.
		setSwitchImage();
	}

	// 根据推送状态显示开关
	private void setSwitchImage() {
		if (bUnlockPush.equals("1")) {
			switch_on.setVisibility(View.VISIBLE);
			switch_off.setVisibility(View.GONE);
		} else if (bUnlockPush.equals("0")) {
			switch_off.setVisibility(View.VISIBLE);
			switch_on.setVisibility(View.GONE);
		}
	}

	public void onSwitch(View view) {//设置门锁推送
		// The flag flips before the request is sent. Only MSG_SET_OK repaints the switch, and
		// MSG_SET_ERR (no reply or an error reply) flips it back to what the switch shows.
		if (bUnlockPush.equals("1")) {
			bUnlockPush = "0";
		} else if (bUnlockPush.equals("0")) {
			bUnlockPush = "1";
		}
		showLoading("");
		new Thread() {
			@Override
			public void run() {
				// The worker reads bUnlockPush after the flip above, so the request carries the
				// new value. For example, tapping while the switch shows on ("1") sends
				// <bSet>0</bSet>.
				String xmlstr = getStringOfSetUnlockPush(id, bUnlockPush);
				Log.i("url", "设置：" + xmlstr);
				Log.i("url", "设置：" + bUnlockPush);
				char cmd = 'y';
				String result = JNI.getString(cmd, xmlstr, xmlstr.length());
				Log.i("test", "设置设备开锁推送resutlt:"+result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_SET_ERR));
				} else {
					int parseResult = parseResultXml(result);
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_SET_OK));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERR));
					}
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// loadingDlg is dismissed for every code, including codes that are not listed.
			loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_ERR:
				Toast.makeText(SecuritySettingActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_QUERY_OK:
				setSwitchImage();
				break;
			case MSG_QUERY_ERR:
				Toast.makeText(SecuritySettingActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_SET_OK:
				Toast.makeText(SecuritySettingActivity.this,
						getString(R.string.call_style), Toast.LENGTH_SHORT)
						.show();
				setSwitchImage();
				break;
			case MSG_SET_ERR:
				// Values other than "1" or "0" are kept as they are.
				bUnlockPush = bUnlockPush.equals("1") ? "0" : bUnlockPush.equals("0") ? "1" : bUnlockPush;
				Toast.makeText(SecuritySettingActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	private String getStringOfSetUnlockPush(String devId, String bUnlockPush) {
		// With devId "D1" and flag "0" this gives <REQ><devId>D1</devId><bSet>0</bSet></REQ>.
		// Unlike the query request below, its XML declaration names no encoding.
		String XML_MODEL_GET_UNLOCK_SET = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><bSet>%s</bSet></REQ>";
		return String.format(XML_MODEL_GET_UNLOCK_SET, devId, bUnlockPush);
	}

	private String getStringOfUnlockPush(String devId) {
		String XML_MODEL_GETUNLOCKPUSH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><REQ><devId>%s</devId></REQ>";
		return String.format(XML_MODEL_GETUNLOCKPUSH, devId);
	}

	/**
	 * Returns the <Result> integer, or -1 when there is not exactly one <Result> or the reply
	 * does not parse.
	 */
	private int parseResultXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			else {
				Element resElement = (Element) nodelist.item(0);
				// A missing text child or non-numeric text throws inside the try, so the method
				// returns -1 instead of failing the worker thread.
				int parseInt = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				if (parseInt != 0) {
					return parseInt;
				} else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns the <Result> code, or -1 when <Result> is not unique, when <bSet> is not unique
	 * on success, or when the reply does not parse. On success it also stores the <bSet> text
	 * into bUnlockPush from the calling worker thread.
	 */
	private int parseXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			else {
				Element resElement = (Element) nodelist.item(0);
				int parseInt = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				if (parseInt != 0) {
					return parseInt;
				} else {
					// <bSet> is searched anywhere under the root, just like <Result>. Its first
					// child's text is stored unchanged, and setSwitchImage acts only on "1" and
					// "0".
					NodeList statuslist = root.getElementsByTagName("bSet");
					int statussize = statuslist.getLength();
					if (statussize != 1) {
						return -1;
					} else {
						Element resElement1 = (Element) statuslist.item(0);
						bUnlockPush = resElement1.getFirstChild()
								.getNodeValue();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	private void init_view() {// 初始化控件
		tv_begin_hour = (TextView) findViewById(R.id.tv_begin_hour);
		tv_begin_minute = (TextView) findViewById(R.id.tv_begin_minute);
		tv_end_hour = (TextView) findViewById(R.id.tv_end_hour);
		tv_end_minute = (TextView) findViewById(R.id.tv_end_minute);
		spinner_move_sensitivity = (Spinner) findViewById(R.id.spinner_move_sensitivity);
		spinner_call_style = (Spinner) findViewById(R.id.spinner_call_style);

		// Each spinner takes its entries from a string-array resource, shown with the platform's
		// simple item and drop-down layouts.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.spingarr, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_call_style.setAdapter(adapter);
		spinner_call_style.setOnItemSelectedListener(mOnItemSelectedListener);

		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.spingmove, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_move_sensitivity.setAdapter(adapter2);
		spinner_move_sensitivity.setOnItemSelectedListener(mOnItemSelectedListener2);
	}

	/*
	 * 设置初始时间
	 */
	public void onTimePicker(View view) {
		// Each plus or minus button is matched by view id. Increments wrap 23 to 0 and 59 to 0,
		// and decrements wrap 0 to 23 and 0 to 59. For example, plus on a begin_hour of 23 shows
		// "00".
		switch (view.getId()) {
		case R.id.begin_add_hour:
			if (begin_hour < 23) {
				begin_hour++;
			} else if (begin_hour == 23) {
				begin_hour = 0;
			}
			tv_begin_hour.setText(getTimeFormat(begin_hour));
			break;
		case R.id.begin_sub_hour:
			if (begin_hour == 0) {
				begin_hour = 23;
			} else if (begin_hour > 0) {
				begin_hour--;
			}
			tv_begin_hour.setText(getTimeFormat(begin_hour));
			break;
		case R.id.begin_add_minute:
			if (begin_minute < 59) {
				begin_minute++;
			} else if (begin_minute == 59) {
				begin_minute = 0;
			}
			tv_begin_minute.setText(getTimeFormat(begin_minute));
			break;
		case R.id.begin_sub_minute:
			if (begin_minute > 0) {
				begin_minute--;
			} else if (begin_minute == 0) {
				begin_minute = 59;
			}
			tv_begin_minute.setText(getTimeFormat(begin_minute));
			break;
		case R.id.end_add_hour:
			if (end_hour < 23) {
				end_hour++;
			} else if (end_hour == 23) {
				end_hour = 0;
			}
			tv_end_hour.setText(getTimeFormat(end_hour));
			break;
		case R.id.end_sub_hour:
			if (end_hour == 0) {
				end_hour = 23;
			} else if (end_hour > 0) {
				end_hour--;
			}
			tv_end_hour.setText(getTimeFormat(end_hour));
			break;
		case R.id.end_add_minute:
			if (end_minute < 59) {
				end_minute++;
			} else if (end_minute == 59) {
				end_minute = 0;
			}
			tv_end_minute.setText(getTimeFormat(end_minute));
			break;
		case R.id.end_sub_minute:
			if (end_minute > 0) {
				end_minute--;
			} else if (end_minute == 0) {
				end_minute = 59;
			}
			tv_end_minute.setText(getTimeFormat(end_minute));
			break;
		}
	}

	private CharSequence getTimeFormat(int time) {
		// Pads 0..9 with a leading zero, so 5 shows as "05" while 12 stays "12".
		return time <= 9 ? "0" + time : time + "";
	}

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			String str = (String) spinner_call_style.getSelectedItem();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener2 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			String str = (String) spinner_move_sensitivity.getSelectedItem();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	private void init_time() {
		// Every counter starts at 0, so the first plus on an hour gives 1 and the first minus
		// gives 23.
		begin_hour = 0;
		begin_minute = 0;
		end_hour = 0;
		end_minute = 0;
	}

	public void goBack(View view) {
		finish();
	}

	/**
	 * Closes the screen without sending the time or spinner values anywhere.
	 */
	public void onCompleted(View view) {
		finish();
	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key press dismisses the dialog, and returning true consumes the key so the dialog's
		// own key handling does not also run.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

}
