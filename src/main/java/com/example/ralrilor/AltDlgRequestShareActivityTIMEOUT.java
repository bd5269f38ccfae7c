/*
 * Shows a full-screen alert saying that a request to the device named in the timeoutDevId extra
 * timed out. onCreate sets the text, forces the ringer on, plays the ringtone once, vibrates for
 * 10 seconds, wakes the screen and disables the keyguard. onDestroy reverses each step. Both
 * buttons only finish the activity.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.eldenor.ralrilor.R;

import java.io.IOException;

public class AltDlgRequestShareActivityTIMEOUT extends Activity{
	private MediaPlayer mMediaPlayer = null;//铃声播放
	private PowerManager.WakeLock m_wakeObj;
	private TextView mtextview,sure,cancel;
	
	private Vibrator vibrator;//震动
	private int ringerMode;
	private KeyguardManager.KeyguardLock kl;
	
	/**
	 * These are static, so they are shared by every instance and hold the extras of the latest
	 * onCreate.
	 */
	private static String  account = null;
	private static String timeoutDevId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alt_dlg_request_share);
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		cancel = (TextView) findViewById(R.id.altdlgrequestshare_txv_cancel);
		
		// Either button just closes the alert; cleanup happens in onDestroy.
		sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		account = bundle.getString("account");
		timeoutDevId = bundle.getString("timeoutDevId");
		
		// Example: timeoutDevId "d1" gives to_device + "d1" + request_timeout; a missing extra is
		// concatenated as "null".
		String str = getString(R.string.to_device) + timeoutDevId + getString(R.string.request_timeout);
    	mtextview.setText(str);
    	
    	/*设置为响铃模式*/
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Forces normal ringer mode so the ringtone is audible; onDestroy puts the user's mode back.
        ringerMode = aManager.getRingerMode();
        aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        PlaySound(this);
		
		/*震动*/
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Lasts 10000 ms unless onDestroy cancels it first.
		vibrator.vibrate(10000);
		
		/*点亮屏幕*/
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it on briefly after
		// release.
		m_wakeObj = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "");
		m_wakeObj.acquire();
		/*解锁*/
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("");
        kl.disableKeyguard();
	}
	
    @Override
    public void onDestroy() {
        // The release, the stop, the cancel, the restored ringer mode and the keyguard each pair
        // with a step in onCreate.
        m_wakeObj.release();
        if (mMediaPlayer != null){
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        }
        if(vibrator != null){
        	vibrator.cancel();
		}
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        kl.reenableKeyguard();
        super.onDestroy();
    }
	/**
	 * Plays the default ringtone once. Errors from the player are printed and swallowed, so the
	 * alert still appears.
	 */
	public void PlaySound(Context context) {  
    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);  
    if (mMediaPlayer == null) {  
    	mMediaPlayer = new MediaPlayer();  
    }  
	    try {  
	    	mMediaPlayer.setDataSource(context, alert);  
	    	mMediaPlayer.setLooping(false);  
	    	mMediaPlayer.prepare();  
	    	mMediaPlayer.start();  
	    }catch (IllegalArgumentException e){  
	    	e.printStackTrace();  
	    }catch (SecurityException e) {  
	    	e.printStackTrace();  
	    }catch (IllegalStateException e) {  
	    	e.printStackTrace();  
	    }catch (IOException e) {  
	    	e.printStackTrace();  
	    }  
	}

}
