/*
 * Shows a full-screen incoming alert for a device that appears over the lock screen, rings,
 * animates two rows of lights, and lets the user drag one button right to answer or another left
 * to dismiss. onCreate starts the ringtone, reads the device extras, loads a stored thumbnail and
 * starts two threads. One thread posts a tick to mHandler every 500 ms to advance the light
 * frames; the other posts a single timeout after 13 seconds. onTouch moves the drag copies under
 * the finger. Once a threshold is crossed, it stops the sound, sets once and isHandled, and either
 * opens PlayActivity with the same extras or finishes. The timeout, answer, dismiss and onDestroy
 * paths each stop, release and null the MediaPlayer, so whichever runs first does the release and
 * the others skip it.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WelActivity extends Activity  implements View.OnTouchListener{
	
	ViewGroup _root;
	ImageView pick;
	ImageView pick_move;
	ImageView cancel;	
	ImageView cancel_move;
	ImageView light1,light2,light3,light4,light5,light6;
	/**
	 * Frame indices into Green and Red, one per light position, started one step apart so the
	 * three lights in a row always show different frames.
	 */
	int farFrame = 0,middleFrame = 1,nearFrame = 2;
	
	int width,height;
	MediaPlayer mp = null;

	/**
	 * Set when answer or dismiss has fired, so later MOVE events cannot fire again and ACTION_UP
	 * no longer restores the buttons.
	 */
	Boolean once = false;
	/**
	 * Set on answer or dismiss so a timeout message arriving afterwards shows no toast and does
	 * not call finish.
	 */
	boolean isHandled = false;
	/**
	 * Written on the main thread in onDestroy and read by the ticker thread, so it is volatile so
	 * the loop sees the change and exits.
	 */
	volatile boolean destroyed = false;
	
	private String DID;
	private String DEVNAME;
	private String DEVID;
	private ImageView img;
	
	private String TAG = "WelActivity";
	
	int[] Green = {R.drawable.light1,R.drawable.light2,R.drawable.light3};
	int[] Red = {R.drawable.light4,R.drawable.light5,R.drawable.light6};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_HOMEKEY_DISPATCHED is applied as both value and mask, so only that bit of the
		// window flags changes.
		getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		setContentView(R.layout.activity_wel);		
		Log.i(TAG, "onCreate");

		startAlarm();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		DID = bundle.getString("did");
		DEVNAME = bundle.getString("DEVNAME");		
		try {
			// The name arrives URL-encoded in GB2312; if the charset is unsupported, the exception
			// is printed and the still-encoded name is kept and forwarded.
			DEVNAME = URLDecoder.decode(DEVNAME, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DEVID = bundle.getString("DEVID");

		_root = (ViewGroup) findViewById(R.id.root);
		
		pick = (ImageView) findViewById(R.id.pick);
		pick_move = (ImageView) findViewById(R.id.pick_move);
		// The drag copy is placed at the answer button's current coordinates before the first
		// touch.
		pickMove(pick_move,pick.getX(),pick.getY());
		cancel = (ImageView) findViewById(R.id.cancle);	
		cancel_move = (ImageView) findViewById(R.id.cancle_move);

		light1 = (ImageView) findViewById(R.id.light1);	
		light2 = (ImageView) findViewById(R.id.light2);	
		light3 = (ImageView) findViewById(R.id.light3);	
		light4 = (ImageView) findViewById(R.id.light4);	
		light5 = (ImageView) findViewById(R.id.light5);	
		light6 = (ImageView) findViewById(R.id.light6);		

		img = (ImageView) findViewById(R.id.img);
		
		
		// The thumbnail is looked up per device under
		// LoginActivity.PATH_APP/<DEVID>/thumbnail.png; if it is missing or fails to decode, the
		// layout's own image stays.
		String path = LoginActivity.PATH_APP + "/" + DEVID + "/" + "thumbnail.png";
		File mfile = new File(path);
		if(mfile.exists())
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass decodes bounds only. With inSampleSize 1 the second pass loads the
			// full-size bitmap.
			opts.inJustDecodeBounds = true;   
			BitmapFactory.decodeFile(path, opts);  
    		
			opts.inSampleSize = 1; 
			opts.inJustDecodeBounds = false;   
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

            if (bitmap != null) {
            img.setImageBitmap(bitmap);       
            }
		}
		
		WindowManager wm = this.getWindowManager();
		// Screen width is the reference for both drag thresholds and for converting the dismiss
		// finger position into a right margin.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();		

		pick.setOnTouchListener(this);
		cancel.setOnTouchListener(this);
		
		new Thread(){
			@Override
			public void run() {
				Message message;
				// Each pass sleeps 500 ms and then posts what=1, so the lights step roughly twice
				// a second until onDestroy sets destroyed.
				while(!destroyed){
					message=new Message();
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					message.what=1;
					mHandler.sendMessage(message);
				}
			}
		}.start();
		
		new Thread(){//声音播放超时
			@Override
			public void run() {
				Message message = new Message();
				try {
					sleep(13 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				message.what = 0;
				// isFinishing is checked here and again in the handler, because finish may run
				// between this check and message delivery.
				if(!isFinishing())
				{
					mHandler.sendMessage(message);
				}
			}
		}.start();		

		MyApplication.getInstance().addActivity(this);
	}

	private void startAlarm() {
		if (mp == null)
		{
			mp = new MediaPlayer();
			SharedPreferences settings = getSharedPreferences("sanzhonghuichuang",
					MODE_APPEND);
			// A custom ringtone URI saved under mCustomRingtone is used; without one, the system
			// default ringtone URI is used.
			String mUri = settings.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
			Uri uri_temp = Uri.parse(mUri);

			// Any setup failure is only printed, so the alert continues silently with mp still
			// assigned.
			try
			{
				mp.setDataSource(this, uri_temp);
				// The ringtone loops until the timeout, pick, cancel or onDestroy stops it.
				mp.setLooping(true);
				mp.prepare();
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					
					@Override
					public void onPrepared(MediaPlayer player)
					{
						// Starts only the player this listener was made for, not one created later
						// after mp was reassigned.
						if (mp == player)
							mp.start();
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}	

	public Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// what=0 is the 13-second timeout and what=1 is the animation tick; other values are
			// ignored.
			if (msg.what == 0)
			{	
				if(!isFinishing() && !isHandled)
				{
					Toast.makeText(WelActivity.this,
							getString(R.string.operation_timeout),
							Toast.LENGTH_SHORT).show();
					
					if (mp != null)
					{
						mp.stop();
						mp.release();
						mp = null;
					}
					finish();
				}
			}
			else if (msg.what == 1) {

				// Every index steps modulo 3: from 0,1,2 the first tick gives 1,2,0, so light3,
				// light2 and light1 show Green[1], Green[2] and Green[0].
				farFrame = (farFrame+1) % 3;	
				middleFrame = (middleFrame+1) % 3;	
				nearFrame = (nearFrame+1) % 3;
	
				light3.setImageResource(Green[farFrame]);
				light2.setImageResource(Green[middleFrame]);
				light1.setImageResource(Green[nearFrame]);

				light6.setImageResource(Red[farFrame]);
				light5.setImageResource(Red[middleFrame]);
				light4.setImageResource(Red[nearFrame]);

			}			


		};
	};
	
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    //禁用返回和home键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Returning true for every key code marks each key press as handled, so the default
    	// Activity handling, such as back finishing the screen, does not run.
    	return true;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Raw coordinates are screen-based, which matches the width threshold and the margins set
		// in pickMove and cancelMove.
		int X = (int) event.getRawX();
		int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			if (v.getId() == R.id.pick) {
				pick.setVisibility(View.INVISIBLE);	
				
		        light1.setVisibility(View.INVISIBLE);
		        light2.setVisibility(View.INVISIBLE);		
		        light3.setVisibility(View.INVISIBLE);			

	        } else if(v.getId() == R.id.cancle){
				cancel.setVisibility(View.INVISIBLE);
				
		        light4.setVisibility(View.INVISIBLE);
		        light5.setVisibility(View.INVISIBLE);		
		        light6.setVisibility(View.INVISIBLE);	        	
			}		
			// Each touch down on either button gives a 200 ms buzz as feedback.
			vibrate();			
			break;
		case MotionEvent.ACTION_UP:
			if(!once)
			{
				if (v.getId() == R.id.pick) {
					pick_move.setVisibility(View.GONE);	
					pick.setVisibility(View.VISIBLE);		
			        light1.setVisibility(View.VISIBLE);
			        light2.setVisibility(View.VISIBLE);		
			        light3.setVisibility(View.VISIBLE);	
				} else if(v.getId() == R.id.cancle){
					cancel_move.setVisibility(View.GONE);	
					cancel.setVisibility(View.VISIBLE);
			        light4.setVisibility(View.VISIBLE);
			        light5.setVisibility(View.VISIBLE);		
			        light6.setVisibility(View.VISIBLE);	   
				}	
			}

			break;
		case MotionEvent.ACTION_MOVE:
			int x=0;
			if(v.getId() == R.id.pick){
				pickMove(pick_move,X,Y);
				// An x of 0 is treated as "not yet positioned" and hides the copy. Because
				// setLayoutParams only requests a layout, getX may still reflect the previous
				// layout pass.
				if(pick_move.getX() == 0)
					pick_move.setVisibility(View.INVISIBLE);
				else
					pick_move.setVisibility(View.VISIBLE);
				x = (int) pick_move.getX();	
			}else if(v.getId() == R.id.cancle){
				cancelMove(cancel_move,X,Y);
				if(cancel_move.getX() == 0)
					cancel_move.setVisibility(View.INVISIBLE);
				else
					cancel_move.setVisibility(View.VISIBLE);
				x = (int) cancel_move.getX();			
			}
			
			// Answer fires when the copy's left edge plus 150 passes mid-screen: with width 1080,
			// x must exceed 390.
			if(v.getId() == R.id.pick && x+150 > width/2)
			{
				
			  	if(!once) {
			  		Log.i(TAG, "PlayActivity.class");
					pick.setVisibility(View.INVISIBLE);	
					
			        light1.setVisibility(View.INVISIBLE);
			        light2.setVisibility(View.INVISIBLE);		
			        light3.setVisibility(View.INVISIBLE);
			        
			  		once=true;
					if (mp != null)
					{
						mp.stop();
						mp.release();
						mp = null;
					}			  		
					vibrate();
					isHandled = true;
					Intent intent = new Intent(WelActivity.this,PlayActivity.class);		
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("DEVID", DEVID);
					intent.putExtra("did", DID);
					intent.putExtra("DEVNAME", DEVNAME);
					startActivity(intent);							
				}
			}
			
			else if (v.getId() == R.id.cancle && x < width/2 && x!=0) {
			  	if(!once) {
			  		Log.i(TAG, "this.finish()");
			        light4.setVisibility(View.INVISIBLE);
			        light5.setVisibility(View.INVISIBLE);		
			        light6.setVisibility(View.INVISIBLE);
					cancel.setVisibility(View.INVISIBLE);
			  		once=true;
					if (mp != null)
					{
						mp.stop();
						mp.release();
						mp = null;
					}					
					vibrate();
			  		isHandled = true;
					finish();
				}		
			}
			break;
		}
		_root.invalidate();

		return true;
	}

	
    
	private void pickMove(View view,float rawX,float rawY)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// The copy is centred horizontally on the finger, with the finger three quarters of the
		// way down it.
		layoutParams.leftMargin = (int)rawX - pick_move.getWidth() / 2;
		layoutParams.topMargin = (int)rawY - pick_move.getHeight() / 4  * 3;
		view.setLayoutParams(layoutParams);
	}
	
	private void cancelMove(View view,float rawX,float rawY)
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		// Anchored by its right margin: with width 1080, rawX 700 and copy width 200, the margin
		// is 280.
		layoutParams.rightMargin = width - (int)rawX - cancel_move.getWidth()/2;
		layoutParams.topMargin = (int)rawY - cancel_move.getHeight()/ 4 * 3;
		
		view.setLayoutParams(layoutParams);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator)WelActivity.this  
				.getSystemService(Service.VIBRATOR_SERVICE);  
	  vibrator.vibrate(200) ;
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
   	 
        // Both branches below are empty, so every key event goes on to super, which in turn calls
        // onKeyDown.
        Log.i(TAG, "Page01 -->onKeyDown: keyCode: " + event.getKeyCode());

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            // back key: passed on unchanged
        }else if(event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_DOWN) {
            // home key: passed on unchanged
        }
        return super.dispatchKeyEvent(event);
    }	
    
	@Override
	protected void onPause()
	{	
		Log.i(TAG, "onPause");
		super.onPause();
	}	

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		Log.i(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		// Setting the flag stops the ticker loop after its current sleep; the player is released
		// here only if no earlier path already did it.
		destroyed = true;
		if (mp != null)
		{
			mp.stop();
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

}
