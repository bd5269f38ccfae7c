/*
 * Offers three actions for the device at index position of Config.deviceList: a photo chooser, a
 * video chooser, or the device settings screen, each started with that index as the "position"
 * extra. onCreate puts the layout into the window, then finds the three option views and registers
 * the dialog as their click listener, so taps are handled only after the dialog has been created.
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

public class GuideLayoutOfDlgIPCSet extends AlertDialog implements View.OnClickListener
{
	private Context context;
	private int position;
	private View vImage,vVideo,vIPCSet;
	private Intent intent;

	/**
	 * position indexes Config.deviceList, and HomeActivity passes 0 here.
	 */
	public GuideLayoutOfDlgIPCSet(Context context, int theme,int position)
	{
		super(context, theme);
		this.context = context;
		this.position = position;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setContentView(R.layout.dlg_ipc_sett_guidelayout);

		initUI();
		
		setListener();
	}

	private void initUI()
	{
		vImage = findViewById(R.id.ipc_set_linear1);
		vVideo = findViewById(R.id.ipc_set_linear2);
		vIPCSet = findViewById(R.id.ipc_set_linear4);
	}

	private void setListener()
	{
		vImage.setOnClickListener(this);
		vVideo.setOnClickListener(this);
		vIPCSet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ipc_set_linear1:
			dismiss();
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, ChoosePhotosActivity.class);
			context.startActivity(intent);
			dismiss();
			break;
			
		case R.id.ipc_set_linear2:
			// The video folder path is built from the chosen device's ID and only printed, so
			// position must be a valid index or get throws before the chooser opens.
			String VIDEOPATH = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "video/";
			System.out.println(VIDEOPATH);
			
			dismiss();
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, ChooseVideoActivity.class);
			context.startActivity(intent);
			dismiss();
			break;
		case R.id.ipc_set_linear4:
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(context, DerviceSettingActivity.class);
			context.startActivity(intent);
			dismiss();
			break;
		}
	}
}
