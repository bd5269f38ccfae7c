/*
 * Keeps a foreground service connected to a push server through native JNI calls, receives XML
 * replies and turns them into activities or notifications. onStartCommand posts MSG_HEART_FAIL to
 * the handler, which closes the socket, stops the old threads and starts threadConnect. Once
 * JNI.connectService succeeds, MSG_CONNECT_SUCCESS starts threadRecvData and a repeating
 * HEART_CLOCK alarm. threadRecvData blocks in JNI.recvBuff, sends a heartbeat after 45 s of idle
 * wake-ups and picks a parser by substring; each parser fills static fields before the thread
 * posts a message code. The handler acts on those codes on the main thread, reading the same
 * statics, and any receive or heartbeat failure posts MSG_HEART_FAIL again, which restarts the
 * cycle.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Started service only: onBind gives no binder, so clients start it with an Intent and it runs in
 * the foreground until it is destroyed.
 */
public class pushService extends Service {
	public static final String ACTION = "com.lql.service.ServiceDemo";
	private static final String TAG = "pushService";
	/**
	 * Codes for msg.what in handler. The receive and connect threads post them, and handleMessage
	 * maps each code to one action. MSG_HEART_FAIL is also posted by onStartCommand to open the
	 * first connection.
	 */
	private static final int MSG_HEART_FAIL = 2;
	private static final int MSG_CONNECT_SUCCESS = 3;
	private static final int MSG_SUCCESS = 4;
	private static final int MSG_SHARE_REQ = 5;
	private static final int  MSG_SHARE_SUCCESS = 6;
	private static final int  MSG_SHARE_FAIL = 7;
	private static final int  MSG_MESSAGE = 8;
	private static final int MSG_LOCK = 9;
	private static final int MSG_DEVBATTERY = 10;
	/**
	 * Device fields are written on the receive thread by parseXml or parseXmlDevBattery and read
	 * on the main thread by CreateInform and CreateInformLowBattery. parseXmlMessage and
	 * parseXmlLock also write DevID, and the notifications use it as their title. Being static,
	 * each holds the value from the last parsed reply until another reply overwrites it.
	 */
	private static  String DevName = null;
	private static String DevID = null;
	private static String devBattery = null;
	private static String DevDID = null;
	
	/**
	 * parseXml writes EVENT. parseXml, parseXmlMessage and parseXmlLock all write TIME.
	 */
	private static String EVENT = null;
	private static String TIME = null;
	
	/**
	 * Share-request fields are set by parseXmlShareRequest and passed as extras by
	 * CreateInformShareRequest.
	 */
	private static String askAccount = null;
	private static String shareDevId = null;
	private static String shareDevName = null;
	
	/**
	 * Share-result fields are set by parseXmlShareResult from the Account, devId and Result tags
	 * and passed on by CreateInformShareResult.
	 */
	private static String Account = null;
	private static String mshareDevId = null;
	private static String Result = null;
	
	/**
	 * Share-timeout fields come from parseXmlShareTimeout. The lower-case account is a separate
	 * field from Account above.
	 */
	private static String account = null;
	private static String timeoutDevId = null;
	
	/**
	 * Holds the code from a message push. sendNotification maps 1, 2 and 3 to their own strings
	 * and any other value to location_type.
	 */
	private static String message = null;
	
	/**
	 * Lock-event fields come from parseXmlLock. sendLockNotification decodes userName in place and
	 * picks the second line of text by keyType.
	 */
	private static String userName = null;
	private static String keyType = null;
	
