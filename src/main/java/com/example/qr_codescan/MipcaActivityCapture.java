/*
 * Scans a device QR code with the camera and asks the native layer to add that device to the saved
 * user. The camera opens only once the preview surface exists, and CaptureActivityHandler is
 * created at that point and returned by getHandler. handleDecode checks the decoded text's shape,
 * then register sends an XML add request from a worker thread. Worker threads report outcomes as
 * message codes to mhandler on the main thread. mhandler then logs in again to reload
 * Config.deviceList, offers a share request to the device's current owner, or shows a toast and
 * closes. The fields resultString and owner carry data from the add step to the share step.
 */
package com.example.qr_codescan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ralrilor.LoadingDialog;
import com.example.ralrilor.SlideBackActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 描述：扫描我的连接二维码
 */
public class MipcaActivityCapture extends SlideBackActivity implements SurfaceHolder.Callback {

	/**
	 * Created by initCamera only after the camera driver opens. onPause quits it and nulls it, so
	 * the next resume builds a fresh one.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on each resume together with characterSet, and passed unchanged to the
	 * CaptureActivityHandler constructor.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	/**
	 * Applied to both the left and right channels of the beep player.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private LoadingDialog loadingDlg;
	/**
	 * Decoded QR text, kept as a field so the share request can take the device id from it again
	 * after the add attempt.
	 */
	private String resultString;
	/**
	 * Codes that worker threads post to mhandler. Each code selects one case in handleMessage.
	 */
	private static final int MSG_ADD_SUCCESS     = 1;
	private static final int MSG_ADD_ERR         = 2;
	private static final int MSG_ADD_EXISTS      = 3;//设备已被添加
	private static final int MSG_LOGIN_ERR       = 4;
	private static final int MSG_LOGIN_SUCCESS   = 5;
	private static final int MSG_LOGIN_FAIL      = 6;
	private static final int MSG_SHARE_SUCCESS   = 7;
	private static final int MSG_SHARE_FAIL      = 8;
	/**
	 * Account of the device's current holder. parseXml writes it on the add worker thread when the
	 * result is 2, and the share request thread reads it later, after the message round trip
	 * through mhandler.
	 */
	private String owner;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// CameraManager must be initialised here before onPause and initCamera call
		// CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When the surface survived a pause without being destroyed, no surfaceCreated callback
		// follows, so the camera is opened directly here.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer type is needed on older Android versions for a surface that shows the
			// camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is off whenever the ringer is in silent or vibrate mode. Vibration stays on
		// either way.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// Builds the player only while mediaPlayer is null, so later resumes reuse the one
		// prepared earlier.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Stops decoding before the driver closes beneath it. The handler is nulled so
			// initCamera will create a new one on resume.
			handler.quitSynchronously();
			handler = null;
		}
		// Releases the camera while paused. surfaceDestroyed does not close it.
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * 关闭扫码界面
	 *
	 * @param v
	 */
	public void goback(View v) {
		finish();
	}

	/**
	 * Gives feedback first, then validates the decoded text. An empty or wrongly shaped text ends
	 * the activity with a toast telling the user to scan the right code.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		resultString = result.getText();
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, R.string.scan_gateway_qr,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Accepts only 22-character text with '#' at index 16. For example,
			// "ABCDEFGHIJKLMNOP#12345" passes, and register splits it into id "ABCDEFGHIJKLMNOP"
			// and key "12345".
			if(resultString.contains("")&&(22 == resultString.length())&&('#' == resultString.charAt(16))){
				register(resultString);
			}else{
				Toast.makeText(MipcaActivityCapture.this, R.string.scan_gateway_qr,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	private AlertDialog altDlgShare ;
	/**
	 * Shown when the device already belongs to another account. It asks whether to send that
	 * account a share request, and declining closes the scanner.
	 */
	private void check_share_tips(){
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.alt_dlg_request_share, null);
		TextView txv ;
		txv = (TextView) view.findViewById(R.id.dialog_text);
		txv.setText(R.string.camera_addby_other);

		altDlgShare = new AlertDialog.Builder(this).create();
		// Not cancelable, so the user must press one of the two buttons to leave the dialog.
		altDlgShare.setCancelable(false);
		altDlgShare.show();
		// The custom layout is set after show so it replaces the dialog's default content. The
		// button lookups below depend on this layout being in place.
		altDlgShare.getWindow().setContentView(view);
		altDlgShare.getWindow().findViewById(R.id.altdlgrequestshare_txv_cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				altDlgShare.dismiss();
				finish();
			}
		});
		altDlgShare.getWindow().findViewById(R.id.altdlgrequestshare_txv_sure).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				altDlgShare.dismiss();
				showLoading("");
				new Thread() {
					public void run() {
						SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
						String userId = sharedPreferences.getString("USER_ID", null);
						// Uses the same 16-character device id that register sent, taken from the
						// stored resultString.
						String devId = resultString.substring(0, 16);
						String xmlstr = getStrOfRequestShare(userId,devId,owner);
						char cmd = (char)0x8b;
						String result = JNI.getString(cmd, xmlstr, xmlstr.length());
						// A null native reply counts as a connection error. Otherwise only a
						// Result of 0 counts as a sent request.
						if (result == null) {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
						} else {
							int ret = parseResultXml(result);
							if(0 == ret){
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_SUCCESS));
							}else{
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_FAIL));
							}

						}
					}

				}.start();
			}
		});

	}
	/**
	 * Builds the share request body. For user "u1", device "D", owner "a&b", the ownerAccount
	 * element holds "a&amp;b".
	 */
	public static String getStrOfRequestShare(String userid, String ipcID, String owner) {
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><ownerAccount>%s</ownerAccount></REQ>";
		return String.format(
				format, escapeXml(userid), escapeXml(ipcID), escapeXml(owner));
	}

	/**
	 * Replaces the five XML special characters with entities so values cannot break the request
	 * markup. For example, "a<b" becomes "a&lt;b". A null input returns null, which String.format
	 * then prints as "null".
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Runs the add request off the main thread so the UI stays responsive. The loading dialog
	 * stays up until mhandler handles the outcome.
	 */
	private void register(final String resultString) {
		showLoading("");
		
		new Thread() {
			public void run() {
				String devId = resultString.substring(0, 16);
				// Skips the '#' at index 16 and takes the five characters from index 17 to the
				// end.
				String devKey = resultString.substring(17, 22);
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
				String userId = sharedPreferences.getString("USER_ID", null);
				String xmlstr = getStrOfAdd(devId,devKey,userId);
				char cmd = (char)0x85;
				String result = JNI.getString(cmd, xmlstr, xmlstr.length());
				if (result == null) {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_LOGIN_ERR));
				} else {
					// parseXml's 0 leads to a login that refreshes the device list. Its -2 leads
					// to the share prompt, and anything else is reported as an add error.
					int ret = parseXml(result);
					if(0 == ret){
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_SUCCESS));
					}else if(-1 == ret){
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
					}else if(-2 == ret){
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_EXISTS));
					}
					else
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
				}
			};
	}.start();
		}
	/**
	 * Reads the saved account and password on the main thread. If either is missing, it reports a
	 * connection error without starting a request.
	 */
	private void login() {
		String mAccountStr;
		String mPswStr;
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
		mAccountStr = sharedPreferences.getString("KEY_USER_ID", null);
		if ( mAccountStr == null) {
			mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
			return;
		}
		mPswStr = sharedPreferences.getString("KEY_USER_PSW", null);
		if ( mPswStr == null) {
			mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
			return;
		}
		new Thread() {
			public void run() {
				String xmlstr = getStrOfLogin(mAccountStr, mPswStr);
				char cmd = (char)0x80;
				String result = JNI.getString(cmd, xmlstr, xmlstr.length());
				if (result == null) {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int ret = parseLoginXml(result);
					if(0 == ret){
						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
					}else{
						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
					}
				}

			}

			private String getStrOfLogin(String mAccountStr, String mPswStr) {
				String format = "<?xml version=\"1.0\"?><LOGIN_REQ>" +
						"<Account>%s</Account>" +
						"<Password>%s</Password>" +
						"</LOGIN_REQ>";
				return String.format(
						format, escapeXml(mAccountStr), escapeXml(mPswStr));
			}
			// Succeeds only with exactly one Result equal to 0 and exactly one userId. Only after
			// these checks does it clear Config.deviceList, save USER_ID and rebuild the list from
			// every Dev element. Any parse error, including an empty element whose first child is
			// null, returns -1. If that error comes after the clear, the list is left partly
			// rebuilt.
			private int parseLoginXml(String xmlStr) {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				try {
					factory.setIgnoringElementContentWhitespace(true);
					InputStream is = new ByteArrayInputStream(
							xmlStr.getBytes("utf-8"));
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(is);
					Element root = document.getDocumentElement();
					NodeList nodelist = root.getElementsByTagName("Result");
					int size = nodelist.getLength();
					if (size != 1) {
						return -1;
					}
					Element resElement = (Element) nodelist.item(0);
					int res = Integer.parseInt(resElement.getFirstChild()
							.getNodeValue());
					if (res != 0) {
						return -1;
					}

					nodelist = root.getElementsByTagName("userId");
					size = nodelist.getLength();
					if (size != 1) {
						return -1;
					}
					Config.deviceList.clear();
					resElement = (Element) nodelist.item(0);
					String userid = resElement.getFirstChild().getNodeValue();
					SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("USER_ID", userid);
					editor.commit();

					nodelist = root.getElementsByTagName("Dev");
					size = nodelist.getLength();
					for (int i = 0; i < size; i++) {
						Device device = new Device();
						Node devNode = nodelist.item(i);
						NodeList list = devNode.getChildNodes();
						int n = list.getLength();
						// Child tags are matched without regard to case, and unknown tags are
						// ignored. A Device missing some tags is still added with those values
						// unset.
						for (int j = 0; j < n; j++) {
							Node child = list.item(j);
							if ("devID".equalsIgnoreCase(child.getNodeName())) {
								device.setID(child.getFirstChild()
										.getNodeValue());
							} else if ("devName".equalsIgnoreCase(child
									.getNodeName())) {
								device.setNAME(child.getFirstChild()
										.getNodeValue());
							}else if ("devDID".equalsIgnoreCase(child
									.getNodeName())) {
								device.setDID(child.getFirstChild()
										.getNodeValue());
							}else if ("own".equalsIgnoreCase(child
									.getNodeName())) {
								device.setOWN(child.getFirstChild()
										.getNodeValue());
							}else if ("devType".equalsIgnoreCase(child
									.getNodeName())) {
								device.setTYPE(child.getFirstChild()
										.getNodeValue());
							}else if ("bind".equalsIgnoreCase(child
									.getNodeName())) {
								device.setBIND(child.getFirstChild()
										.getNodeValue());
							}else if ("gateway".equalsIgnoreCase(child
									.getNodeName())) {
								device.setGATE(child.getFirstChild()
										.getNodeValue());
							}else if ("devStatus".equalsIgnoreCase(child
									.getNodeName())) {
								device.setSTATUS(child.getFirstChild()
										.getNodeValue());
							}
						}
						Config.deviceList.add(device);
					}

				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
				return 0;
			}
		}.start();
	}
	
	/**
	 * Built during construction on the main thread, so every message is handled on the UI thread.
	 * MSG_ADD_SUCCESS keeps the loading dialog open and chains into login, and MSG_ADD_EXISTS
	 * switches to the share prompt. Every other case dismisses the loading dialog, shows a toast
	 * and finishes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_ADD_SUCCESS:
				login();
				break;
			case MSG_SHARE_SUCCESS:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, R.string.send_requestOk, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_SHARE_FAIL:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, R.string.send_requestErr, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, R.string.add_err, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_ADD_EXISTS:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				check_share_tips();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, R.string.connect_err, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, R.string.device_add, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Toast.makeText(MipcaActivityCapture.this, "", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			}
		};
	};

	/**
	 * 显示等待框
	 *
	 * @param msg
	 */
	private void showLoading(String msg) {
		// Replaces the loadingDlg reference, so the handler cases dismiss only the latest dialog.
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();

		// Any key, including back, dismisses the dialog and consumes the event. The worker thread
		// keeps running, and its result message still arrives.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
	/**
	 * Starts from -1 and becomes 0 only when there is exactly one Result equal to 0. Parse errors
	 * are logged and yield -1.
	 */
	private int parseResultXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		int ret = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(
					xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
				if (res == 0) {
					ret = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Maps Result 0 to 0 and 1 to -1. Result 2 with exactly one Account records owner and returns
	 * -2. Any other value, or a missing or repeated Account, gives -1.
	 */
	private int parseXml(String xmlStr) {
		System.out.println("parseXml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int ret = 0;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			if (nodelist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if(0 == res){
				ret = 0;
			}else if(1 == res){
				ret = -1;
			}else if(2 == res){
				// 设备已被其他账号添加，记下其账号以便请求分享
				nodelist = root.getElementsByTagName("Account");
				if (nodelist.getLength() != 1) {
					return -1;
				}
				resElement = (Element) nodelist.item(0);
				owner = resElement.getFirstChild().getNodeValue();
				// The first child's value is null when that child is not a text node, so that case
				// is treated as a failure rather than returned as a usable owner.
				if(owner == null){
					ret = -1;
				}else {
					ret = -2;
				}
			}
			else ret = -1;

		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Fills the elements in the order userId, devId, devKey. The parameters arrive in a different
	 * order, which is why the arguments are rearranged.
	 */
	public static String getStrOfAdd(String devId, String devKey, String userId) {
		String format = "<?xml version=\"1.0\"?><ADD_REQ>" +
				"<userId>%s</userId>"+
				"<devId>%s</devId>"+
				"<devKey>%s</devKey>"+
				"</ADD_REQ>";
		System.out.println("USER_ID:"+userId);
		return String.format(
				format, escapeXml(userId), escapeXml(devId), escapeXml(devKey));
	}

	/**
	 * If opening fails, it returns silently with no handler, so no frames are decoded until a
	 * later resume succeeds.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice if the callback repeats while the surface is
		// already known.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * The player is prepared once from the raw beep resource on the music stream. On IOException
	 * it is nulled, so later scans vibrate without sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor can be closed once setDataSource has been given its offset and
				// length.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds the player so the next mediaPlayer.start() replays the beep from its
			// beginning.
			mediaPlayer.seekTo(0);
		}
	};
}
