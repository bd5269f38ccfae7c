/*
 * Shows a low-battery notice for a device and vibrates once when opened. onCreate reads the
 * extras, joins DevID and devBattery with string resources into one message, and tapping the sure
 * text closes the screen.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

public class AltDlgLowBatteryInfoActivity extends Activity{
	private TextView mtextview;
	private TextView sure;
	/**
	 * Static, so these values are shared across instances and overwritten by each onCreate.
	 */
	private static String devName = null;
	private static String devID = null;
	private static String devBattery = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alt_dlg_low_battery_info);
		mtextview = (TextView)findViewById(R.id.dialog_text);
		sure = (TextView)findViewById(R.id.altdlgrequestshare_txv_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AltDlgLowBatteryInfoActivity.this.finish();
			}
		});
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		devName = bundle.getString("DevName");
		devID = bundle.getString("DevID");
		devBattery = bundle.getString("devBattery");
		// With DevID A1 and devBattery 15, the text is the device string, a colon and A1, then
		// now_battery followed by 15, then battery_charge.
		String text = getString(R.string.device) +":"+ devID + "," + getString(R.string.now_battery)+
				       devBattery + 
				       ", " + getString(R.string.battery_charge);
		mtextview.setText(text);
		vibrate();
	}
	
	// 震动
	private void vibrate() {
		Vibrator vibrator = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 200 milliseconds; this needs the VIBRATE permission.
		vibrator.vibrate(200);
	}
}
