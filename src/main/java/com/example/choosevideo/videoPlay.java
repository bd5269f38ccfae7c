/*
 * Plays one file from a list passed in by intent and lets the user step to the previous or next
 * item. A VideoView plays the file; a seek bar follows playback through a polling thread started
 * each time the video is prepared, and dragging the bar seeks. The top and bottom bars hide five
 * seconds after each start via a handler message, and a single tap toggles them. Vertical drags on
 * the right half of the screen step the music volume, and on the left half step window brightness
 * in units of 30 out of 255.
 */
package com.example.choosevideo;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.eldenor.ralrilor.R;

import java.util.List;

public class videoPlay extends Activity {

	/**
	 * Minimum vertical travel in pixels from the drag's start before a scroll counts as a volume
	 * or brightness gesture.
	 */
	private static final int MIN_MOVE = 100;
	public RelativeLayout top;
	public RelativeLayout controller;
	public ImageView play;
	public ImageView stop;
	public SeekBar seekBar;
	public String videoPath;
	public VideoView video;
	private AudioManager aManager; 
	/**
	 * Screen size read at creation; width splits the screen into the volume half and the
	 * brightness half.
	 */
	int width,height;
	int position;
	List<VideoItem> dataList;
	TextView video_name;

	boolean isplay = false;
	boolean isclosed = false;
	/**
	 * Set once a brightness-limit toast has shown, so repeated scroll events at the limit show it
	 * only once; any step away from the limit clears it.
	 */
	boolean Once = false;
	/** The progress poller of the latest preparation; onDestroy clears it. */
	volatile Thread poller;

	private MySeekBarChangeListener seekBarChangeListener;
	private MyVideoListener videoListener;
	private MyGestureListener mgListener;
	private GestureDetector mDetector;

	/**
	 * Created on the main thread, so messages sent from the timer threads run their view changes
	 * there; message 0 hides both bars and marks them closed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			if (msg.what == 0) {
				controller.setVisibility(View.GONE);
				top.setVisibility(View.GONE);
				isclosed = true;
			}
		};
	};

	public void goBack(View view) {
		finish();
	}

	public void clickVideo(View view) {
		if (view.getId() == R.id.video_stop) {
			video.pause();
			play.setVisibility(View.VISIBLE);
			stop.setVisibility(View.GONE);
			isplay = false;
		} else if (view.getId() == R.id.video_play) {
			video.start();
			play.setVisibility(View.GONE);
			stop.setVisibility(View.VISIBLE);
			isplay = true;
		} else if(view.getId() == R.id.forward) {
			// The forward button steps back one item; at position 0 there is no earlier item, so a
			// toast shows instead.
			if(position-1!=-1){
				position--;
				video.pause();
				// Clearing the bar first matters because onPrepared seeks the newly prepared file
				// to the bar's progress whenever it exceeds 10.
				seekBar.setProgress(0);
				video.seekTo(0);
				videoPath=dataList.get(position).videoPath;
				video.setVideoURI(Uri.parse(videoPath));
				video_name.setText(dataList.get(position).videoName);
				playVideo();
			}else{
				Toast.makeText(this, R.string.fisrt_video, Toast.LENGTH_SHORT).show();
			}
		}else if(view.getId() == R.id.next) {
			// Stops at the last index; with 3 items, position 2 shows the toast.
			if(position+1!=dataList.size()){
				position++;
				video.pause();
				seekBar.setProgress(0);
				video.seekTo(0);
				videoPath=dataList.get(position).videoPath;
				video.setVideoURI(Uri.parse(videoPath));
				video_name.setText(dataList.get(position).videoName);
				playVideo();
			}else{
				Toast.makeText(this, R.string.no_next_video, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play);
	
		aManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE);//声音 
		brightness=getScreenBrightness(this);//屏幕亮度
		
		final WindowManager wm = this.getWindowManager(); 
		width = wm.getDefaultDisplay().getWidth(); 
		height = wm.getDefaultDisplay().getHeight();
	
		// Get the video list, current position and its path
		Intent inte = this.getIntent();
		// Position defaults to 0; the list must be present and the position inside it, since the
		// path is read right away.
		position=inte.getIntExtra("Position", 0);
		dataList=(List<VideoItem>) inte.getSerializableExtra("List");
		videoPath = dataList.get(position).videoPath;

		initView();
	}

	private void initView() {

		video = (VideoView) findViewById(R.id.content_video);
		seekBar = (SeekBar) findViewById(R.id.sb_detail_play_progress);
		play = (ImageView) findViewById(R.id.video_play);
		stop = (ImageView) findViewById(R.id.video_stop);
		top = (RelativeLayout) findViewById(R.id.top);
		controller = (RelativeLayout) findViewById(R.id.controler);
		video_name=(TextView) findViewById(R.id.video_name);

		video.setVideoURI(Uri.parse(videoPath));
		video_name.setText(dataList.get(position).videoName);

		video.setKeepScreenOn(true);

		seekBarChangeListener = new MySeekBarChangeListener();
		this.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		videoListener = new MyVideoListener();
		video.setOnPreparedListener(videoListener);
		mgListener = new MyGestureListener();
		mDetector = new GestureDetector(this, mgListener);

		playVideo();
	}

	/**
	 * Each call starts its own five-second timer thread, so quick steps through the list queue
	 * several hide messages, and the earliest to fire hides the bars.
	 */
	private void playVideo() {
		
		video.start();
		play.setVisibility(View.GONE);
		stop.setVisibility(View.VISIBLE);

		// hide the controls after 5 seconds
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Thread.sleep(5000);
					Message msg = Message.obtain();
					msg.what = 0;
					mHandler.sendMessage(msg);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	int brightness;
	
	//设置当前窗口的屏幕亮度值 0-255  
    public static void setBrightness(Activity activity, int brightness) {  
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();  
        // Scales the 0–255 value to the window's 0–1 range, e.g. 255 gives 1.0 and 128 about 0.5;
        // only this window's attributes change.
        lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);  
        activity.getWindow().setAttributes(lp);  
    }  
  
