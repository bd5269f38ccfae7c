/*
 * Runs one incoming call from a door device, from ringing through live video. On create it shows
 * the call screen, and WaitThread rings and animates the lights until the user drags the answer
 * handle right, drags the reject handle left, or 26 beats pass. Answering starts P2P on a worker
 * thread, then VideoLoopThread, recvVenc and audio output, and asks for the battery level. Control
 * buttons are wired only when the first frame has decoded. Worker threads never touch views; they
 * post MSG_ codes to the handler, which does every UI change on the main thread. The exit button
 * and onDestroy both stop the threads, disconnect and leave the app.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Aout;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * onClick serves the control buttons. onTouch serves the answer and reject handles on the call
 * screen.
 */
@SuppressLint("NewApi")
public class PlayActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Codes posted to the handler by worker threads, timers and the answer flow. Each one maps to
	 * a case in handleMessage, where the matching view change runs on the main thread.
	 */
	private static final int MSG_P2P_FAIL    = 2;//P2P连接失败
	private static final int MSG_SNAP_SUCCESS= 3;//拍照成功
	private static final int MSG_ERCV_SUCCESS= 4;//解码视频帧成功
	private static final int MSG_RECORD_FAIL = 5;//录像失败
	private static final int MSG_RECORD_SUCCESS = 6;//录像成功
	private static final int MSG_SOCK = 7;
	private static final int MSG_LOGIN_FAIL = 8;//没有联网！
	private static final int MSG_GET_PWD = 9;//弹出密码对话框
	private static final int MSG_VERSION_OK = 10;//有新版本
	private static final int MSG_VERSION_ERR = 11;//已经是最新版本
	private static final int MSG_SHOW_LAYOUT = 12;
	private static final int MSG_HIDE_LAYOUT = 13;
	private static final int MSG_BATTERY_CHANGE = 14;//电量显示
	private static final int MSG_WIFI_CHANGE = 21;//wifi信号显示
	private static final int MSG_BATTERY_NOTE = 15;//电量警告
	private static final int MSG_AUDIO_PLAY = 16;
	private static final int MSG_AUDIO_STOP = 17;
	private static final int MSG_AUDIO_FAILED = 18;
	private static final int MSG_WAIT_BEAT = 19;
	private static final int MSG_WAIT_TIMEOUT = 20;
	
	private ImageView  mImgScreen;
	private ImageView  btnSnap;
	private ImageView  btnRecord;
	private ImageView  btnExit;
	private ImageView  btnSetting;
	private ImageView  btnAudio;
	private ImageView  btnSpeak;
	private ProgressBar progressBar;
	private SurfaceHolder surfaceHolder;
	private Chronometer tv_timer;
	private SurfaceView surfaceView;
	private RelativeLayout mRelativeLayout;
	private FrameLayout videoLayout;
	private RelativeLayout myRelativeLayout;
	/**
	 * Non-null only while the speak button is held. ButtonListener creates it on press and joins
	 * and clears it on release, so at most one capture thread runs.
	 */
	private RecordThread recordThread = null;
	/**
	 * Guards pixelW and pixelH. surfaceChanged writes them, and the two drawing threads read them
	 * to build their destination rectangle, so each drawer sees a matching width and height.
	 */
	private Lock lock;
	private LoadingDialog loadingDlg;
	private ImageView battery0,wifi0;
	private TextView  mTitle;
	private Aout     mAout = null;	
	/**
	 * Copied from the video frame's layout params in onCreate. onConfigurationChanged puts them
	 * back when the screen returns to portrait.
	 */
	private int      portraitWidth, portraitHeight;
	/**
	 * Current surface size from surfaceChanged. Every frame is scaled to fill exactly this
	 * rectangle.
	 */
	private int      pixelW, pixelH;
	/**
	 * True while device audio counts as on. music_mute picks its command from it, and only
	 * MSG_AUDIO_PLAY and MSG_AUDIO_STOP change it, so a failed request leaves it as it was.
	 */
	private boolean isAudio = true;

	/**
	 * ralrilor width and height
	 */
	private int BMP_HD_WIDTH  = 640;
	/**
	 * The same size is handed to JNI.record and used to allocate the frame buffer and bitmap.
	 */
	private int BMP_HD_HEIGHT = 480;
	

	/**
	 * Stays -1 until P2Pconnect succeeds in the answer thread. Every later JNI call passes the
	 * value it holds.
	 */
	private int sessionId = -1;
	/**
	 * Passed unchanged to JNI.P2Pinit when the call is answered.
	 */
	private String INITSTRING = "EBGIEABAKJJFHPJPEKGGENENHIMHGHNDGMEGALCEBOINLNLGCCBGCCOBGHLGJJKPAHMBLCCNOBMOAJDNJHNHIFAP";
	
	//default path on phone
	private String PATH_SNAP_PHONE = "";
	/**
	 * Built in onCreate as PATH_SNAP_PHONE + "pic/<yyyyMMdd>/". saveSnapshot writes into it.
	 */
	private String PATH_CAPTURE_PHONE = "";
	/**
	 * Built in onCreate as PATH_SNAP_PHONE + "video/<yyyyMMdd>/". Each recording is saved there as
	 * <HHmmss>.mp4.
	 */
	private String PATH_VIDEO_PHONE = "";
	/**
	 * DID is what P2Pconnect receives. DEVID names the per-device folder and fills the XML
	 * requests.
	 */
	private String DID = "";
	private String DEVNAME = "";
	private String DEVID = "";
	
	/**
	 * startTimer builds a new pair on every call, because a cancelled Timer cannot schedule again.
	 */
	private Timer   mTimer = null;  
	private TimerTask mTimerTask = null;
	
	/**
	 * Set by the first surfaceChanged, so ThumbnailThread starts only once per activity even if
	 * the surface changes size later.
	 */
	private boolean overSurFaceView = false;
	/**
	 * Set when the call is answered. Only then do taps on the video surface bring up the bottom
	 * controls.
	 */
	private boolean isPlayActivityActive = false ;
	private boolean isMute = true; // 是否静音
	/**
	 * The UI thread sets it on snap. VideoLoopThread saves the bitmap on its next decoded frame
	 * and clears it.
	 */
	private boolean capture = false; 
	/**
	 * True from the start of recording until stop, exit or onDestroy. Those three paths call
	 * JNI.stopRecord only while it is true.
	 */
	private boolean isRecord = false;
	private IntentFilter intentFilter;
	private BroadcastReceiver broadcastReceiver;
	private TextView speedView;
	
	//铃声
	private MediaPlayer mp_wel = null;
	
	/**
	 * Written by recordAudio. RecordThread sizes its buffer from it and sends only reads that fill
	 * the whole buffer.
	 */
	private int recBufSize;
	
	private ImageView pick,cancel,pick_move,cancel_move;
	private ImageView light1,light2,light3,light4,light5,light6;//呼叫呼吸灯
	/**
	 * Screen width in pixels, read in onCreate. The slide checks compare handle positions with
	 * width/2, and cancelMove uses it to turn a finger x into a right margin.
	 */
	int width;
	/**
	 * Indices into Green and Red. They start at 0, 1 and 2 and each beat adds one mod 3, so the
	 * three lights always show three different frames in rotation: after one beat they are 1, 2,
	 * 0.
	 */
	int farFrame = 0;
	int middleFrame = 1;
	int nearFrame = 2;
	/**
	 * Becomes true once a slide has answered or rejected. After that, moves and lifts no longer
	 * move the handles or start a second answer.
	 */
	private boolean once=false;
	private ViewGroup welcomeLayout;
	private ViewGroup playLayout;
	/**
	 * The ringing thread. Answer, reject and onDestroy clear its flag and join it, and its own
	 * timeout path is skipped once the flag is cleared.
	 */
	private WaitThread waitLoop = null;
	
	private String TAG="PlayActivity";
	
	private boolean isScreenOn= false;
	
	/**
	 * Snap, record, setting, music_mute, btn_unlock and speak get listeners only in
	 * MSG_ERCV_SUCCESS. full_screen and exit are wired in onCreate.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_setting:
			// 检查固件版本
			showLoading("");
			// Fetches the newest version with command '5' and keeps it in newVersion through
			// parseVersionXml, then asks the device for its own version and compares the two.
			// Every outcome posts a message whose handler case dismisses the loading dialog.
			new Thread()
			{
				public void run()
				{
					String xmlStr  = getStrOfversion(DEVID);
					char cmd = '5';
					String result  = JNI.getString(cmd ,xmlStr,xmlStr.length());
					if(result==null)//断网了！
					{
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}
					else{  
						int code=parseVersionXml(result);						
						if(code!=0)
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						else{
							cmd = '5';
							String string = "0";
							oldVersion= JNI.cmdFromP2P(sessionId, 4, cmd, string, string.length());
							if(oldVersion == null)
								 handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							else{
								// Both strings are trimmed, so "1.2" and "1.2 " count as the same
								// version and no update is offered.
								if(oldVersion.trim().equals(newVersion.trim()))//两个版本号一致 不自动更新
									 handler.sendMessage(handler.obtainMessage(MSG_VERSION_ERR));
								else
									 handler.sendMessage(handler.obtainMessage(MSG_VERSION_OK));
							}							
						}
							
					}
				}
			}.start();  	
    		
			break;
		case R.id.btn_unlock:
			// Fetches the device's app unlock password. No reply or a non-zero Result ends in
			// MSG_LOGIN_FAIL, which also closes the loading dialog; otherwise MSG_GET_PWD asks for it.
			showLoading("");
			new Thread()
			{
				public void run()
				{
					String xmlStr  = getStrOfLockPwd(DEVID);
					String result  = JNI.getString('w' ,xmlStr,xmlStr.length());
					if(result==null || parseXml(result)!=0)
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					else
						handler.sendMessage(handler.obtainMessage(MSG_GET_PWD));
				}
			}.start();
			break;
		// Requests the orientation opposite to the current one. onConfigurationChanged resizes the
		// video area for the new orientation.
		case R.id.full_screen:
				if(isScreenPortrait()) {//竖屏
					mImgScreen.setImageResource(R.drawable.screen);
					 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置成横屏
				}else{//横屏
					mImgScreen.setImageResource(R.drawable.full_screen);
					 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置成竖屏
				}

			break;	
			
		// With audio on it sends command 50 and stops local playback once a reply comes. With
		// audio off it sends command 49 and restarts playback. A null reply changes nothing and
		// only closes the loading dialog.
		case R.id.music_mute:
			showLoading("");    
			new Thread()
			{
				public void run()
				{
					if (isAudio == true){
						String string = "0";
						String mstr = JNI.cmdFromP2P(sessionId, 4, (char) 50, string, string.length());
						if(mstr != null){
							System.out.println("mstr : " + mstr);
							if(mAout != null) mAout.stop();
							handler.sendMessage(handler.obtainMessage(MSG_AUDIO_STOP));	
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_AUDIO_FAILED));
						}
					}else{
						String string = "0";
						String mstr = JNI.cmdFromP2P(sessionId, 4, (char) 49 , string, string.length());
						if(mstr != null){	
							System.out.println("mstr : " + mstr);
							if(mAout != null) mAout.playBuffer();
							handler.sendMessage(handler.obtainMessage(MSG_AUDIO_PLAY));	
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_AUDIO_FAILED));
						}
					}	       
				}
			}.start();  	
			
			break;
		
		case R.id.btn_snap:
			// No file is written here. VideoLoopThread saves on its next decoded frame, and
			// MSG_SNAP_SUCCESS reports it.
			capture = true;//让decode线程进行拍照
			
			MediaPlayer mp = MediaPlayer.create(PlayActivity.this, R.raw.camera_click);
			if (mp != null) {
				try {
					mp.setLooping(false);
					// The shutter-sound player releases itself when it finishes, because this
					// method keeps no reference to it.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mp.start();
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			
			break;
		case R.id.btn_record:
			if(isRecord == true)//停止录像
			{
				// The button stays unclickable until MSG_RECORD_SUCCESS arrives, which is posted
				// only after the recording thread's JNI.record call has returned.
				btnRecord.setClickable(false);
				isRecord = false;
				tv_timer.setBase(SystemClock.elapsedRealtime());//计时器清零
				tv_timer.setVisibility(View.GONE);
				JNI.stopRecord();
			}
			else//开始录像
			{
				isRecord = true;
				tv_timer.setBase(SystemClock.elapsedRealtime());//计时器清零  
				tv_timer.start();  
				tv_timer.setVisibility(View.VISIBLE);
				btnRecord.setImageResource(R.drawable.ic_record_pressed);
				new Thread()//启动录像线程
				{
					public void run()
					{
						// Files are named by hour, minute and second inside the daily video
						// folder, so two recordings started in the same second share a path.
						SimpleDateFormat   formatter=new SimpleDateFormat   ("HHmmss");
			            Date   curDate =new Date(System.currentTimeMillis());
			           String mstr= formatter.format(curDate);
						JNI.record(PATH_VIDEO_PHONE+mstr+".mp4",BMP_HD_WIDTH, BMP_HD_HEIGHT);
						handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
					}
				}.start();
			}							
			break;
		case R.id.btn_exit:
			// Disconnects first, then stops any recording, releases audio and stops the video loop
			// before leaving the app. onDestroy runs the same steps.
			JNI.P2PDisconnect(sessionId);//释放P2P所有资源
			if(isRecord == true)
			{
				isRecord = false;
				JNI.stopRecord();
			}
				 
			if (mAout != null) {
				mAout.release();
				mAout = null;
			}
			
			// recvLoop is joined only inside this check, because both threads are created together
			// once P2Pconnect succeeds. The joins return only when each thread's work has ended.
			if (videoLoop != null) {
				videoLoop.isRunning = false;		
				try {
					videoLoop.join();
					recvLoop.join();
				} catch (InterruptedException e) {
					e.printStackTrace();					
				}
				videoLoop = null ;
				recvLoop = null;
			}
	
			MyApplication.getInstance().exit();

			break;
		default:
			break;
		}		
	}
	
	private boolean isScreenPortrait() {
	    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Push-to-talk on btn_speak. Pressing silences the ringer and starts a RecordThread; lifting
	 * restores the normal ringer, stops that thread and waits for it. The null checks keep extra
	 * presses or lifts from starting a second thread or joining a missing one.
	 */
	class ButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent me) {
			if(v.getId() == R.id.btn_speak)
			{
				if(me.getAction() == MotionEvent.ACTION_UP)
				{
					System.out.println("cancel button ---> cancel");
					if(recordThread != null)
					{
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						recordThread.isStart = false;
						try {
							recordThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						recordThread = null;
					}
				}
				if(me.getAction() == MotionEvent.ACTION_DOWN)
				{
					System.out.println("cancel button ---> down");
					if(recordThread == null)
					{
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						recordThread = new RecordThread();
						recordThread.isStart = true;
						recordThread.start();
					}
				}
				return false;
			}			
			return false;
		}
	}
	
	/**
	 * Captures microphone audio through recordAudio, which opens 8 kHz, mono, 16-bit PCM. Each
	 * full buffer goes to JNI.encodeAudioG711 with the session and channel 2; a short read is
	 * dropped. isStart is volatile, so clearing it on the UI thread ends the loop at the next
	 * read.
	 */
	class RecordThread extends Thread {
		
		volatile boolean isStart;
		public void run() {
			// recBufSize still holds the value from the onCreate probe, and recordAudio recomputes
			// it with the same arguments just below.
			byte buf[] = new byte[recBufSize];
			AudioRecord mRecorder = recordAudio();
			if(mRecorder != null){				
				System.out.println("AudioRecord startRecording");
				mRecorder.startRecording();
				while( isStart ){
					int bufferReadResult = mRecorder.read(buf, 0, recBufSize);
					System.out.println("bufferReadResult:" + bufferReadResult);
					System.out.println("recBufSize:" + recBufSize);
					if (bufferReadResult == recBufSize) {
						System.out.println("encodeAudioG711");
						JNI.encodeAudioG711(sessionId, 2, buf, recBufSize);
					}
				}
				mRecorder.stop();
				mRecorder.release();
			}else{
				System.out.println("AudioRecord null");
			}
		}		
	}
	
	//视频显示帧处理
	private VideoLoopThread videoLoop = null;
	/**
	 * Polls the native decoder. A positive return means a frame sits in byteBuf; the thread copies
	 * it into the bitmap and draws it scaled to the surface. With no frame it sleeps 5 ms and
	 * polls again.
	 */
	private class VideoLoopThread extends Thread
	{
		private Canvas canvas;
		private RectF rectF;
		private Bitmap frameBitmap;
		private ByteBuffer byteBuf;
        private volatile boolean isRunning = true, beRecvFrame, isSnap;
        
		@Override
		public void run()
		{
			// RGB_565 uses 2 bytes a pixel, so the buffer holds exactly one frame: 640 * 480 * 2 =
			// 614,400 bytes. copyPixelsFromBuffer needs at least that many.
			byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH*BMP_HD_HEIGHT*2);	
			frameBitmap = Bitmap.createBitmap(BMP_HD_WIDTH, BMP_HD_HEIGHT, Bitmap.Config.RGB_565);
			
			rectF = new RectF();				
			isSnap = false;
			beRecvFrame = false;
			while (isRunning) {				
				int nRet = JNI.getFrame(byteBuf);
				if (nRet > 0) {
					// beRecvFrame makes MSG_ERCV_SUCCESS go out once per run, on the first frame,
					// which wires the control buttons.
					if(!beRecvFrame)
					{
						beRecvFrame = true;
						handler.sendMessage(handler.obtainMessage(MSG_ERCV_SUCCESS));	
					}
					// The bitmap is saved before this frame's pixels are copied in, so the
					// snapshot holds the frame drawn on the previous pass.
					if (capture)//拍照
					{
						 saveSnapshot(frameBitmap);
						 capture = false;
						
					} 
					long start = System.currentTimeMillis();
					frameBitmap.copyPixelsFromBuffer(byteBuf);
					// copyPixelsFromBuffer moves the buffer position forward. Rewinding to 0 lets
					// the next getFrame and copy start at the first pixel.
					byteBuf.position(0);					
					// Only the first decoded frame of each run is written as thumbnail.png.
					// ThumbnailThread shows that file the next time the screen opens, before live
					// video arrives.
					if (!isSnap) {
						savePhotoImage(frameBitmap);
						isSnap = true;
					}
					
					// Only the surface size is read under the lock. Drawing is serialized
					// separately by the synchronized block below.
					lock.lock();
					rectF.set(0, 0, pixelW, pixelH);
					lock.unlock();
					// Both this thread and ThumbnailThread lock the canvas of the same holder.
					// Synchronizing on it keeps them from drawing at the same time.
					synchronized (surfaceHolder) { 
						// A destroyed surface is skipped, and so is a null canvas from lockCanvas,
						// so that frame is not shown.
						if (surfaceHolder.getSurface().isValid()) {
							canvas = surfaceHolder.lockCanvas(); 
							if(canvas != null) {
								canvas.drawBitmap(frameBitmap, null, rectF, null);
								surfaceHolder.unlockCanvasAndPost(canvas); 
							}
							
						}
					}
					long end = System.currentTimeMillis();
					int diff = (int)(end - start);
					//保持视频画面的流畅度
					while(diff <= 55 && isRunning)
					{
						diff = (int)(System.currentTimeMillis() - start);
						Thread.yield();
					}
				}
				else
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The bitmap is recycled only after the loop has ended, so no draw can still be using
			// it.
			frameBitmap.recycle();
		}

	
	}
	 
	/**
	 * Runs JNI.recvVencFromP2P for the current session on its own thread. Teardown joins this
	 * thread, so it waits for that native call to return.
	 */
	private class recvVenc extends Thread {
		@Override
		public void run() {
			JNI.recvVencFromP2P(sessionId, 0);
		}		
	}
	

	private recvVenc recvLoop = null;
	public boolean isStopWifi = false;
	/**
	 * A Handler created while the activity is constructed, so its messages run on the main thread.
	 * Every message code above ends up here.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
				switch(msg.what){
				
				// Any failure to init, connect or get an answer to commands 48, 49 or 54 ends
				// here: a toast, then the whole app exits.
				case MSG_P2P_FAIL:
					progressBar.setVisibility(View.GONE);
					Toast.makeText(PlayActivity.this, getString(R.string.device_timeout), Toast.LENGTH_SHORT).show();
					MyApplication.getInstance().exit();
					break;
				case MSG_SNAP_SUCCESS:	
					Toast.makeText(PlayActivity.this, getString(R.string.snapshot_ok), Toast.LENGTH_SHORT).show();
					
					break;
				// The control buttons get listeners only once the first frame has decoded, so
				// snap, record, setting, audio, unlock and speak do nothing before then.
				case MSG_ERCV_SUCCESS:
					speedView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					btnSnap.setOnClickListener(PlayActivity.this);
					btnRecord.setOnClickListener(PlayActivity.this);
					btnSetting.setOnClickListener(PlayActivity.this);
					btnAudio.setOnClickListener(PlayActivity.this);
					findViewById(R.id.btn_unlock).setOnClickListener(PlayActivity.this);
					btnSpeak.setOnTouchListener(new ButtonListener());					
					break;
				case MSG_RECORD_SUCCESS://录像成功
					btnRecord.setImageResource(R.drawable.ic_record_normal);
					btnRecord.setClickable(true);						
					break;
				case MSG_SOCK:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					Toast.makeText(PlayActivity.this, getString(R.string.unlocking), Toast.LENGTH_SHORT).show();
					break;
				// Shared by a lost connection, a bad or missing XML field and a null reply from
				// the device. Each case closes the loading dialog and shows the same network
				// error.
				case MSG_LOGIN_FAIL:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					Toast.makeText(PlayActivity.this, R.string.netErr, Toast.LENGTH_SHORT).show();
					break;
				// Compares the trimmed input with appUnlockKey, filled by parseXml just before
				// this message. A match sends PTZ command 51 to the device. Cancel does nothing.
				case MSG_GET_PWD:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					final EditText mEditText = new EditText(PlayActivity.this);
	    			new AlertDialog.Builder(PlayActivity.this)
	    			.setTitle(getString(R.string.input_unlock_pwd))
	    			.setIcon(android.R.drawable.ic_dialog_info)
	    			.setView(mEditText)
	    			.setPositiveButton(getString(R.string.tip_ok),new DialogInterface.OnClickListener() {			
	    				public void onClick(DialogInterface dialog, int which) {		
	    					String pwd = mEditText.getText().toString().trim();
	    					System.out.println("888"+pwd);
	    					System.out.println("888"+appUnlockKey);
	    					if(appUnlockKey!=null){	    						
	    						if(pwd.equals(appUnlockKey)){
	    							JNI.PTZ(sessionId, 4, (char) 51,"0", "0".length()); 
	    							Toast.makeText(PlayActivity.this, R.string.unlock_ok, Toast.LENGTH_SHORT).show();
	    						}
								else{
	    							Toast.makeText(PlayActivity.this, R.string.unlock_pwd_err, Toast.LENGTH_SHORT).show();
								}
	    					}
	    				}
	    			}).setNegativeButton(getString(R.string.tip_cancel), null).show();
					break;	
				case MSG_VERSION_OK:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					Toast.makeText(PlayActivity.this, R.string.new_version, Toast.LENGTH_SHORT).show();
					dialog();
					break;
				case MSG_VERSION_ERR:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					Toast.makeText(PlayActivity.this, R.string.lastest_version, Toast.LENGTH_SHORT).show();
					break;
				case MSG_SHOW_LAYOUT://显示底部控制页面
					mRelativeLayout.setVisibility(View.VISIBLE);				
					break;
				case MSG_HIDE_LAYOUT:
					mRelativeLayout.setVisibility(View.GONE);
					break;			
				// arg1 is the battery percent from command 54. For example 45 falls in (35, 60]
				// and shows battery2. Anything at or below 10, negatives included, shows battery0.
				case MSG_BATTERY_CHANGE:
					battery0.setVisibility(View.VISIBLE);
					if(msg.arg1 <= 10 ){
						battery0.setImageResource(R.drawable.battery0);
					}
					else if(msg.arg1 <= 35 && msg.arg1 > 10){
					battery0.setImageResource(R.drawable.battery1);	
				}
					else if(msg.arg1 <= 60 && msg.arg1 > 35){
					battery0.setImageResource(R.drawable.battery2);	
				}
					else if(msg.arg1 <= 80 && msg.arg1 > 60){
					battery0.setImageResource(R.drawable.battery3);	
				}
					else if(msg.arg1> 80){
					battery0.setImageResource(R.drawable.battery4);	
				}
					break;
				// arg1 is read as a signal level in dBm. For example -75 falls in (-90, -70] and
				// shows wifi2. Values above -30 or at or below -130 leave the icon as it was,
				// though it is still made visible.
				case MSG_WIFI_CHANGE:
					wifi0.setVisibility(View.VISIBLE);
					if(msg.arg1 <= -110 && msg.arg1 > -130){
						wifi0.setImageResource(R.drawable.wifi0);
					}else if(msg.arg1 <= -90 && msg.arg1 > -110){
						wifi0.setImageResource(R.drawable.wifi1);
					}else if(msg.arg1 <= -70 && msg.arg1 > -90){
						wifi0.setImageResource(R.drawable.wifi2);
					}else if(msg.arg1 <= -50 && msg.arg1 > -70){
						wifi0.setImageResource(R.drawable.wifi3);
					}else if(msg.arg1 <= -30 && msg.arg1 >= -50){
						wifi0.setImageResource(R.drawable.wifi4);
					}
					break;
				// Shows a one-button low-battery dialog. The answer thread posts this only for
				// levels 4 to 10.
				case MSG_BATTERY_NOTE:
					final AlertDialog mDialog = new AlertDialog.Builder(PlayActivity.this).create();		
					mDialog.show();
					mDialog.getWindow().setContentView(R.layout.dialog_low_baterry_note);
					mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();				
					}
					});
					break;
				case MSG_AUDIO_PLAY:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					isAudio = true;
					btnAudio.setImageResource(R.drawable.music_unmute);
					break;
				case MSG_AUDIO_STOP:
					if (loadingDlg != null) loadingDlg.dismiss(); 
					isAudio = false;
					btnAudio.setImageResource(R.drawable.music_mute);
					break;
				case MSG_AUDIO_FAILED:
					if (loadingDlg != null) loadingDlg.dismiss();
					break;
				
				// Each beat moves every light one frame on. The green set uses light1-3 and the
				// red set light4-6, in the same phase.
				case MSG_WAIT_BEAT:
					 farFrame = (farFrame+1) % 3;
					 middleFrame = (middleFrame+1) % 3;
					 nearFrame = (nearFrame+1) % 3;
						light3.setImageResource(Green[farFrame]);
						light2.setImageResource(Green[middleFrame]);
						light1.setImageResource(Green[nearFrame]);
						light6.setImageResource(Red[farFrame]);
						light5.setImageResource(Red[middleFrame]);
						light4.setImageResource(Red[nearFrame]);
						break;
				case MSG_WAIT_TIMEOUT:
					// The check skips the toast and exit when the activity is already finishing.
					if (!PlayActivity.this.isFinishing()){
					Toast.makeText(PlayActivity.this, getString(R.string.operation_timeout), Toast.LENGTH_SHORT).show();
						if (mp_wel != null) {
							mp_wel.stop();
							mp_wel.release();
							mp_wel=null;
							}
					MyApplication.getInstance().exit();
					}
					break;
				default:
					break;
			}
		}
	};
	public boolean isStopped=false;
	
	/**
	 * Three animation frames each for the green answer-side lights and the red reject-side lights,
	 * indexed by farFrame, middleFrame and nearFrame.
	 */
	int[] Green = { R.drawable.light1, R.drawable.light2,
			R.drawable.light3
			};
	int[] Red = { R.drawable.light4, R.drawable.light5,R.drawable.light6};
	/**
	 * Starts the ringtone, then posts a beat every 500 ms, 26 times: about 13 seconds. If nothing
	 * cleared isRunning by then, it posts MSG_WAIT_TIMEOUT. A caller that clears the flag and
	 * joins may wait up to one sleep.
	 */
	class WaitThread extends Thread {
		private volatile boolean isRunning = true;

		public void run() {
			startAlarm();
			int count = 26;//每500毫秒一次，共26次；期间未接听则超时
			while (isRunning && count > 0) {
				count--;
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(MSG_WAIT_BEAT));
			}
			// The loop ends either because count reached 0 or because isRunning was cleared. The
			// timeout goes out only in the first case.
			if (isRunning) {			
				handler.sendMessage(handler.obtainMessage(MSG_WAIT_TIMEOUT));
			}
		}
		
	}
	
	
	TimerTask task=new TimerTask() {
		
		@Override
		public void run() {
			mRelativeLayout.setVisibility(View.GONE);
		}
	};
	
	/**
	 * surfaceChanged records the new surface size under the lock. The first change also starts
	 * ThumbnailThread so the last saved frame shows before live video.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>> surfaceView changed");	
			lock.lock();
			pixelW = width;
			pixelH = height;
			lock.unlock();
				
			if (!overSurFaceView) {
				overSurFaceView = true;
				ThumbnailThread thread = new ThumbnailThread();
				thread.start();
			}
		}
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
	};	

	/**
	 * Makes the window full screen and lets it show over the lock screen and turn the screen on.
	 * It then reads the device extras, builds the storage folders, probes the microphone, inits
	 * the decoder, registers the speed receiver, starts Net_Service and starts ringing.
	 */
	@SuppressLint("SimpleDateFormat") protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_real);
		Log.i(TAG, "onCreate");
		//全屏
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
    			 , WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
    			 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
    			 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    			 );  
    	//判断是否亮屏    	
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);      	
        isScreenOn = pm.isScreenOn();    
        
        Log.i("url", "isScreenOn= " + isScreenOn);
 
		  surfaceView = (SurfaceView)findViewById(R.id.player_real_surfaceview);
		  progressBar = (ProgressBar)findViewById(R.id.player_real_progressbar);
		  mRelativeLayout = (RelativeLayout)findViewById(R.id.id_buttom);
		  videoLayout = (FrameLayout)findViewById(R.id.player_real_video);
		  
		  LinearLayout_bottom =  (LinearLayout)findViewById(R.id.LinearLayout_buttom);
		  myRelativeLayout = (RelativeLayout)findViewById(R.id.my_relativeLayout);
		  
		  mTitle = (TextView)findViewById(R.id.title);
		  btnSnap  = (ImageView)findViewById(R.id.btn_snap);
		  btnSpeak = (ImageView)findViewById(R.id.btn_speak);
		  btnRecord = (ImageView)findViewById(R.id.btn_record);	
		  btnExit  = (ImageView)findViewById(R.id.btn_exit);
		  btnSetting  = (ImageView)findViewById(R.id.btn_setting);
		  mImgScreen  = (ImageView)findViewById(R.id.full_screen);
		  btnAudio = (ImageView)findViewById(R.id.music_mute);
		  
		  speedView = (TextView)findViewById(R.id.speed);
		  mImgScreen.setOnClickListener(this);
		  btnExit.setOnClickListener(this);
		
		  battery0= (ImageView)findViewById(R.id.battery0);
		  wifi0= (ImageView)findViewById(R.id.wifi0);
		  
		  tv_timer = (Chronometer)findViewById(R.id.tv_timer);
		  tv_timer.setBase(SystemClock.elapsedRealtime());// 设置计时器的时间
		  surfaceView.setKeepScreenOn(true);		 		  
		  surfaceHolder = surfaceView.getHolder();
		  surfaceHolder.setFormat(PixelFormat.RGB_565);
		  surfaceHolder.addCallback(surfaceCallback);
		  // Always returns true, so the surface consumes every touch. Before answering, the touch
		  // only reaches this check.
		  surfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (isPlayActivityActive) {//在播放界面
					startTimer(); //显示底部按钮，5秒后消失
				}
				return true;
			}
		});

		  lock = new ReentrantLock();
		     		
		Intent intent = this.getIntent();
 		Bundle bundle = intent.getExtras();	    		
 		DID = bundle.getString("did");
 		DEVNAME = bundle.getString("DEVNAME");
 		DEVID = bundle.getString("DEVID");
 		
 		// If any extra is missing, setup stops here: the call handles stay unwired, no folder is
 		// made and nothing rings.
 		if(DID == null || DEVNAME == null || DEVID == null) return;
 		
 		mTitle.setText(getString(R.string.idoor_notice));		
		
        //呼叫		
		pick = (ImageView) findViewById(R.id.pick);
		pick_move = (ImageView) findViewById(R.id.pick_move);
		pickMove(pick_move, pick.getX(), pick.getY());
		
		cancel = (ImageView) findViewById(R.id.cancle);
		cancel_move=(ImageView)findViewById(R.id.cancle_move);
		
		
		welcomeLayout = (ViewGroup) findViewById(R.id.relativeLayout_wlecome);
		playLayout = (ViewGroup) findViewById(R.id.relativeLayout_play);
		
		light1 = (ImageView) findViewById(R.id.light1);
		light2 = (ImageView) findViewById(R.id.light2);
		light3 = (ImageView) findViewById(R.id.light3);
		
		light4 = (ImageView) findViewById(R.id.light4);
		light5 = (ImageView) findViewById(R.id.light5);
		light6= (ImageView) findViewById(R.id.light6);
		
		pick.setOnTouchListener(this);
		cancel.setOnTouchListener(this);
		
		
		  System.out.println("did = " + DID);
		  System.out.println("DEVNAME = " + DEVNAME);
		  System.out.println("DEVID = " + DEVID);

		// All files for one device live under PATH_APP/DEVID/, with thumbnail.png at that level
		// and pic/ and video/ below it.
		PATH_SNAP_PHONE = LoginActivity.PATH_APP + "/" + DEVID + "/";
			File file = new File(PATH_SNAP_PHONE);
 		if(!file.exists()) file.mkdirs();
 		
 		String  PATH_VIDEO = PATH_SNAP_PHONE + "video/";
 		File file_1 = new File(PATH_VIDEO);
 		if(!file_1.exists()) file_1.mkdirs();
 		
 		String  PATH_CAPTURE = PATH_SNAP_PHONE + "pic/";
 		File file_2 = new File(PATH_CAPTURE);
 		if(!file_2.exists()) file_2.mkdirs();
	   
 //default path on phone
 		SimpleDateFormat   formatter=new SimpleDateFormat   ("yyyyMMdd");
        Date   curDate =new Date(System.currentTimeMillis());
       String    str    =    formatter.format(curDate); 
		PATH_CAPTURE_PHONE = PATH_CAPTURE + str + "/";
		File file_3 = new File(PATH_CAPTURE_PHONE);
 		if(!file_3.exists()) file_3.mkdirs();
 		//视频存路径
 		PATH_VIDEO_PHONE = PATH_VIDEO + str + "/";
 		File file_4 = new File(PATH_VIDEO_PHONE);
 		if(!file_4.exists()){ 			
 			file_4.mkdirs();
 			}
		MyApplication.getInstance().addActivity(this);

		// Opens and at once releases a recorder to check the microphone. The call also sets
		// recBufSize for later push-to-talk. A null result only shows a toast.
		AudioRecord mRecorder =recordAudio();		
		if(mRecorder != null){
			mRecorder.release();
		}
		else
			Toast.makeText(PlayActivity.this, getString(R.string.record_init_err), Toast.LENGTH_SHORT).show();
 		
 		// Saved before any rotation so onConfigurationChanged can restore the portrait size.
 		ViewGroup.LayoutParams pp = videoLayout.getLayoutParams();
 		portraitWidth = pp.width;
 		portraitHeight = pp.height;
 		
 		// Paired with JNI.DecodeRelease in onDestroy.
 		JNI.DecodeInit();
 		
 		WindowManager wm = this.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.weilian.fmscms.speed");
		// Every broadcast with this action copies its "speed" extra into speedView. The receiver
		// is unregistered in onDestroy.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String  str = intent.getStringExtra("speed");
				speedView.setText(str);
			}
		};
		registerReceiver(broadcastReceiver, intentFilter);		
		//启动服务
		startService(new Intent(this,Net_Service.class));


	// Starting the ring thread last means the timeout counts from a fully built screen.
	waitLoop = new WaitThread();
	waitLoop.start();
	}


	/**
	 * In landscape the video frame is stretched to the display size and both bottom bars are
	 * hidden. In portrait the size saved in onCreate is put back and the bars return.
	 */
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("PlayActivity onConfigurationChanged");
		  if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {   	
		    	int SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
				int SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
				ViewGroup.LayoutParams pp = videoLayout.getLayoutParams();
				pp.width = SCREEN_WIDTH;
				pp.height = SCREEN_HEIGHT;
				videoLayout.setLayoutParams(pp);	
				LinearLayout_bottom.setVisibility(View.GONE);
				myRelativeLayout.setVisibility(View.GONE);
		  } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			    ViewGroup.LayoutParams pp = videoLayout.getLayoutParams();
				pp.width = portraitWidth;
				pp.height = portraitHeight;
				videoLayout.setLayoutParams(pp);
				LinearLayout_bottom.setVisibility(View.VISIBLE);
				myRelativeLayout.setVisibility(View.VISIBLE);
		  }
	  }

	@Override
    protected void onResume() {
		// This runs again on every resume, so the copies are re-anchored to the handles' current
		// positions. The handles are not looked up when onCreate stopped early for a missing extra.
		if (pick != null) {
		pickMove(pick_move, pick.getX(), pick.getY());
		cancelMove(cancel_move, cancel.getX(), cancel.getY());
		}
	           Log.i(TAG, "onResume");	
			super.onResume();
	}
	 
	public void onStart() {	
			Log.i(TAG, "onStart");
			super.onStart();
	}
	
	/**
	 * Returns the request XML with the id inserted by String.format. For "AB12" it gives
	 * <REQ><devId>AB12</devId></REQ>. getStrOfversion, getStrOfLockPwd and getStrOfcode build the
	 * same string.
	 */
	public static String getStrOfConnect(final String devid)
	{
		final String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, devid);
	}
	private String newVersion = "";
	private String oldVersion = "";
	private LinearLayout LinearLayout_bottom;

	protected void onPause() {	
		Log.i(TAG, "onPause");
		super.onPause();
	}

	/**
	 * Stops the ring thread first so no beat or timeout is posted during teardown, then follows
	 * the same steps as the exit button. After that it releases the decoder, unregisters the speed
	 * receiver and stops Net_Service.
	 */
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		
	    isStopWifi = true;
	    if(waitLoop != null) 
	    	{
	    		waitLoop.isRunning = false;
	    		try {
					waitLoop.join();
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
	    		waitLoop = null;
	    	}
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel=null;
			}
		
		JNI.P2PDisconnect(sessionId);//释放P2P所有资源
		if(isRecord == true)
		{
			isRecord = false;
			JNI.stopRecord();
		}
		 
		if (mAout != null) {
			mAout.release();
			mAout = null;
		}
		
		if (videoLoop != null) {
			videoLoop.isRunning = false;		
			try {
				videoLoop.join();
				recvLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();					
			}
			videoLoop = null ;
			recvLoop = null;
		}

		JNI.DecodeRelease();
		if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
		
		//停止后台服务
		stopService(new Intent(this,Net_Service.class));
		
		
	}

	public void onStop() {	
		Log.i(TAG, "onStop");	
		super.onStop();
	}
