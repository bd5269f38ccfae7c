/*
 * Runs a settings screen: taps on its rows open activities, confirmation dialogs or the system
 * ringtone picker. The do-not-disturb flag and the chosen ringtone URI are kept in the
 * "sanzhonghuichuang" shared preferences under "isDisturbOpen" and "mCustomRingtone", and the
 * account row shows "KEY_USER_ID" from the same file. Picking a ringtone is a two-step exchange:
 * doPickRingtone starts the picker for RINGTONE_PICKED, and onActivityResult stores the answer
 * through saveData. The update row opens a loading dialog that mHandler closes two seconds later,
 * showing the latest-version message.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;
import com.ixmetia.ralrilor.AboutActivity;

public class FragmentSettings extends Fragment implements View.OnClickListener {
	private View vAccount;
	private View vAbout;
	private View vHelp;
	private View vUpdate;
	private View vAlterPwd;
	private View vExit;
	private View vLogout;
	private View vDisturb;
	private View vRing;
	private AlertDialog altDlgUpdate;
	private AlertDialog altDlgExit;
	private AlertDialog alertDialog;
	private TextView txvUser;
	private TextView txvContent;
	private String nowVersion = "";
	private String newVersion = "";
	private String sContent = "";
	private LoadingDialog loadingDialog;
	private int iVersion;
	/**
	 * Mirrors the stored flag: it is loaded in onCreateView and flipped and saved on each tap of
	 * the disturb row.
	 */
	private boolean isDisturbOpen = false;
	Intent intent;

	private static final String TAG = "FragmentSettings";
	private TextView tv_disturb;
	private ImageView img_disturb;
	private static final int RINGTONE_PICKED = 1;
	/**
	 * Null stands for the default ringtone. It is set only in onActivityResult, so it starts as
	 * null whenever the fragment is created.
	 */
	private String mCustomRingtone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		vAccount = view.findViewById(R.id.fragment_settings_v_account);
		vAbout = view.findViewById(R.id.fragment_settings_v_about);
		vHelp = view.findViewById(R.id.fragment_settings_v_help);
		vUpdate = view.findViewById(R.id.fragment_settings_v_update);
		vAlterPwd = view.findViewById(R.id.fragment_settings_v_pwd);
		vLogout = view.findViewById(R.id.fragment_settings_v_logoff);
		vExit = view.findViewById(R.id.fragment_settings_v_exit);
		vDisturb = view.findViewById(R.id.fragment_settings_v_disturb);
		vRing = view.findViewById(R.id.fragment_settings_v_ring);
		txvUser = (TextView) view.findViewById(R.id.fragment_settings_txv_user);
		tv_disturb = (TextView) view.findViewById(R.id.tv_disturb);
		img_disturb = (ImageView) view.findViewById(R.id.img_disturb);
		vAccount.setOnClickListener(this);
		vAbout.setOnClickListener(this);
		vRing.setOnClickListener(this);
		vDisturb.setOnClickListener(this);
		vHelp.setOnClickListener(this);
		vUpdate.setOnClickListener(this);
		vAlterPwd.setOnClickListener(this);
		vLogout.setOnClickListener(this);
		vExit.setOnClickListener(this);
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
		String mAccountStr = sharedPreferences.getString("KEY_USER_ID", null);
		txvUser.setText(mAccountStr);
		isDisturbOpen = sharedPreferences.getBoolean("isDisturbOpen", false);
		// The label and icon show the action the next tap performs: when the flag is on, they
		// offer to turn it off.
		if (isDisturbOpen) {
			tv_disturb.setText(getActivity().getString(R.string.close_disturb));
			img_disturb.setImageResource(R.drawable.ic_system_settings_disturb_close);
		} else {
			tv_disturb.setText(getActivity().getString(R.string.open_disturb));
			img_disturb.setImageResource(R.drawable.ic_system_settings_disturb_open);
		}

		return view;
	}

	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.fragment_settings_v_about:
			intent = new Intent();
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_settings_v_help:
			intent = new Intent();
			intent.setClass(getActivity(), com.ixmetia.ralrilor.HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_settings_v_update:
			showLoading(getString(R.string.getting_version_info));
			break;
		case R.id.fragment_settings_v_pwd:
			intent = new Intent();
			intent.setClass(getActivity(), AlterUserPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_settings_v_ring:
			doPickRingtone();
			break;
		case R.id.fragment_settings_v_disturb:
			// Each tap writes the new value with commit, a synchronous write, so the stored flag
			// matches the label as soon as the tap is handled.
			if (!isDisturbOpen) {
				isDisturbOpen = true;
				tv_disturb.setText(getActivity().getString(
						R.string.close_disturb));
				img_disturb.setImageResource(R.drawable.ic_system_settings_disturb_close);
				SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences("sanzhonghuichuang",
								Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen", isDisturbOpen);
				editor.commit();
			} else {
				isDisturbOpen = false;
				tv_disturb.setText(getActivity().getString(
						R.string.open_disturb));
				img_disturb.setImageResource(R.drawable.ic_system_settings_disturb_open);
				SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences("sanzhonghuichuang",
								Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen", isDisturbOpen);
				editor.commit();
			}
			break;
		case R.id.fragment_settings_v_logoff:
			logoff();
			break;
		case R.id.fragment_settings_v_exit:
			exit();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the picker request with "Default" offered and "Silent" hidden, preselecting the
	 * current choice.
	 */
	private void doPickRingtone() {
		// Allow user to pick 'Default'
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

		// Set the initial ringtone
		final Uri ringtoneUri;
		if (mCustomRingtone != null) {
			ringtoneUri = Uri.parse(mCustomRingtone);
		} else {
			ringtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("sanzhonghuichuang",
						Context.MODE_APPEND);
		// The stored URI takes precedence, with the system default ringtone as its fallback, so
		// ringtoneUri is used only if an empty string was stored. Saving a null URI removes the
		// key, because putString with null acts as remove, and the next launch then preselects the
		// default.
		String mUri = sharedPreferences.getString("mCustomRingtone",
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
						.toString());
		if (!TextUtils.isEmpty(mUri)) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(mUri));
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					ringtoneUri);
		}
		Log.i("url", "Launch");
		startActivityForResult(intent, RINGTONE_PICKED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url", "requestCode: " + requestCode + "  ----resultCode:"
				+ resultCode);
		// A cancelled picker leaves the stored ringtone unchanged and shows no toast.
		if (resultCode == Activity.RESULT_CANCELED) {

		} else {
			switch (requestCode) {
			case RINGTONE_PICKED:
				final Uri pickedUri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null or default pick is stored as null, so the default is not saved as a fixed
				// URI.
				if (pickedUri == null
						|| RingtoneManager.isDefault(pickedUri)) {
					mCustomRingtone = null;
				} else {
					mCustomRingtone = pickedUri.toString();
				}
				saveData();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the ringtone synchronously, then confirms with a toast.
	 */
	private void saveData() {
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("sanzhonghuichuang",
						Context.MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("mCustomRingtone", mCustomRingtone);
		editor.commit();
		Toast.makeText(getActivity(),
				getActivity().getString(R.string.ring_success),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Confirmation dialog whose buttons come from the dialog_exit layout, installed on the window
	 * after show(). Confirming calls MyApplication's exit without dismissing the dialog first.
	 */
	private void exit() {

		final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
				.create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_exit);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						MyApplication.getInstance().exit();
					}
				});
	}

	/**
	 * Same dialog pattern as exit. Confirming opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP,
	 * which removes activities above it if it is already in the task, and finishes the host
	 * activity.
	 */
	private void logoff() {

		final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
				.create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_logoff);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						getActivity().finish();
						mDialog.dismiss();
					}
				});
	}

	private void showMsg(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any key closes the dialog, but the handler returns false, so the key also goes on to its
	 * default handling. A timer thread then messages mHandler after 2000 ms.
	 */
	private void showLoading(String msg) {
		loadingDialog = new LoadingDialog(getActivity(), msg);
		loadingDialog.show();
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				loadingDialog.dismiss();
				return false;
			}
		});
		new Thread() {
			public void run() {
				try {
					sleep(2000);
					mHandler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Ignores msg.what; any message it receives closes the loading dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The toast is shown only once a loading dialog has been created, and only while the
			// fragment is still attached (the user may have left within the two seconds).
			if (loadingDialog != null && isAdded()) {
				loadingDialog.dismiss();
				Toast.makeText(getActivity(),
						getString(R.string.lastest_version), Toast.LENGTH_SHORT)
						.show();
			}
		};
	};
}