    //获取当前系统的屏幕亮度值 0-255  
    public static int getScreenBrightness(Activity activity) {  
        // Stays 0 when the setting cannot be read.
        int nowBrightnessValue = 0;  
        ContentResolver resolver = activity.getContentResolver();  
        try {  
            nowBrightnessValue = android.provider.Settings.System.getInt(  
                    resolver, Settings.System.SCREEN_BRIGHTNESS);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return nowBrightnessValue;  
    }  
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field ends the poller's loop, which runs only while the field still refers
		// to that thread; it stops after its current 500 ms sleep.
		poller = null;
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
		
            // e1 is the down event and e2 the current one, and onScroll repeats during a drag, so
            // once the finger is 100 px past its start every further scroll event steps again.
            // Both points must lie on the same half.
            if(e2.getX() >width/2 && e1.getX() >width/2 && e1.getY() > e2.getY() && e1.getY() - e2.getY() > MIN_MOVE)  
            {  
        		aManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FX_FOCUS_NAVIGATION_UP);//提高音量
            }  
            else if( e2.getX() >width/2 && e1.getX() >width/2 && e1.getY() < e2.getY() && e2.getY() - e1.getY() > MIN_MOVE)  
            {  
            	aManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FX_FOCUS_NAVIGATION_UP);//降低音量
            }  
              
            else if(e2.getX() <width/2 && e1.getX() <width/2 && e1.getY() > e2.getY() && e1.getY() - e2.getY() > MIN_MOVE)  
            {  
            	// Rising: each step adds 30 while below 255, e.g. 200 becomes 230; at 255 or more
            	// it is pinned to 255 and the maximum toast shows once.
            	if(brightness<255){
            		Once=false;
            		brightness+=30;
            	}
            	else{
            		brightness=255;
            		if(Once==false){
            			Once=true;
            			Toast.makeText(videoPlay.this, R.string.bright_max, Toast.LENGTH_SHORT).show();
            		}
            	}
            	setBrightness(videoPlay.this, brightness);
            }  
            else if( e2.getX() <width/2 && e1.getX() <width/2 && e1.getY() < e2.getY() && e2.getY() - e1.getY() > MIN_MOVE)  
            {  
            	
            	// Falling: each step takes 30 off, e.g. 100 becomes 70; values under 30 drop
            	// straight to 1, the floor, where the minimum toast shows once.
            	if(brightness>=30)
            		brightness-=30;
            	else 
            		brightness=1;
            	
            	if(brightness >1){
            		Once=false;
            		setBrightness(videoPlay.this, brightness);
            	}
            	else{
            		setBrightness(videoPlay.this, 1);
            		if(Once==false){
            			Once=true;
            			Toast.makeText(videoPlay.this, R.string.bright_mini, Toast.LENGTH_SHORT).show();
            		}
            	}
            	
            }  
            return true ;  
		}

		// 点击事件
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Each tap flips the bars between shown and hidden and, either way, matches the play
			// and pause icons to isplay.
			if (!isclosed) {
				top.setVisibility(View.GONE);
				controller.setVisibility(View.GONE);

			} else {
				top.setVisibility(View.VISIBLE);
				controller.setVisibility(View.VISIBLE);
			}
			isclosed = !isclosed;

			if (isplay) {
				stop.setVisibility(View.VISIBLE);
				play.setVisibility(View.GONE);
			} else {
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
			}

			return true;
		}
	}

	private class MyVideoListener implements
			MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mP) {
			seekBar.setVisibility(View.VISIBLE);
			isplay = true;
			// Starts from 0, then jumps to the bar's current progress if that is past 10 ms; the
			// bar's maximum is then set to the duration so progress and seekTo share milliseconds.
			video.seekTo(0);
			if (seekBar.getProgress() > 10) {
				video.seekTo(seekBar.getProgress());
			}
			seekBar.setMax(video.getDuration());
			// Polls every 500 ms until the next preparation starts another poller or the screen
			// is destroyed.
			poller = new Thread() {
				public void run() {
					try {
						// keeps polling; progress is only updated while playing
						while (poller == this) {
							if (isplay) {
								int current = video.getCurrentPosition();
								seekBar.setProgress(current);
							}
							sleep(500);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The field already points at this thread, so any earlier poller sees a different one
			// and exits after its next sleep.
			poller.start();
		}
	}

	private class MySeekBarChangeListener implements
			SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = videoPlay.this.seekBar.getProgress();
			// While playing, releasing the bar only seeks; when stopped, it restarts playback,
			// seeks and marks it playing.
			if (video != null && video.isPlaying()) {
				video.seekTo(progress);
			} else if (isplay == false) {
				video.start();
				play.setVisibility(View.GONE);
				stop.setVisibility(View.VISIBLE);
				video.seekTo(progress);
				isplay = true;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// full play
			if (progress >= seekBar.getMax()) {
				// Reaching the maximum, by polling or by dragging to the end, rewinds to 0, pauses
				// and shows the play icon.
				seekBar.setProgress(0);
				video.pause();
				video.seekTo(0);
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.GONE);
				isplay = false;
			}
		}
	}
}
