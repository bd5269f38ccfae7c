/*
 * Shows a dialog with three choices for the device at a given list index: photos, videos or device
 * settings. Each choice starts its activity with that index under "position", then dismisses the
 * dialog.
 */
package com.example.ralrilor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.choosephotos.ChoosePhotosActivity;
import com.example.choosevideo.ChooseVideoActivity;
import com.ralrilor.application.Config;
import com.eldenor.ralrilor.R;

public class DlgIPCSet extends AlertDialog implements View.OnClickListener{
	private Context context;
	private int position;
	private Intent intent;
	private View vImage, vVideo, vIPCSet;

	/**
	 * position is the index into Config.deviceList that every activity launched from this dialog
	 * receives.
	 */
	public DlgIPCSet(Context context, int theme, int position) {
		super(context, theme);
		this.context = context;
		this.position = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUI looks views up in this layout, so the layout must be set before initUI and
		// setListener run.
		getWindow().setContentView(R.layout.dlg_ipc_sett);
		initUI();
		setListener();
	}

	private void initUI() {
		vImage = findViewById(R.id.ipc_set_linear1);
		vVideo = findViewById(R.id.ipc_set_linear2);
		vIPCSet = findViewById(R.id.ipc_set_linear4);
	}

	private void setListener() {
		vImage.setOnClickListener(this);
		vVideo.setOnClickListener(this);
		vIPCSet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipc_set_linear1:// image
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, ChoosePhotosActivity.class);
			context.startActivity(intent);
			dismiss();
			break;

		case R.id.ipc_set_linear2:// video
			// Builds the device's video folder path as PATH_APP/<device id>/video/ and prints it.
			// The path is not put in the intent, so ChooseVideoActivity receives only the index.
			String VIDEOPATH = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "video/";
			System.out.println(VIDEOPATH);
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, ChooseVideoActivity.class);
			context.startActivity(intent);
			dismiss();
			break;

		case R.id.ipc_set_linear4:// ipc set
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, DerviceSettingActivity.class);
			context.startActivity(intent);
			dismiss();
			break;
		default:
			break;
		}
	}
}
