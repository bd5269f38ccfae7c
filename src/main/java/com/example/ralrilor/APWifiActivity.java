/*
 * Collects a password for the SSID chosen in APActivity and passes both to JNI. set_wifi checks
 * the password, hides the keyboard and shows a loading dialog. It then runs two native calls on a
 * worker thread: JNI.peizhi with the SSID bytes, and JNI.peizhi0 with the password only if the
 * first returned 0. The thread reports the outcome to handler, which dismisses the dialog on the
 * main thread and, on success, shows setOK and closes the screen.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;

import java.io.UnsupportedEncodingException;

public class APWifiActivity extends Activity implements View.OnClickListener {

	private String SSID;// 网络SSID
	private View vBack;// 布局：标题
	private TextView mTxvInfo;// 视图：提示信息
	private EditText mEdtPwd;// 编辑框：密码
	private Button mBtnSure;// 按钮：确认与取消

	private String chosen, config, input, setting, setOK, setERR;// 字串：选择AP、配置WiFi、输入密码、
																	// 设置中、设置成功、设置失败
	private String strWifiPwd;// 字串：WiFi密码
	private static final String TAG = "APWifiPwd";
	private static final int MSG_CONNECT_SUCCESS = 0x01;
	private static final int MSG_CONNECT_FAIL = 0x02;
	private LoadingDialog loadingDlg;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				loadingDlg.dismiss();
				showMsg(setOK);
				APWifiActivity.this.finish();
				break;
			// On failure only the dialog is dismissed, so the screen stays open for another
			// attempt.
			case MSG_CONNECT_FAIL:
				loadingDlg.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_ap_wifi_pwd);
		// 将Activity添加到Application
		MyApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		// Comes from the ssid extra that APActivity puts on its row-click intent.
		SSID = intent.getExtras().getString("ssid");
		// init_string must run before init_ui, which builds the prompt text from chosen and
		// config.
		init_string();
		init_ui();
	}

	private void init_ui() {
		vBack = findViewById(R.id.apwifipwd_v_back);
		mTxvInfo = (TextView) findViewById(R.id.apwifipwd_txv);
		mEdtPwd = (EditText) findViewById(R.id.apwifipwd_edt_pwd);
		mBtnSure = (Button) findViewById(R.id.apwifipwd_btn_sure);

		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
		mTxvInfo.setText(chosen + " " + SSID + " " + config);
	}

	private void init_string() {
		chosen = getString(R.string.apwifipwd_choose);
		config = getString(R.string.apwifipwd_config);
		input = getString(R.string.apwifipwd_input);
		setting = getString(R.string.apwifipwd_setting);
		setOK = getString(R.string.apwifipwd_setOK);
		setERR = getString(R.string.apwifipwd_setERR);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apwifipwd_v_back:
			finish();
			break;
		case R.id.apwifipwd_btn_sure:
			set_wifi();
			break;
		default:
			break;
		}
	}

	private void set_wifi() {
		strWifiPwd = mEdtPwd.getText().toString();
		// An empty password only shows the input prompt; no dialog or native call follows.
		if (strWifiPwd == null || strWifiPwd.equals("")) {
			showMsg(input);
		} else {
			// peekDecorView returns null when the window has no decor view yet, so the keyboard is
			// hidden only when one exists.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			
			showLoading(setting);// 加载状态显示
			
			new Thread() {
				@Override
				public void run() {
					byte[] arr = null;
					int ret;
					try {
						// The SSID is sent as GBK bytes with their byte count, which can differ
						// from the character count for non-ASCII names.
						arr = SSID.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					char cmd = '\u00f5';
					ret = JNI.peizhi(cmd, arr, arr.length);
					if (ret != 0) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));// 操作失败
					} else {
						cmd = '\u00f4';
						// The password goes as a String with its character count; for both calls a
						// return of 0 is treated as success.
						ret = JNI.peizhi0(cmd, strWifiPwd, strWifiPwd.length());
						if (ret != 0) {
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));// 操作失败
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));// 操作成功
						}
					}
				}
			}.start();
		}
	}

	/** 提示信息 */
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/** 加载状态显示 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();// 显示加载动画
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				// Returning false leaves the key unconsumed, so the dialog's normal key handling
				// still runs after the dismiss.
				return false;
			}

		});
	}
}
