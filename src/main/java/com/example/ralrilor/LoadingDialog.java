package com.example.ralrilor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

/**
 * A small dialog with a spinner and a message, shown while a request is under way.
 */
public class LoadingDialog extends Dialog
{
	private String msg;

	public LoadingDialog(Context context, String msg)
	{
		super(context, R.style.dialog);
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		((TextView) findViewById(R.id.loading_txv_msg)).setText(msg);
		setCanceledOnTouchOutside(false);
	}
}
