/*
 * Menu of lock-user actions for one device. It reads the "position" extra once and forwards it
 * unchanged to the register, delete or push-manager screen chosen by the clicked row, while the
 * back row closes the screen. This activity is the click listener for all four rows, so onClick
 * dispatches on view id, and other ids do nothing.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldenor.ralrilor.R;

public class UserMnangerActivity extends Activity implements View.OnClickListener {

	/**
	 * Reused by each click.
	 */
	Intent intent;
	private int position;

	private View vBack, vAddNew, vDelete, vManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_mnanger);
		// The starting intent must carry "position". Passing it on unchanged lets each child
		// screen index the same Config.deviceList entry.
		position = getIntent().getExtras().getInt("position");
		initUi();
	}

	private void initUi() {
		vBack = findViewById(R.id.lockusermanager_v_back);
		vAddNew = findViewById(R.id.lockusermanager_v_new);
		vDelete = findViewById(R.id.lockusermanager_v_delete);
		vManager = findViewById(R.id.lockusermanager_v_notice);
		vBack.setOnClickListener(this);
		vAddNew.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		vManager.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lockusermanager_v_back:
			finish();
			break;
		case R.id.lockusermanager_v_new:
			// A fresh Intent is built for each click, so no extras or target class carry over from
			// a previous click.
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, LockUserRegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.lockusermanager_v_delete:
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, LockUserDelActivity.class);
			startActivity(intent);
			break;
		case R.id.lockusermanager_v_notice:
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, LockPushManagerActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