	/**
	 * sendNotification and sendLockNotification share this counter and advance it before each
	 * post: 101, 102, 103, 104, then back to 100. At most five pushed notifications can show at
	 * once, and the sixth replaces the oldest id. Id 1 stays with the foreground notification.
	 */
	private static int notificationID = 100;
	/**
	 * The current receive and connect threads. The handler replaces them and stops them through
	 * their isRunning flags.
	 */
	private threadRecvData recvThread = null;
	private threadConnect connectThread = null;
	/**
	 * myTakeWifiLock creates this lock when it is needed, and myReleaseWifiLock clears the field
	 * after releasing it.
	 */
	private WifiManager.WifiLock wifiLock;
	/**
	 * Returning null refuses every bind request.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "pushService onBind");
		return null;
	}

	/**
	 * The native service setup runs before anything else in the service. The connection itself is
	 * opened later, starting from onStartCommand.
	 */
	@Override
	public void onCreate() {
		JNI.initService();
		Log.v(TAG, "pushService onCreate");
		super.onCreate();
	}
	/**
	 * Undoes the setup from onStartCommand and MSG_CONNECT_SUCCESS: it stops connect attempts,
	 * unregisters pushReceiver, cancels the repeating alarm and releases the Wi-Fi lock.
	 */
	@Override
	public void onDestroy() {
		// Closing the socket ends the receive loop; isConnecting keeps its failure report from
		// starting a reconnect.
		isConnecting = true;
		JNI.closeSocket();
		if (connectThread != null)
			connectThread.isRunning = false;
		unregisterReceiver(pushReceiver);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// This cancels the alarm set in MSG_CONNECT_SUCCESS because PendingIntent matching
		// compares the action and request code 0, not the Intent object.
		am.cancel(PendingIntent.getBroadcast(this, 0, new Intent("HEART_CLOCK"), 0));
		myReleaseWifiLock();
		Log.v(TAG, "pushService onDestroy");		
		super.onDestroy();
	}
	private PowerManager.WakeLock wl;  
	/**
	 * Reference counting is off, so any number of acquire calls from repeated onStartCommand calls
	 * is undone by a single release in myReleaseWifiLock.
	 */
	private void myTakeWifiLock() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) this
					.getSystemService(Context.WIFI_SERVICE);
			String lockName = this.getPackageName();
			wifiLock = wm.createWifiLock(lockName);

			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}
	/**
	 * Releases only a lock that is held, then clears the field so the next myTakeWifiLock builds a
	 * new one. A second call does nothing.
	 */
	private void myReleaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	} 
	/**
	 * Sets a one-shot HEART_CLOCK alarm at time 0, which is already past, so AlarmManager delivers
	 * it at once. It uses the same PendingIntent as the repeating alarm, so setting one replaces
	 * the other.
	 */
	private void alarmNotice() {
		Intent in = new Intent("HEART_CLOCK");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, in, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long firstTime = 0;
		am.set(AlarmManager.RTC_WAKEUP, firstTime, sender);
	}
	
	/**
	 * Runs on every start request. It goes foreground, takes the Wi-Fi lock, registers
	 * pushReceiver for both actions and posts MSG_HEART_FAIL so the handler opens the connection.
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setContentTitle(getString(R.string.notice_service))
				.setContentText(getString(R.string.notice_service_running))
				.setTicker(getString(R.string.running))
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
				.setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.notification);
		Notification notification = mBuilder.build();
		// Id 1 is reused by threadRecvData to post this foreground notification again.
		// notificationID never drops below 100, so pushed notifications never replace it.
		startForeground(1, notification);
		myTakeWifiLock();
		int currentversion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		String rel = android.os.Build.VERSION.RELEASE;
		System.out.println("release " + rel);
		IntentFilter filter = new IntentFilter();
		filter.addAction("HEART_CLOCK");
		filter.addAction("HEART_MESSAGE");
		registerReceiver(pushReceiver, filter);
		// isConnecting starts false, so this message starts the reconnect thread. If a reconnect
		// is already under way, the handler ignores the message.
		handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
		return START_STICKY;
	}
	/**
	 * Calls JNI.connectService every 2 s until it returns a positive value, then posts
	 * MSG_CONNECT_SUCCESS once and ends. Clearing isRunning stops it only between attempts, after
	 * the current connect call or sleep returns.
	 */
	class threadConnect extends Thread{

		private boolean isRunning;
		
		public void run() {
			isRunning = true;

			while (isRunning) {

				// A value of zero or below means failure: 0 or -1 lead to a 2000 ms sleep and
				// another try, while any positive value ends the loop.
				int ret = JNI.connectService();
				if (ret <= 0) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} else {

					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
					break;
				}

			}
		}
		
	}
	/**
	 * Reads replies until recvBuff returns null or a heartbeat gets no answer. Both cases post
	 * MSG_HEART_FAIL and end the thread, and that is how reconnects start. Replies containing
	 * EINTR or TIMEOUT are idle wake-ups used to time heartbeats; every other reply is parsed and
	 * dispatched.
	 */
	class threadRecvData extends Thread {

		private boolean isRunning;
		/**
		 * startTime is when the last heartbeat got an answer. isFirst forces a heartbeat on the
		 * first idle wake-up so that startTime is set before any difference is taken.
		 */
		private long startTime;
		private long endTime;
		private int diffTime;
		private boolean isFirst ;
		public void run() {
			isRunning=true;
			isFirst = true;
			while (isRunning) {

				String res = JNI.recvBuff();// 会阻塞
				// A null reply ends the loop. onDestroy relies on this after it calls closeSocket.
				if(res==null)
				{
					System.out.println("recv error");
					handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
					break;
				}
				// Heartbeat timing: a heartbeat is sent when more than 45000 ms have passed since
				// the last answered one. Example: answered at t=0, a wake-up at 30 s gives
				// diffTime 30000 and nothing is sent; a wake-up at 50 s gives 50000, so a
				// heartbeat goes out and startTime moves to 50 s.
				if (res.contains("EINTR")) {
					System.out.println("EINTR");
					if(isFirst)
					{
						isFirst = false;
						// From here on, res holds the heartbeat reply instead of the EINTR marker.
						res = sendHeartBeat();
						if(res!=null)
						{
							startTime = System.currentTimeMillis();
						}else
						{
							handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
							return ;
						}
					}
					endTime = System.currentTimeMillis();
					// The cast to int holds for gaps below about 24.8 days (2^31 ms), far beyond
					// the 45 s window.
					diffTime = (int) (endTime - startTime);
					System.out.println("diffTime:" + diffTime);
					if (diffTime > 45 * 1000) {
						res = sendHeartBeat();
						if(res!=null)
						{
							startTime = System.currentTimeMillis();
						}else
						{
							handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
							return ;
						}
					}
				}
				// Same timing as the EINTR branch, applied to TIMEOUT wake-ups. A heartbeat reply
				// from the branch above that contains TIMEOUT runs this block too.
				if (res.contains("TIMEOUT")) {
					if(isFirst)
					{
						isFirst = false;
						res = sendHeartBeat();
						if(res!=null)
						{
							startTime = System.currentTimeMillis();
						}else
						{
							handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
							return ;
						}
					}
					endTime = System.currentTimeMillis();
					diffTime = (int) (endTime - startTime);
					System.out.println("diffTime:" + diffTime);
					if (diffTime > 45 * 1000) {
						res = sendHeartBeat();
						if(res!=null)
						{
							startTime = System.currentTimeMillis();
						}else
						{
							handler.sendMessage(handler.obtainMessage(MSG_HEART_FAIL));
							return ;
						}
					}
				}

				// Skipped here are the untouched markers and heartbeat replies that still contain
				// one. A heartbeat reply with neither marker falls through and is matched below as
				// if it were a push.
				if (res.contains("EINTR") || res.contains("TIMEOUT")) {
					continue;

				}
				System.out.println("res:" + res);
				// The order matters because these tests are case-sensitive substring matches. A
				// reply containing both message and devBattery goes to parseXmlMessage. askAccount
				// is tested before Account because askAccount contains Account. A reply with
				// Result but no Account is dropped without any message.
				if(res.contains("message"))
				{
					int ret = parseXmlMessage(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_MESSAGE));
					}
				}else if(res.contains("devBattery"))
				{
					int ret = parseXmlDevBattery(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_DEVBATTERY));
					}
				}else if(res.contains("userName"))
				{
					int ret = parseXmlLock(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_LOCK));
					}
				}else if(res.contains("Result")&&!res.contains("Account"))
				{
					
				}else if(res.contains("askAccount"))
				{
					int ret = parseXmlShareRequest(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_SHARE_REQ));
					}
				}else if(res.contains("Account"))
				{
					int ret = parseXmlShareResult(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_SHARE_SUCCESS));
					}
				}else if(res.contains("account"))
				{
					int ret = parseXmlShareTimeout(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_SHARE_FAIL));
					}
				}else
				{
					// Any other reply is treated as a device event. The foreground notification
					// with id 1 is posted again, then parseXml needs devName, devID, devDID, event
					// and time.
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							pushService.this);
					mBuilder.setContentTitle(getString(R.string.notice_service))
							.setContentText(getString(R.string.notice_service_running))
							.setTicker(getString(R.string.running))
							.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX)
							.setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.notification);
					Notification notification = mBuilder.build();
					startForeground(1, notification);

					int ret = parseXml(res);
					if(ret==0)
					{
						handler.sendMessage(handler.obtainMessage(MSG_SUCCESS));
					}

				}

			}

		}

	}

	/**
	 * Opens the share-request dialog from the service context. FLAG_ACTIVITY_NEW_TASK is required
	 * because a Service has no task of its own. The extras come from the last successful
	 * parseXmlShareRequest.
	 */
	public void CreateInformShareRequest()
	{
		// Create an Intent for the activity you want to start
		Intent resultIntent = new Intent(this, AltDlgRequestShareActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("askAccount", askAccount);
		resultIntent.putExtra("shareDevId", shareDevId);
		resultIntent.putExtra("shareDevName", shareDevName);
		// 启动新的Activity
		startActivity(resultIntent);
	}
	/**
	 * Opens the low-battery dialog with the name, id and battery text from the last
	 * parseXmlDevBattery. The dialog needs a new task for the same reason as above.
	 */
	public void CreateInformLowBattery()
	{
		// Create an Intent for the activity you want to start
		Intent resultIntent = new Intent(this,
				AltDlgLowBatteryInfoActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("DevName", DevName);
		resultIntent.putExtra("DevID", DevID);
		resultIntent.putExtra("devBattery", devBattery);
		// 启动新的Activity
		startActivity(resultIntent);
	}
	
	/**
	 * Opens the share-result dialog with the values parseXmlShareResult stored in Account,
	 * mshareDevId and Result.
	 */
	public void CreateInformShareResult()
	{
		// Create an Intent for the activity you want to start
		Intent resultIntent = new Intent(this,
				AltDlgRequestShareActivityREQ.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("Account", Account);
		resultIntent.putExtra("mshareDevId", mshareDevId);
		resultIntent.putExtra("Result", Result);
		// 启动新的Activity
		startActivity(resultIntent);
	}
	/**
	 * Opens the share-timeout dialog with the account and device id from parseXmlShareTimeout.
	 */
	public void CreateInformShareTimeout()
	{
		// Create an Intent for the activity you want to start
		Intent resultIntent = new Intent(this,
				AltDlgRequestShareActivityTIMEOUT.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra("account", account);
		resultIntent.putExtra("timeoutDevId", timeoutDevId);
		// 启动新的Activity
		startActivity(resultIntent);
	}
	/**
	 * Starts PlayActivity for the device event that parseXml stored, unless isDisturbOpen is true.
	 * A missing key reads as false, so the activity opens by default. MODE_MULTI_PROCESS makes the
	 * file be read again, so a value written by another process is seen.
	 */
	public void CreateInform() {
		 Boolean isDisturbOpen =
		 pushService.this.getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS)
		 .getBoolean("isDisturbOpen", false);
		
		 if (!isDisturbOpen) {
		 // Create an Intent for the activity you want to start
		 Intent resultIntent = new Intent(this, PlayActivity.class);
		
		 resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 // The same device appears under different key names here: DevDID goes in as did, and the
		 // int extra flag is 0.
		 resultIntent.putExtra("DEVID", DevID);
		 resultIntent.putExtra("did", DevDID);
		 resultIntent.putExtra("DEVNAME", DevName);
		 resultIntent.putExtra("flag", 0);
		 // 启动新的Activity
		 startActivity(resultIntent);
		 }
		
	}

	/**
	 * Builds a string of length characters, each drawn uniformly from the 36 lower-case letters
	 * and digits. Length 6 might give k3x09a, and zero or a negative length gives an empty string.
	 * java.util.Random is not a cryptographic generator.
	 */
	public static String getRandomString(int length) { // length表示生成字符串的长度
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Inserts both values verbatim, with no XML escaping, so they must not contain markup
	 * characters. Example: userId 42 and token abc give <?xml
	 * version="1.0"?><REQ><userId>42</userId><token>abc</token></REQ>.
	 */
	public String getStrOfheartbeat(String userId, String token) {
		String str = "<?xml version=\"1.0\"?>"
				+ "<REQ><userId>%s</userId><token>%s</token></REQ>";
		str = String.format(str, userId, token);
		return str;
	}

	/**
	 * Returns null without contacting the server when USER_ID is not stored or the device id is
	 * null. Otherwise it returns whatever JNI.heartBeat returns. threadRecvData treats any null as
	 * a failure and reconnects.
	 */
	public String sendHeartBeat() {
		String res = null;
		String userId = getSharedPreferences("sanzhonghuichuang",
				MODE_MULTI_PROCESS).getString("USER_ID", null);
		if (null != userId) {
			System.out.println("USER_ID:" + userId);
			TelephonyManager TelephonyMgr = (TelephonyManager) this
					.getSystemService(TELEPHONY_SERVICE);
			// The device id from TelephonyManager is sent as the token in the heartbeat request.
			String szImei = TelephonyMgr.getDeviceId();
			if (szImei != null) {

				System.out.println("szImei:" + szImei);
				String xmlstr = getStrOfheartbeat(userId, szImei);
				char cmd = '.';
				// The length passed is String.length(), a count of UTF-16 chars, not of encoded
				// bytes.
				res = JNI.heartBeat(cmd, xmlstr, xmlstr.length());
			}
		}

		return res;
	}

	/**
	 * Receives HEART_CLOCK from the alarms and HEART_MESSAGE. Both only log, so the 15 s alarm
	 * wakes the device without sending anything; heartbeats come only from threadRecvData.
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals("HEART_CLOCK")) {
				System.out.println("HEART_CLOCK");
			} else if (intent.getAction().equals("HEART_MESSAGE")) {
				System.out.println("HEART_MESSAGE");
			}

		}

		// Builds the same request text as the outer getStrOfheartbeat; a call made inside this
		// receiver resolves to this copy.
		public String getStrOfheartbeat(String userId, String token) {
			String str = "<?xml version=\"1.0\"?>"
					+ "<REQ><userId>%s</userId><token>%s</token></REQ>";
			str = String.format(str, userId, token);
			return str;
		}

	};

	/**
	 * Appends to fileName and creates the file if it is missing. An IOException is printed and
	 * swallowed, so callers cannot tell whether the write happened.
	 */
	public static void appendToFile(String fileName, String string) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName, true);
			fw.write(string);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts an unlock notice titled with DevID. userName is URL-decoded as GB2312 in place, so a
	 * '+' becomes a space; if decoding fails, the raw value stays. keyType 1, 2, 3, 5 and 6 add a
	 * second line naming the kind of key, while any other value, 4 included, ends after the user
	 * name.
	 */
	private void sendLockNotification() {
		try {
			userName = URLDecoder.decode(userName, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String messageStr = null;
		// keyType cannot be null here: parseXmlLock returns -1, and no MSG_LOCK is posted, when
		// the tag is missing or empty.
		if (keyType.equals("1")) {
			messageStr = getString(R.string.push_unlock_user)+userName+"\n"+getString(R.string.push_pwd);
		}
		else if (keyType.equals("2")) {
			messageStr = getString(R.string.push_unlock_user)+userName+"\n"+getString(R.string.push_finger);
		}
		else if (keyType.equals("3")) {
			messageStr = getString(R.string.push_unlock_user)+userName+"\n"+getString(R.string.push_mgcard);
		}
		
		else if (keyType.equals("5")) {
			messageStr = getString(R.string.push_unlock_user)+userName+"\n"+getString(R.string.push_anti_pwd);
		}
		else if (keyType.equals("6")) {
			messageStr = getString(R.string.push_unlock_user)+userName+"\n"+getString(R.string.push_anti_finger);
		}else
		{
			messageStr = getString(R.string.push_unlock_user)+userName+"\n";
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.push_msg));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(DevID);
		builder.setContentText(messageStr);
		Notification notification = builder.build();
		// The sound depends on the locale's country: CN and TW use R.raw.push, and every other
		// country uses R.raw.push_en.
		String country = getResources().getConfiguration().locale.getCountry();
		if (country.equals("CN") || country.equals("TW")) {

			notification.sound = Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.push);
		} else {
			notification.sound = Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.push_en);
		}

		// |= keeps the defaults the builder set and adds vibration. The custom sound set above
		// stays in place.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The counter is advanced before posting, e.g. 103 becomes 104, and the next call wraps to
		// 100.
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		Notification notify = builder.getNotification();
		// Posts the object that received the sound and vibration settings. Reusing an id replaces
		// the notification shown under it.
		mNotificationManager.notify(notificationID, notification);	
	}
	/**
	 * Posts a lock-exception notice titled with DevID, with text chosen by the message code from
	 * parseXmlMessage. It shares the rotating notificationID with sendLockNotification.
	 */
	private void sendNotification() {
		String messageStr = null;
		if (message.equals("1")) {
			messageStr = getString(R.string.open_illegal);
		}
		else if (message.equals("2")) {
			messageStr = getString(R.string.violent);
		}
		else if (message.equals("3")) {
			messageStr = getString(R.string.mechanical_key);
		}else
		{
			messageStr= getString(R.string.location_type);
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.lock_exception_message));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(DevID);
		builder.setContentText(messageStr);
		Notification notification = builder.build();
		// Alarm pushes always use R.raw.alert, whatever the locale.
		notification.sound = Uri.parse("android.resource://"
				+ getPackageName() + "/" + R.raw.alert);
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		Notification notify = builder.getNotification();
		mNotificationManager.notify(notificationID, notification);

	}

	/**
	 * The handler is created while the service is constructed on the main thread, so handleMessage
	 * runs there and can start activities and post notifications. Blocking work, such as joining
	 * old threads, is moved to a new thread in MSG_HEART_FAIL.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HEART_FAIL:

				// isConnecting keeps a second failure report from starting another reconnect
				// while one is under way. It is cleared only in MSG_CONNECT_SUCCESS.
				if (!isConnecting) {
					isConnecting = true;
					// The joins run off the main thread because recvThread can stay blocked in
					// recvBuff until closeSocket makes it return.
					new Thread() {
						public void run() {
							// Closing the socket first unblocks recvBuff, so the join below can
							// finish.
							JNI.closeSocket();
							if (recvThread != null) {
								// 先关闭前面的线程
								recvThread.isRunning = false;
								try {
									recvThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								recvThread = null;

							}
							System.out.println("thread");
							if (connectThread != null) {
								// 先关闭前面的线程
								connectThread.isRunning = false;
								try {
									connectThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								connectThread = null;

							}
							System.out.println("thread1");
							// The new connect thread is created only after both old threads have
							// been joined, so this path never leaves two receive or two connect
							// threads running.
							connectThread = new threadConnect();
							connectThread.setPriority(Thread.MAX_PRIORITY);
							connectThread.start();
						}
					}.start();


				}
				break;
			case MSG_CONNECT_SUCCESS:
				System.out.println("MSG_CONNECT_SUCCESS");
				// Receiving starts only after connectService succeeded. The reconnect path stops
				// this thread through the recvThread field.
				recvThread = new threadRecvData();
				recvThread.setPriority(Thread.MAX_PRIORITY);
				recvThread.start();
				Intent in = new Intent("HEART_CLOCK");
				PendingIntent sender = PendingIntent.getBroadcast(
						pushService.this, 0, in, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				long firstTime = System.currentTimeMillis();
				// Repeats HEART_CLOCK every 15000 ms, starting now. The shared PendingIntent
				// replaces any earlier alarm instead of adding a second one.
				am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime,
						15 * 1000, sender);
				isConnecting = false;
				break;
			// The remaining cases run on the main thread after the receive thread filled the
			// matching statics. A later reply can overwrite those statics before the case runs.
			case MSG_SUCCESS:
				System.out.println("MSG_SUCCESS");
				CreateInform();

				break;
			case MSG_SHARE_REQ:
				System.out.println("MSG_SHARE_REQ");
				CreateInformShareRequest();
				break;
			case MSG_SHARE_SUCCESS:
				System.out.println("MSG_SHARE_SUCCESS");
				CreateInformShareResult();
				break;
			case MSG_SHARE_FAIL:
				System.out.println("MSG_SHARE_FAIL");
				CreateInformShareTimeout();
				break;
			case MSG_MESSAGE:
				sendNotification();
				break;
			case MSG_DEVBATTERY:
				CreateInformLowBattery();
				break;
			case MSG_LOCK:
				sendLockNotification();
				break;
			default:
				break;
			};
		}
	};

	/**
	 * Read and written on the main thread by handleMessage, and also set by onDestroy.
	 */
	private boolean isConnecting = false;

	/**
	 * Every parseXml method needs exactly one element per tag, searched anywhere under the root
	 * and matched case-sensitively. Zero or several, an empty one or an unreadable reply give -1
	 * and no message is posted. Fields are written as each tag is read, so on -1 the statics may
	 * already hold values from this reply.
	 */
	private int parseXmlShareTimeout(String retString) {
		// Needs account and devId. The parsers differ only in the tags they read and the statics
		// they write.
		System.out.println(retString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			NodeList statuslist = root
					.getElementsByTagName("account");
			if (statuslist.getLength() == 1) {
				// getFirstChild reads only the first child node, so text split by a comment or a
				// CDATA section is cut short.
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				account = resElement.getFirstChild().getNodeValue();
				System.out.println("account:" + account);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				timeoutDevId = resElement.getFirstChild().getNodeValue();
				System.out.println("timeoutDevId:" + timeoutDevId);

			} else {
				// 异常
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXmlMessage(String retString) {
		System.out.println(retString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			// Needs devId, message and time. The lower-case d in devId differs from devID, which
			// parseXml and parseXmlDevBattery read.
			NodeList statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevID = resElement.getFirstChild().getNodeValue();
				System.out.println("DevID:" + DevID);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("message");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				message = resElement.getFirstChild().getNodeValue();
				System.out.println("message:" + message);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				TIME = resElement.getFirstChild().getNodeValue();
				System.out.println("TIME:" + TIME);

			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXmlLock(String retString) {
		System.out.println(retString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			// Needs devId, userName, keyType and time, checked in that order.
			NodeList statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevID = resElement.getFirstChild().getNodeValue();
				System.out.println("DevID:" + DevID);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("userName");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				userName = resElement.getFirstChild().getNodeValue();
				System.out.println("userName:" + userName);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("keyType");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				keyType = resElement.getFirstChild().getNodeValue();
				System.out.println("keyType:" + keyType);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				TIME = resElement.getFirstChild().getNodeValue();
				System.out.println("TIME:" + TIME);

			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXmlShareResult(String retString) {
		System.out.println(retString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			// Needs Account, devId and Result. The devId goes into mshareDevId, not DevID, so the
			// device id from device events is left unchanged.
			NodeList statuslist = root.getElementsByTagName("Account");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				Account = resElement.getFirstChild().getNodeValue();
				System.out.println("Account:" + Account);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				mshareDevId = resElement.getFirstChild().getNodeValue();
				System.out.println("mshareDevId:" + mshareDevId);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("Result");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				Result = resElement.getFirstChild().getNodeValue();
				System.out.println("Result:" + Result);
			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXmlShareRequest(String retString) {
		System.out.println(retString);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			// Needs askAccount, devId and devName. The values go only to the share-request
			// statics, so DevID and DevName are left unchanged.
			NodeList statuslist = root.getElementsByTagName("askAccount");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				askAccount = resElement.getFirstChild().getNodeValue();
				System.out.println("askAccount:" + askAccount);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				shareDevId = resElement.getFirstChild().getNodeValue();
				System.out.println("shareDevId:" + shareDevId);

			} else {
				// 异常
				return -1;
			}
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				shareDevName = resElement.getFirstChild().getNodeValue();
				System.out.println("shareDevName:" + shareDevName);

			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXmlDevBattery(String retString) {
		// Needs devName, devID and devBattery, with case-sensitive tag names. devBattery is kept
		// as raw text and never parsed as a number.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			NodeList statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevName = resElement.getFirstChild().getNodeValue();
				System.out.println("DevName:" + DevName);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("devID");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevID = resElement.getFirstChild().getNodeValue();
				System.out.println("DevID:" + DevID);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("devBattery");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				devBattery = resElement.getFirstChild().getNodeValue();
				System.out.println("DevDID:" + DevDID);

			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	private int parseXml(String retString) {
		// Parser for the default branch: it needs devName, devID, devDID, event and time, and
		// success leads to CreateInform through MSG_SUCCESS.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 通过文档工厂获取xml文档生成器（Document Builder）
		DocumentBuilder builder;
		try {
			// 指定是否忽略空白节点操作
			factory.setIgnoringElementContentWhitespace(true);
			// 禁止DOCTYPE，防止外部实体注入
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持时忽略
			}
			// 生成器）构建Document(xml文档对象)
			InputStream is = new ByteArrayInputStream(
					retString.getBytes("utf-8"));
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 从Document(xml文档对象)获取 节点列表对象
			Element root = document.getDocumentElement();
			NodeList statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevName = resElement.getFirstChild().getNodeValue();
				System.out.println("DevName:" + DevName);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("devID");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevID = resElement.getFirstChild().getNodeValue();
				System.out.println("DevID:" + DevID);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("devDID");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				DevDID = resElement.getFirstChild().getNodeValue();
				System.out.println("DevDID:" + DevDID);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("event");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				EVENT = resElement.getFirstChild().getNodeValue();
				System.out.println("EVENT:" + EVENT);

			} else {
				// 异常
				return -1;
			}

			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() == 1) {
				Element resElement = (Element) statuslist.item(0);
				/* 获取status节点中文本元素的值 */
				TIME = resElement.getFirstChild().getNodeValue();
				System.out.println("TIME:" + TIME);

			} else {
				// 异常
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
}
