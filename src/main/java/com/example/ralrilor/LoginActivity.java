/*
 * Signs the user in from an account and password form. onCreate fills the form from the
 * "sanzhonghuichuang" preferences. onLogin checks the fields, shows a LoadingDialog and runs the
 * request on a worker thread, which reports one of three outcomes to mhandler. The handler
 * dismisses the dialog, then either shows an error toast or starts pushService and HomeActivity
 * and closes the login screen.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

/**
 * The login form: sends the 0x80 login as LauchActivity does, keeps the account for the
 * re-logins of the other screens, then starts the push service and the home screen.
 */
public class LoginActivity extends Activity
{
	/** The app's folder: PATH_APP/DEVID/ holds thumbnail.png, pic/ and video/. */
	public static final String PATH_APP = Environment.getExternalStorageDirectory().getPath() + "/Ralrilor";

	/**
	 * Outcomes posted by the login thread: a null reply, a reply that parseLoginXml accepts
	 * (returns 0), and any other reply.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_LOGIN_SUCCESS = 2;
	private static final int MSG_LOGIN_FAIL = 3;

	private EditText etAccount, etPassword;
	private CheckBox cbRemember, cbAuto;
	private LoadingDialog loadingDlg;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		etAccount = (EditText) findViewById(R.id.login_edt_account);
		etPassword = (EditText) findViewById(R.id.login_edt_password);
		cbRemember = (CheckBox) findViewById(R.id.login_chk_remember);
		cbAuto = (CheckBox) findViewById(R.id.login_chk_auto);

		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		boolean isRememberPwd = sharedPreferences.getBoolean("REMEMBER_PASSWORD", false);
		etAccount.setText(sharedPreferences.getString("KEY_USER_ID", ""));
		// The saved password is filled in only when REMEMBER_PASSWORD is set; the account is
		// always filled in.
		if (isRememberPwd)
			etPassword.setText(sharedPreferences.getString("KEY_USER_PSW", ""));
		cbRemember.setChecked(isRememberPwd);
		cbAuto.setChecked(sharedPreferences.getBoolean("LOGIN_AUTO", false));
	}

	public void onLogin(View view)
	{
		// The account is trimmed; the password is taken exactly as typed.
		final String account = etAccount.getText().toString().trim();
		final String pwd = etPassword.getText().toString();
		final boolean remember = cbRemember.isChecked();
		final boolean auto = cbAuto.isChecked();
		// Empty fields stop here with the same toast as a rejected login, and no request is sent.
		if (account.length() == 0 || pwd.length() == 0)
		{
			Toast.makeText(this, R.string.login_loginFail, Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDlg = new LoadingDialog(this, getString(R.string.login_logging));
		loadingDlg.show();
		new Thread()
		{
			public void run()
			{
				String xmlstr = LauchActivity.getStrOfLogin(account, pwd);
				String result = JNI.getString((char) 0x80, xmlstr, xmlstr.length());
				if (result == null)// 网络错误
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				else if (LauchActivity.parseLoginXml(LoginActivity.this, result) == 0)
				{
					// Saved only after a successful login. The password is stored on every
					// success; the remember flag decides only whether onCreate shows it next time.
					SharedPreferences.Editor editor = getSharedPreferences("sanzhonghuichuang", MODE_APPEND).edit();
					editor.putString("KEY_USER_ID", account);
					editor.putString("KEY_USER_PSW", pwd);
					editor.putBoolean("REMEMBER_PASSWORD", remember);
					editor.putBoolean("LOGIN_AUTO", auto);
					editor.commit();
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
				}
				else
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Each outcome arrives after show(), so the dialog is dismissed before any branch
			// runs.
			loadingDlg.dismiss();
			switch (msg.what)
			{
			case MSG_LOGIN_ERR:
				Toast.makeText(LoginActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_SUCCESS:
				startService(new Intent(LoginActivity.this, pushService.class));
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
				// finish removes the login screen from the back stack, so Back from the home
				// screen does not return to it.
				finish();
				break;
			case MSG_LOGIN_FAIL:
				Toast.makeText(LoginActivity.this, R.string.login_loginFail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
}
