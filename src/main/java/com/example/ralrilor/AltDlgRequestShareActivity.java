/*
 * Shows a full-screen prompt about a request from askAccount to share a device, and sends the
 * user's answer through JNI. onCreate reads askAccount, shareDevId and shareDevName from the
 * intent extras and fills the text. It then forces the ringer on, plays the ringtone, vibrates,
 * wakes the screen and lifts the keyguard; onDestroy undoes each of these. Each button shows a
 * loading dialog and starts a worker thread that builds the REQ XML, calls JNI.getString and posts
 * a message code chosen by parseXml to mhandler. mhandler runs on the main thread, dismisses the
 * dialog, may show a toast and finishes the activity.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@SuppressLint("HandlerLeak")
public class AltDlgRequestShareActivity extends Activity{
	private MediaPlayer mMediaPlayer = null;//铃声播放
	private PowerManager.WakeLock m_wakeObj;
	private TextView mtextview,sure,cancel;
	/**
	 * Each prompt keeps its own request, which its worker threads read.
	 */
	private String  askAccount = null;
	private String  shareDevId = null;
	private String shareDevName = null;
	private int ringerMode;
	private KeyguardManager.KeyguardLock kl;
	
	private Vibrator vibrator;//震动
	
	/**
	 * Message codes posted by the worker threads to mhandler: each success code shows its own
	 * toast, and MSG_REPLY_FAIL closes the prompt without one.
	 */
	private static final int MSG_SURE_SUCCESS  = 0x01;
	private static final int MSG_REPLY_FAIL = 0x02;
	private static final int MSG_CANCEL_SUCCESS = 0x03;
	
	/**
	 * Set by showLoading before each request starts; mhandler dismisses it when the reply message
	 * arrives.
	 */
	private LoadingDialog loadingDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alt_dlg_request_share);
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		cancel = (TextView) findViewById(R.id.altdlgrequestshare_txv_cancel);
		
		sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The JNI call and the parsing run on a new thread, and results reach the UI only
				// through mhandler messages.
				showLoading("");
    			new Thread(){
    				public void run(){
    					// USER_ID is read again on every click, with MODE_MULTI_PROCESS, rather
    					// than cached in a field.
    					SharedPreferences settings = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
    					String userId = settings.getString("USER_ID", null);                   			
    					if(userId != null){
    						System.out.println("USER_ID:" + userId);
    					// The sure button sends "0" as the result field; the cancel button sends
    					// "1" with the same command code.
    					String xmlstr = getStrOfShare(userId,askAccount,shareDevId,"0");
    					System.out.println(xmlstr);
    					char cmd = '\u008d';
    					String result = JNI.getString(cmd, xmlstr, xmlstr.length());
    					
    					// A null reply is reported as MSG_REPLY_FAIL, which closes the prompt with
    					// no toast.
    					if(result == null){
    						mhandler.sendMessage(mhandler.obtainMessage(MSG_REPLY_FAIL));
    						return;
    					}
    					
    					// Success needs a single Result element holding 0; a parse failure also
    					// yields -1 and so counts as a failure.
    					int res = parseXml(result);
						if(res == 0 ){
							mhandler.sendMessage(mhandler.obtainMessage(MSG_SURE_SUCCESS));
    					}else{
    						mhandler.sendMessage(mhandler.obtainMessage(MSG_REPLY_FAIL));
    					}
					}
    				}
    			}.start();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showLoading("");
    			new Thread(){
    				public void run(){
    					SharedPreferences settings = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
    					String userId = settings.getString("USER_ID", null); 
    					if(userId != null){
    						System.out.println("USER_ID:" + userId);
    					// Same request as the sure button except for the "1" result field; success
    					// maps to MSG_CANCEL_SUCCESS instead.
    					String xmlstr = getStrOfShare(userId,askAccount,shareDevId,"1");
    					System.out.println(xmlstr);
    					char cmd = '\u008d';
    					String result = JNI.getString(cmd, xmlstr, xmlstr.length());
    					
    					if(result == null){
    						mhandler.sendMessage(mhandler.obtainMessage(MSG_REPLY_FAIL));
    						return;
    					}
    					
    					int res = parseXml(result);
						if(res == 0 ){
	    					mhandler.sendMessage(mhandler.obtainMessage(MSG_CANCEL_SUCCESS));
	    				}else{
	    					mhandler.sendMessage(mhandler.obtainMessage(MSG_REPLY_FAIL));
	    				}
					}
    				}
    			}.start();
			}
		});

		// getExtras must return a bundle here. A missing shareDevName is concatenated as the text
		// "null".
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		askAccount = bundle.getString("askAccount");
		shareDevId = bundle.getString("shareDevId");
		shareDevName = bundle.getString("shareDevName");
		String str = getString(R.string.user) + ":" +
					 askAccount + getString(R.string.request_for_share) + shareDevName;
    	mtextview.setText(str);
    	
    	/*设置为响铃模式*/
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Switches to normal ringer mode so the ringtone below is heard even from silent or
        // vibrate; onDestroy puts the user's mode back.
        ringerMode = aManager.getRingerMode();
        aManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The ringtone starts only after the ringer mode has been set to normal above.
        PlaySound(this);
		
		/*震动*/
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 10000 ms, that is 10 seconds, unless onDestroy cancels it sooner.
		vibrator.vibrate(10000);
		
		/*点亮屏幕*/
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, FULL_WAKE_LOCK
		// keeps it bright, and ON_AFTER_RELEASE keeps it on briefly after onDestroy releases the
		// lock.
		m_wakeObj = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "");
		m_wakeObj.acquire();
		/*解锁*/
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("");
        // The keyguard is disabled so the prompt can be used without unlocking; onDestroy
        // re-enables it through the same kl.
        kl.disableKeyguard();
	}
	
    @Override
    public void onDestroy() {
        // Each step here pairs with one in onCreate: the wake lock, the player, the vibration, the
        // saved ringer mode and the keyguard.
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
	 * Plays the default ringtone once: setLooping(false) stops it after one pass, and prepare runs
	 * synchronously before start. Any exception from the player is printed and swallowed, so the
	 * prompt still shows, without sound.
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
	
	/**
	 * A no-argument Handler created while the activity is built on the main thread uses that
	 * thread's looper, so handleMessage can show toasts and call finish.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			 case MSG_SURE_SUCCESS:
			 {
				 if(loadingDlg != null){
				    	loadingDlg.dismiss();
				    }
				 Toast.makeText(AltDlgRequestShareActivity.this,getString(R.string.device_shareOK), Toast.LENGTH_SHORT).show();
				 // finish leads to onDestroy, which restores the ringer mode and the keyguard.
				 finish();
			 }
			 break;
			 case MSG_REPLY_FAIL:
			 {
				 if(loadingDlg != null){
				    	loadingDlg.dismiss();
				    }
				 finish();
			 }
			 break;
			 case MSG_CANCEL_SUCCESS:
			 {
				 if(loadingDlg != null){
				    	loadingDlg.dismiss();
				    }
				 Toast.makeText(AltDlgRequestShareActivity.this,getString(R.string.cancel_shareOK), Toast.LENGTH_SHORT).show();
				 finish();
			 }
			 break;
			}
		}
	};
		
	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Every key, Back included, closes the loading dialog and is consumed. The worker thread
		// keeps running, and its message still reaches mhandler.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		}); 
	}
	private int parseXml(String xmlStr){
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			// external entities resolve to nothing
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = builder.parse(is);
			Element rootNode = document.getDocumentElement();
	 
			// getElementsByTagName searches every descendant of the root, so a Result element at
			// any depth counts; the root itself does not.
			NodeList nodelist1 = rootNode.getElementsByTagName("Result");
			int size = nodelist1.getLength();
	 
			// Example: <RSP><Result>0</Result></RSP> gives 0 and <RSP><Result>3</Result></RSP>
			// gives -1. Two Result elements give -1, and an empty or non-numeric Result throws
			// inside the try, which also gives -1.
			if(size != 1){
				return -1;
			}else{
				Element result = (Element) nodelist1.item(0);
				int res = Integer.parseInt(result.getFirstChild().getNodeValue());
				if(res == 0){
					return 0;
				}else{
					return -1;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Fills the four %s slots in order. Example: ("7","bob","d1","0") gives
	 * <REQ><userId>7</userId><askAccount>bob</askAccount><devId>d1</devId><result>0</result></REQ>
	 * after the XML declaration.
	 */
	public String getStrOfShare(String userId,String askAccount,String devId,String result ){
		String xml = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><askAccount>%s</askAccount><devId>%s</devId><result>%s</result></REQ>";
		return String.format(xml, userId,askAccount,devId,result);
	}
	
}