// 显示底部控制页面，并启动定时器(5000毫秒）隐藏底部控制页面
	private void startTimer(){
		// Cancelling first restarts the count, so each tap on the video gives another full 5
		// seconds before the controls hide.
		stopTimer();
		handler.sendMessage(handler.obtainMessage(MSG_SHOW_LAYOUT));
		if(mTimer == null){
			mTimer = new Timer();
		}
		
		if(mTimerTask == null){  
			mTimerTask = new TimerTask(){  
				public void run() {  
					  // The TimerTask runs on the Timer's own thread, so hiding goes through the
					  // handler instead of touching the view here.
					  handler.sendMessage(handler.obtainMessage(MSG_HIDE_LAYOUT));
			    }
			};  
		}
		
		if(mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, 5000);     
	}
	
	/**
	 * Cancels and drops both objects. startTimer then has to build new ones, because a cancelled
	 * Timer cannot be reused.
	 */
	private void stopTimer(){
		if(mTimer != null){
			mTimer.cancel();  
			mTimer = null;  
		}
		
		if(mTimerTask != null){  
			mTimerTask.cancel();   
			mTimerTask = null;  
		}
	}

	/**
	 * Firmware update prompt shown by MSG_VERSION_OK. Confirm sends PTZ command 52 to the device;
	 * cancel only closes.
	 */
	public void dialog() { //更新固件提示框
		final AlertDialog mDialog = new AlertDialog.Builder(PlayActivity.this).create();		
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_update);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {	//取消		
			@Override
			public void onClick(View v) {
				mDialog.dismiss();				
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() { //确定更新固件
		@Override
		public void onClick(View v) {
			JNI.PTZ(sessionId, 4, (char) 52,
					"0", "0".length());
			
			mDialog.dismiss();
		}
		});
	}
	
	/**
	 * After the default back handling the whole app exits, not just this screen.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.getInstance().exit();
	}
	
	private void showLoading(String msg){
    	// Each call makes a new dialog and overwrites loadingDlg, so the handler's dismiss reaches
    	// only the newest one.
    	loadingDlg = new LoadingDialog(this, msg);
    	loadingDlg.show();
    	// Any key, back included, closes the dialog and is consumed. The request thread keeps
    	// running, and its later dismiss has no visible effect.
    	loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {		
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
    }
	
	
	public static String getStrOfversion(String devid){
		final String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>"; //自己封装的一个xml
		return String.format(format, devid);				
	}
	
	/*
	 * 解析xml文件
	 * Version
	 */
	private int parseVersionXml(String XmlStr){
		// Returns -1 unless there is exactly one Result, Result's value if it is non-zero, and 1
		// unless there is exactly one Version. Otherwise it stores newVersion and returns 0. Any
		// exception returns -1.
		DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setIgnoringElementContentWhitespace(true);//without white space
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时照常解析
			}
			dbf.setExpandEntityReferences(false);
			// Example: "<RES><Result>0</Result><Version>1.2</Version></RES>" returns 0 and sets
			// newVersion to "1.2". The tag lookups search all descendants of the root, not only
			// its direct children.
			InputStream is = new ByteArrayInputStream(XmlStr.getBytes("utf-8"));
			DocumentBuilder   db = dbf.newDocumentBuilder();
			 Document doc = db.parse(is);
	         Element root = doc.getDocumentElement();
	         NodeList nodelist = root.getElementsByTagName("Result");
	         int cnt = nodelist.getLength();
	         if(cnt != 1) return -1; 
	         Element ret = (Element) nodelist.item(0);  
	         // A non-numeric or empty Result throws here, and the catch below turns that into -1.
	         int res = Integer.parseInt(ret.getFirstChild().getNodeValue());
	         if(res != 0) return res;					        
	         NodeList statuslist = root.getElementsByTagName("Version");
	         if(statuslist.getLength() != 1) return 1;		                   
	         Element  version = (Element) statuslist.item(0);   
	         newVersion =version.getFirstChild().getNodeValue() ;
			 
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	/**
	 * Keeps the last key parsed. A reply with a non-zero Result or no key leaves the earlier value
	 * in place.
	 */
	private String appUnlockKey = "";
	/*
	 * 解析xml文件	
	 * appUnlockKey		
	 */
	private int parseXml(String XmlStr){
		// Same return rules as parseVersionXml, but it stores appUnlockKey.
		DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setIgnoringElementContentWhitespace(true);//without white space
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时照常解析
			}
			dbf.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(XmlStr.getBytes("utf-8"));
			DocumentBuilder   db = dbf.newDocumentBuilder();
			 Document doc = db.parse(is);
	         Element root = doc.getDocumentElement();
	         NodeList nodelist = root.getElementsByTagName("Result");
	         int cnt = nodelist.getLength();
	         if(cnt != 1) return -1; 
	         Element ret = (Element) nodelist.item(0);  
	         int res = Integer.parseInt(ret.getFirstChild().getNodeValue());
	         if(res != 0) return res;					        
	         // Example: <Result>3</Result> returns 3 before this lookup, so appUnlockKey is not
	         // touched and MSG_LOGIN_FAIL follows.
	         NodeList statuslist = root.getElementsByTagName("appUnlockKey");
	         if(statuslist.getLength() != 1) return 1;		                   
	         Element  unLockKey = (Element) statuslist.item(0);   
	         appUnlockKey =unLockKey.getFirstChild().getNodeValue() ;
			 
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public static String getStrOfLockPwd(String devid)
	{
		final String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, devid);	
	}
	
	public static String getStrOfcode(String devid)
	{
		final String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, devid);	
	}
	
	/**
	 * Returns a recorder for 8 kHz, mono, 16-bit PCM from the microphone, or null when
	 * getMinBufferSize reports ERROR_BAD_VALUE or the recorder did not initialize. Each call also
	 * resets recBufSize.
	 */
	public AudioRecord recordAudio(){		
          recBufSize = AudioRecord.getMinBufferSize(8000,
		    		AudioFormat.CHANNEL_IN_MONO,
		    	    AudioFormat.ENCODING_PCM_16BIT);
          AudioRecord audioRecord = null;
          if (recBufSize != AudioRecord.ERROR_BAD_VALUE) {
        	  audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
        			  8000,
        			  AudioFormat.CHANNEL_IN_MONO,
        			  AudioFormat.ENCODING_PCM_16BIT,
        			  recBufSize);
        	  if (audioRecord != null && 
        			  audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        		  audioRecord = null;
        	  }
          }
          return audioRecord;		
	}

	/**
	 * Overwrites thumbnail.png in the device folder. The quality value 80 has no effect because
	 * PNG is lossless. Failures are only printed.
	 */
	private void savePhotoImage(Bitmap bitmap) {
		String PATH_PHOTO_TEMP = PATH_SNAP_PHONE + "thumbnail.png";
		try {
			FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

//保存抓拍图片
	private void saveSnapshot(Bitmap bitmap) {
		
		SimpleDateFormat   formatter=new SimpleDateFormat   ("HHmmss");
        Date   curDate =new Date(System.currentTimeMillis());
       String    str    =    formatter.format(curDate);
		String PATH_PHOTO_TEMP = PATH_CAPTURE_PHONE + str + ".png";
		try {
			FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			handler.sendMessage(handler.obtainMessage(MSG_SNAP_SUCCESS)); //拍照成功
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//显示上次保存的缩略图
	private class ThumbnailThread extends Thread
	{
		private Canvas canvas;
		private RectF rectF;
		@Override
		public void run()
		{
			Bitmap bitmap1;
			String path=LoginActivity.PATH_APP + "/" + DEVID + "/" +"thumbnail.png";
			File mfile=new File(path);
			if (mfile.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);

				// With inSampleSize 1 the second decode loads the image at full size.
				opts.inSampleSize = 1;			
				opts.inJustDecodeBounds=false;
				bitmap1=BitmapFactory.decodeFile(path, opts);
				if(bitmap1 != null){
				lock.lock();
					rectF = new RectF();
					rectF.set(0, 0, pixelW, pixelH);
					lock.unlock();
					synchronized (surfaceHolder) {
						if (surfaceHolder.getSurface().isValid()) {
							canvas = surfaceHolder.lockCanvas(); 
							if(canvas != null) {
								canvas.drawBitmap(bitmap1, null, rectF, null);
								surfaceHolder.unlockCanvasAndPost(canvas); 
							}
						}
				}
				}		
			}
			
										
			 }
		}

	/**
	 * Centers the reject copy horizontally on the finger by right margin. With width 1080, x 900
	 * and a 120 px view, rightMargin = 1080 - 900 - 60 = 120. The top margin puts the finger three
	 * quarters down the view: 100 / 4 * 3 = 75.
	 */
	private void cancelMove(View view, float x, float y) {
		RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		margin.rightMargin = width - (int) x
				- cancel_move.getWidth() / 2;
		margin.topMargin = (int) y - cancel_move.getHeight() / 4 * 3;
		view.setLayoutParams(margin);
	}
	/**
	 * Centers the answer copy on the finger's x by left margin. x 400 with a 120 px view gives
	 * leftMargin 340. The top margin follows cancelMove, and integer division makes 102 / 4 * 3 =
	 * 75 as well.
	 */
	private void pickMove(View view, float x, float y) {
		RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		margin.leftMargin = (int) x - pick_move.getWidth() / 2;
		margin.topMargin = (int) y - pick_move.getHeight() / 4 * 3;
		view.setLayoutParams(margin);
	}


	private void vibrate() {//振动
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
	
	/**
	 * Raw coordinates are used because the margins position the copies within the whole screen.
	 * Press hides the touched handle and its lights and vibrates. An unfinished lift shows them
	 * again. A move drags the copy and answers or rejects once it passes the middle.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		int x = (int) me.getRawX();
		int y = (int) me.getRawY();
		// Masking keeps the action code and drops the pointer index, so multi-touch events still
		// match these cases.
		switch (me.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.pick) {
				pick.setVisibility(View.INVISIBLE);
				light1.setVisibility(View.INVISIBLE);
				light2.setVisibility(View.INVISIBLE);
				light3.setVisibility(View.INVISIBLE);

			} else if (v.getId() == R.id.cancle) {
				cancel.setVisibility(View.INVISIBLE);
				light4.setVisibility(View.INVISIBLE);
				light5.setVisibility(View.INVISIBLE);
				light6.setVisibility(View.INVISIBLE);

			}
			vibrate();
			break;
		case MotionEvent.ACTION_UP:
			// After a finished slide, once stays true, so the lift shows nothing again.
			if(!once){
			if (v.getId() == R.id.pick) {
				pick_move.setVisibility(View.GONE);
				pick.setVisibility(View.VISIBLE);
				
				light1.setVisibility(View.VISIBLE);
				light2.setVisibility(View.VISIBLE);
				light3.setVisibility(View.VISIBLE);

			} else if (v.getId() == R.id.cancle) {
				cancel_move.setVisibility(View.GONE);
				cancel.setVisibility(View.VISIBLE);
				light4.setVisibility(View.VISIBLE);
				light5.setVisibility(View.VISIBLE);
				light6.setVisibility(View.VISIBLE);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
		if (once) {
			pick_move.setVisibility(View.GONE);	
			return true;
			}
			int p_x = 0;
			if (v.getId() == R.id.pick) {
				pickMove(pick_move, x, y);
				// An x of exactly 0 hides the copy. The reject check below also ignores that
				// position.
				if (pick_move.getX()==0) {
					pick_move.setVisibility(View.INVISIBLE);
				}else{
					pick_move.setVisibility(View.VISIBLE);
				}
				p_x=(int) pick_move.getX();
			} else if (v.getId() == R.id.cancle) {
				cancelMove(cancel_move, x, y);
				if (cancel_move.getX()==0) {
					cancel_move.setVisibility(View.INVISIBLE);
				}else{
					cancel_move.setVisibility(View.VISIBLE);
				}
				p_x=(int)cancel_move.getX();
			}			
			// With width 1080 the threshold is 540, so a pick_move at x 400 answers because 400 +
			// 150 = 550 > 540.
			if (v.getId() == R.id.pick && p_x+150>width/2) {
				if (!once) {
				once = true;
				pick.setVisibility(View.INVISIBLE);
				light1.setVisibility(View.INVISIBLE);
				light2.setVisibility(View.INVISIBLE);
				light3.setVisibility(View.INVISIBLE);
				
				// Stops the ring and the beats before connecting, so no timeout can end an
				// answered call.
				if (waitLoop != null) {
					waitLoop.isRunning = false;
					try {
						waitLoop.join();
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
					waitLoop = null;
				}
				if (mp_wel != null) {
					mp_wel.stop();
					mp_wel.release();
					mp_wel=null;
					}
	
				vibrate();			
				
				startTimer(); //显示底部按钮，5秒后消失
		// Connecting runs off the UI thread. P2Pinit results 0 and -2 are both accepted. After
		// P2Pconnect succeeds, the video, receive and audio threads start before commands 48, 49
		// and 54 are sent. A null reply to any of them exits through MSG_P2P_FAIL.
		new Thread() {
			public void run() {			
						int ret = JNI.P2Pinit(INITSTRING);
						if(ret !=0 &&  -2 != ret){
							//连接不上互联网？！
							handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
						}
						else{
							// sessionId stays negative until this succeeds. It starts at -1, and the
							// disconnect calls in exit and onDestroy receive whatever value it
							// holds.
							sessionId = JNI.P2Pconnect(DID);
							if(sessionId < 0){								
								handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));
							}else{
								videoLoop = new VideoLoopThread();			
								videoLoop.start();
								recvLoop = new recvVenc();
								recvLoop.start();
								mAout = new Aout();
								mAout.init(8000,sessionId);	
								if (mAout != null) {
									mAout.playBuffer();
								}
								String string = "0";//post 48号命令
								String mstr = JNI.cmdFromP2P(sessionId, 4, (char) 48, string, string.length());
								if(mstr == null){
									handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));	//连接不上CMS？！
								}else{
								string = "0";//post 命令 49
									mstr = JNI.cmdFromP2P(sessionId, 4, (char) 49, string, string.length());
								if(mstr == null){
									handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));	//连接不上CMS？！
								}							
								else{			
									int batteryC=54;
									string = "0";//post 54号命令
									String strbattery= JNI.cmdFromP2P(sessionId, 4, (char) batteryC, string, string.length());
									Log.i("strbattery", "battery= "+strbattery);
									if(strbattery == null){
										handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL));	//连接不上CMS？！
									}else{
										// The reply is read as a decimal number, surrounding whitespace
										// aside. Anything else shows no level and no note.
										int battery;
										try {
											battery=Integer.parseInt(strbattery.trim());
										} catch (NumberFormatException e) {
											e.printStackTrace();
											return;
										}
										Message msg=handler.obtainMessage(MSG_BATTERY_CHANGE);
										msg.arg1=battery;
										handler.sendMessage(msg);
									// A low-battery warning appears only for levels from 4 to 10,
									// on top of the icon update.
									if (battery<=10&&battery>3) 
										handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE));
									Log.i("strbattery", "check wifi strength");
									}
								}
								}
							}
						}
				}
			}.start();	

			// The screen switches to the play layout at once, before the connection finishes. The
			// progress bar stays until the first frame or a failure.
			welcomeLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);
			pick_move.setVisibility(View.GONE);
			mRelativeLayout.setVisibility(View.VISIBLE);
			speedView.setVisibility(View.VISIBLE);
			isPlayActivityActive = true ;
			myRelativeLayout.setBackgroundColor(getResources().getColor(R.color.my_blue));
			
			btnSetting.setVisibility(View.VISIBLE);
			mTitle.setText(getString(R.string.app_name));
				}
			break;
		}
			// With width 1080, a cancel_move at x 300 rejects because 300 < 540 and it is not 0.
			// The same teardown of ring and thread as answering follows, and then the app exits.
			if(v.getId() == R.id.cancle	&& p_x < width/2&&p_x != 0 &&!once){// !once不加，在抬手时不停的触发，加上则只触发一次
			once = true;
			
			light4.setVisibility(View.INVISIBLE);
			light5.setVisibility(View.INVISIBLE);
			light6.setVisibility(View.INVISIBLE);
			cancel.setVisibility(View.INVISIBLE);

			if (waitLoop != null) {
				waitLoop.isRunning = false;
				try {
					waitLoop.join();
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
				waitLoop = null;
			}
			if (mp_wel != null) {
				mp_wel.stop();
				mp_wel.release();
				mp_wel=null;
				}
			vibrate();
			
			MyApplication.getInstance().exit();
		}
			break;
		default:
			break;
	}
		// Redraws the call screen after any event so visibility and margin changes show at once.
		welcomeLayout.invalidate();//实时更新 invalidate
		return true;
		
	}

	/**
	 * Runs on WaitThread. The ringtone URI comes from the mCustomRingtone preference, or the
	 * system default ringtone when it is unset. The player is set to loop, and the null check
	 * builds at most one player until it is released.
	 */
	private void startAlarm() {
				if (mp_wel ==null) {					
					mp_wel = new MediaPlayer();					
					SharedPreferences sharedPrefs = getSharedPreferences("sanzhonghuichuang",
							Context.MODE_APPEND);
					String mUri = sharedPrefs.getString("mCustomRingtone",
							RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
							.toString());
					Uri uri_temp = Uri.parse(mUri);//铃声
					
					try {
							mp_wel.setDataSource(this, uri_temp);
							mp_wel.setLooping(true);	
							mp_wel.prepare();				
							mp_wel.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								if (mp_wel == mp) {
									mp_wel.start();
									}
								}
							});

					} catch (Exception e) {		
						e.printStackTrace();
					}
				}				
		}
}
