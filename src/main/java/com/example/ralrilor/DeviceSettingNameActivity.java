/*
 * Lets the user rename the device at the list index that the launching intent passes under
 * "position". onClick trims the typed name, URL-encodes it as GB2312 and checks its encoded
 * length. It then shows a loading dialog and, on a background thread, sends an ALTER_REQ XML
 * request through JNI.getString. The thread reads the integer Result from the reply with parseXml
 * and posts one of three messages to handler. On the main thread, handler dismisses the dialog and
 * shows a toast; on success it also stores the name in Config.deviceList and closes the screen.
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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceSettingNameActivity extends Activity implements
		View.OnClickListener {

	private View vBack;
	private EditText mEdtName;
	private Button mBtnSure;
	private String strNewName;
	private String devid;
	private LoadingDialog loadingDlg;
	/**
	 * Message codes posted from the request thread: no reply at all, a reply whose Result is not
	 * 0, and a reply whose Result is 0.
	 */
	private final static int MSG_ERR_LON = 2;
	private final static int MSG_ERR = 3;
	private final static int MSG_OK = 4;
	/**
	 * Index into Config.deviceList, read from the intent in onCreate; every later lookup of the
	 * device uses it.
	 */
	private int position;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_ERR_LON:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.network_connect_err));
				break;

			case MSG_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.modify_device_nameERR));
				break;

			case MSG_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// Only reached when the reply's Result is 0. strNewName holds the URL-encoded form
				// that was sent, and setNAME decodes it back to the typed name.
				Config.deviceList.get(position).setNAME(strNewName); // 关键代码
				showMsg(getString(R.string.modify_device_nameOK));
				DeviceSettingNameActivity.this.finish();
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting_name);

		Intent intent = getIntent();
		// getExtras() is dereferenced directly, so the launching intent must carry extras with
		// "position".
		position = intent.getExtras().getInt("position");
		devid = Config.deviceList.get(position).getID();
		init_ui();

	}

	private void init_ui() {
		vBack = findViewById(R.id.alteripcname_v_back);
		mEdtName = (EditText) findViewById(R.id.alteripcname_edit);
		mBtnSure = (Button) findViewById(R.id.alteripcname_btn_sure);
		String stroldName = Config.deviceList.get(position).getNAME();
		mEdtName.setText(stroldName);

		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.alteripcname_v_back:
			this.finish();
			break;

		// 确定
		case R.id.alteripcname_btn_sure:
			// 获取输入框中要修改的内容
			strNewName = mEdtName.getText().toString();
			if (strNewName != null) {
				try {
					// The length check below applies to the encoded text: "Cam1" stays 4
					// characters, a space becomes "+", and a two-character Chinese name becomes
					// six %XX escapes, 12 characters.
					strNewName = URLEncoder.encode(strNewName.trim(), "gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.println(strNewName);
				// Accepts 4 to 32 encoded characters inclusive; anything else shows a toast and
				// sends nothing.
				if (strNewName.length() < 4 || strNewName.length() > 32) {
					showMsg(getString(R.string.device_length));
					return;
				}
			} else {
				showMsg(getString(R.string.input_new_device_name));
				return;
			}
			// The dialog is kept in loadingDlg so the handler can dismiss it when the reply
			// arrives.
			showLoading("");

			// The JNI call runs off the main thread, and its outcome comes back only as handler
			// messages, because the views and toasts may only be touched from the main thread.
			new Thread() {
				public void run() {
					String sXML = getStrOfReName(devid, strNewName);
					String result = JNI.getString((char)0x87, sXML, sXML.length());
					// A null reply is reported as a connection failure rather than as a rejected
					// name.
					if (result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
					} else {
						int returnType = parseXml(result);
						if (returnType == 0x00) {
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				}
			}.start();
			
			break;
		}

	}
	
	private int parseXml(String result) {
		// Starts at 1, so a reply that fails to parse, has zero or several Result elements, or has
		// non-numeric Result text counts as failure; only a single Result whose text parses to 0
		// gives success.
		int resultType = 1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			// refuse DOCTYPE declarations so no external entities are resolved
			try {
				// If the parser does not support this feature, entity expansion is turned off
				// instead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			InputStream is;
			try {
				is = new ByteArrayInputStream(result.getBytes("utf-8"));

				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				// getElementsByTagName searches every descendant of the root, so Result may sit at
				// any depth.
				NodeList nl = doc.getDocumentElement().getElementsByTagName(
						"Result");
				int count = nl.getLength();
				Element el;
				if (count != 1) {
				} else {
					el = (Element) nl.item(0);
					resultType = Integer.parseInt(el.getFirstChild()
							.getNodeValue());
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultType;
	}

	public static String getStrOfReName(String strPid, String strNewDeviceName) {
		// The two %s values are inserted unescaped; the caller URL-encodes the name, which turns
		// characters such as < and & into %XX escapes. For example, devId "A1" and name "Cam1"
		// give <ALTER_REQ><devId>A1</devId><devName>Cam1</devName></ALTER_REQ>.
		String strReName = "<?xml version=\"1.0\"?><ALTER_REQ><devId>"
				+ "%s"
				+ "</devId><devName>"
				+ "%s"
				+ "</devName></ALTER_REQ>";
		return String.format(strReName, strPid, strNewDeviceName);
	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key press on the dialog, Back included, dismisses it, and returning false leaves the
		// key unconsumed; the request thread keeps running and its message still reaches handler.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return false;
			}
		});
	}

	private void showMsg(String msg) {
		Toast.makeText(DeviceSettingNameActivity.this, msg,
				Toast.LENGTH_SHORT).show();
	}
}
