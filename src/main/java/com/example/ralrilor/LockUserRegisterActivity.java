/*
 * Registers a new lock user on the device selected by the "position" extra. The Sure button runs
 * add_function, which checks the name and the numeric password and URL-encodes the name as GB2312.
 * It then sends an XML request through JNI on a worker thread. The worker parses the reply's
 * <Result> code and posts one of the MSG_ constants to handler, which dismisses the loading dialog
 * and shows the matching toast on the main thread. devid is set in onCreate and user is set in
 * add_function, both before the thread starts, so the worker reads assigned values.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 用户管理--->注册新用户
public class LockUserRegisterActivity extends Activity {
	private View vBack, vSpace, vLine0, vLine1, vPwd;
	private EditText mEdtUser, mEdtPwd;
	private Button mBtnSure;
	private LoadingDialog dialog;
	private int position;
	private String devid, user;

	private static final String TAG = "UserRegister";

	/**
	 * MSG_ERR_LOG is posted when JNI returns null. MSG_ERR covers a <Result> of 1 and any other
	 * unexpected code, which includes a reply that fails to parse, since parseXml then returns 1.
	 */
	private static final int MSG_ERR_PWD = 1;
	private static final int MSG_ERR_USER = 2;
	private static final int MSG_OK_SET = 3;
	private static final int MSG_ERR = 4;
	private static final int MSG_ERR_LOG = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockuser_register);

		Intent intent = getIntent();
		// The caller must supply the "position" extra. It is the index into Config.deviceList that
		// picks this screen's device id.
		position = intent.getExtras().getInt("position");

		devid = Config.deviceList.get(position).getID();

		init_ui();
	}

	private void init_ui() {
		vBack = findViewById(R.id.addlockuser_v_back);
		vLine0 = findViewById(R.id.addlockuser_v_0);
		vSpace = findViewById(R.id.addlockuser_v_1);
		vLine1 = findViewById(R.id.addlockuser_v_2);
		vPwd = findViewById(R.id.addlockuser_v_3);
		mEdtUser = (EditText) findViewById(R.id.addlockuser_edt_user);
		mEdtPwd = (EditText) findViewById(R.id.addlockuser_edt_pwd);
		mBtnSure = (Button) findViewById(R.id.addlockuser_btn_sure);

		mBtnSure.setOnClickListener(clickListener);
		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void add_function() {
		// The name must be 1 to 4 characters, and the check runs on the untrimmed text, so
		// surrounding spaces count. For example, "abcde" is rejected with lock_beyond_length.
		user = mEdtUser.getText().toString();
		if (user == null || user.equals("")) {
			showMsg(getString(R.string.lock_set_username));
			return;
		} else if (user.length() > 4) {
			showMsg(getString(R.string.lock_beyond_length));
			return;
		}

		final String pwd = mEdtPwd.getText().toString();
		if (pwd == null || pwd.equals("")) {
			showMsg(getString(R.string.lock_set_pwd));
			return;
		} else {
			// isNumeric accepts only digits, so "12a" fails, and "12345678901" (11 digits) fails
			// the 10-character limit. Both cases show lock_pwd_length.
			if (!isNumeric(pwd) || pwd.length() > 10) {
				showMsg(getString(R.string.lock_pwd_length));
				return;
			}
		}

		// The trimmed name is percent-encoded in GB2312, so "ab c" becomes "ab+c". If the charset
		// were unsupported, user keeps the raw untrimmed text.
		try {
			user = URLEncoder.encode(user.trim(), "gb2312");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		System.out.println("user:" + user);
		// The dialog is created here on the main thread, and each handler case dismisses it when
		// the worker reports back.
		showLoading(getString(R.string.lock_send_request));

		new Thread() {
			@Override
			public void run() {
				String xmlStr = getStrOfRegister(devid, user, pwd);
				char cmd = 'p';
				String result = JNI.getString(cmd, xmlStr, xmlStr.length());
				if (result == null)
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LOG));
				else {
					// Result 0 means success, 2 maps to lock_user_exist, 3 maps to lock_pwd_exist,
					// and every other value shows the generic lock_add_user_err.
					int ret = parseXml(result);
					if (ret == 0)
						handler.sendMessage(handler.obtainMessage(MSG_OK_SET));
					else if (ret == 1) {
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
					} else if (ret == 2)// 用户名存在
					{
						handler.sendMessage(handler
								.obtainMessage(MSG_ERR_USER));
					} else if (ret == 3)// 密码存在
					{
						handler.sendMessage(handler
								.obtainMessage(MSG_ERR_PWD));
					} else
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
				}
			}
		}.start();
	}

	/**
	 * Returns the text of the single <Result> element as an int. It returns 1 when there are zero
	 * or several <Result> elements, when the reply does not parse, or when the text is missing or
	 * not a number.
	 */
	private int parseXml(String xmlStr) {
		int res = 1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			// The reply string is turned into UTF-8 bytes so the DOM parser can read it from a
			// stream.
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return res;
		}
		return res;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			add_function();
		}
	};
	
	/**
	 * Runs on the main thread, where the toasts and the dialog must be touched. Each known case
	 * dismisses the loading dialog before its toast, while an unknown code leaves the dialog
	 * showing.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_ERR:
				if (dialog != null)
					dialog.dismiss();
				showMsg(getString(R.string.lock_add_user_err));
				break;
			case MSG_ERR_LOG:
				if (dialog != null)
					dialog.dismiss();
				showMsg(getString(R.string.lock_connect_err));
				break;
			case MSG_OK_SET:
				if (dialog != null)
					dialog.dismiss();
				showMsg(getString(R.string.lock_add_user_ok));
				break;
			case MSG_ERR_USER:
				if (dialog != null)
					dialog.dismiss();
				showMsg(getString(R.string.lock_user_exist));
				break;
			case MSG_ERR_PWD:
				if (dialog != null)
					dialog.dismiss();
				showMsg(getString(R.string.lock_pwd_exist));
				break;
			default:
				break;

			}
		};
	};

	/*
	 * dev_id 设备ID User 用户名 Key 密码
	 */
	public static String getStrOfRegister(String devId, String lockUser,
			String lockKey) {
		// String.format inserts the values exactly as given; add_function passes the URL-encoded
		// name and a digits-only password. For example, devId "D1", user "ab" and key "123" give
		// <REQ><devId>D1</devId><lockUser>ab</lockUser><lockKey>123</lockKey></REQ>.
		String XML_MODEL_LOCKUSER_REGISTER = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><lockUser>%s</lockUser><lockKey>%s</lockKey></REQ>";
		return String.format(XML_MODEL_LOCKUSER_REGISTER, devId, lockUser,
				lockKey);
	}

	// 判断是数字
	public static boolean isNumeric(String str) {
		// Scans from the last character to the first and stops at the first non-digit. An empty
		// string returns true, but add_function rejects empty passwords before calling this.
		// Character.isDigit also accepts non-ASCII Unicode digits.
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showLoading(String msg) {
		// Each call replaces dialog with a new one. Any key press dismisses it, and returning
		// false leaves the key unconsumed, so the dialog's default key handling still runs.
		dialog = new LoadingDialog(this, msg);
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
	}

}
