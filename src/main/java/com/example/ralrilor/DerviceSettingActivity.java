/*
 * Shows the settings screen for one device, picked from Config.deviceList by the "position" extra.
 * It sends each settings row to its own screen, deletes the device through a native request, and
 * guides the phone onto the device's own Wi-Fi access point. The delete and Wi-Fi work runs on
 * background threads, which report back only through Messages to handler; handler makes every
 * dialog, toast and navigation change. The Wi-Fi path runs WiFiSetting, then (on Android M and
 * later) a location check in initGPS, then ApSearchThread, then MSG_SEARCH_OK, then
 * ApConnectThread waiting on the isConnectedAP flag that WifiReceiver sets, then MSG_CONNECT_OK,
 * which opens APActivity.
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
import android.content.SharedPreferences.Editor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements OnClickListener so that the single onClick below handles every settings row
 * registered in setListener.
 */
public class DerviceSettingActivity extends Activity implements OnClickListener{
	private String TAG = "IPCSettingsActivity";
	private View vBack,vSecurity,vDelete,vWifi,txvName;
	private TextView txvId,devname;
	/**
	 * Index into Config.deviceList, read from the launching intent; initUi, onResume and the
	 * delete success path all need it to still point at this device.
	 */
	private int position;
	/**
	 * Cached in initUi and later inserted into the delete request built on the worker thread.
	 */
	private String devid;
	
	/**
	 * Written by WifiReceiver on the main thread and polled by ApConnectThread; volatile so the
	 * polling loop sees the write.
	 */
	private volatile boolean isConnectedAP = false;
	private WifiConfiguration mWifiConfiguration;
	private ApSearchThread apSearchThread;
	private ApConnectThread apConnectThread;
	/**
	 * Replaced on every showLoading call, so handler always dismisses the dialog shown most
	 * recently.
	 */
	private LoadingDialog loadingDlg;
	
	/**
	 * Message codes that the worker threads send to handler; each code handled there maps to one
	 * UI reaction.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	private static final int MSG_Update_en = 5;
	private static final int MSG_Update = 6;
	private static final int MSG_Update_SUCCESS = 7;
	private static final int MSG_Update_FAILED = 8;
	private static final int MSG_SEARCH_OK = 9;
	private static final int MSG_CONNECT_OK = 10;
	private static final int MSG_WIFI_OK = 11;
	private static final int MSG_WIFI_ERR = 12;
	private LinearLayout guidelayout;
	private boolean isFirstStart;
	/**
	 * Both guide buttons hide the overlay and store isFirstStart as false, so initUi keeps the
	 * guide hidden from then on; only the Wi-Fi button goes on to start WiFiSetting.
	 */
	public void onGuide(View v){
		switch(v.getId()){
			case R.id.guide_wifi:
				guidelayout.setVisibility(View.GONE);
				SharedPreferences mSharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
				Editor mEdit = mSharedPreferences.edit();
				mEdit.putBoolean("isFirstStart", false);
				// commit writes synchronously, so the flag is stored before the Wi-Fi flow starts.
				mEdit.commit();
				WiFiSetting();
				break;
			case R.id.guidelayout2_skip:
				guidelayout.setVisibility(View.GONE);
				SharedPreferences mSharedPreferences2 = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
				Editor mEdit2 = mSharedPreferences2.edit();
				mEdit2.putBoolean("isFirstStart", false);
				mEdit2.commit();
				break;
		}
	}
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler()  {  
	     public void handleMessage (Message msg) { 
	         switch (msg.what) { 
	         
	       case MSG_ERR_LON:
			   showMsg(getString(R.string.network_connectERR));
	           break;
	       case MSG_ERR:
			   showMsg(getString(R.string.deleteERR));
	           break;
	       // Swaps the searching dialog for a connecting one and starts the connect thread;
	       // showLoading reassigns loadingDlg, so the later MSG_CONNECT_OK dismisses the new
	       // dialog.
	       case MSG_SEARCH_OK:
			   loadingDlg.dismiss();
			   Log.i("url", "MSG_SEARCH_OK");
			   showLoading(getString(R.string.connecting_device));
			   apConnectThread = new ApConnectThread();
			   apConnectThread.start();
	           break;
	       case MSG_CONNECT_OK:
			   loadingDlg.dismiss();
			   Intent nintent = new Intent(DerviceSettingActivity.this, APActivity.class);
			   startActivity(nintent);
	           break;
	       case MSG_WIFI_OK:
			   Toast.makeText(DerviceSettingActivity.this, getString(R.string.wifi_ok), Toast.LENGTH_SHORT).show();
	           break;
	       case MSG_WIFI_ERR:
			   Toast.makeText(DerviceSettingActivity.this, getString(R.string.wifi_err), Toast.LENGTH_SHORT).show();
	           break;
	       case MSG_OK:
	    	   //// 删除成功后刷新列表
	    	   Config.deviceList.remove(position);
			   showMsg(getString(R.string.deleteOk));
		   	   finish();
	           break;
	         } 
	     } 
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dervice_setting);
		Intent intent = getIntent();
		// The launching intent must carry extras; if "position" is absent, getInt gives 0 and the
		// first device is used.
		position = intent.getExtras().getInt("position");
		Log.i(TAG, "position= "+position);
		initUi();
		setListener();
	}
	
	private void initUi() {
		vBack = findViewById(R.id.ipc_setting_v_back);
		txvName = findViewById(R.id.ipc_setting_txv_ipc_name);
		devname = (TextView) findViewById(R.id.ipc_dev_name);
		txvId = (TextView)findViewById(R.id.ipc_dev_id);
		// Throws if position is outside the list, so the caller must pass a valid index.
		devid = Config.deviceList.get(position).getID();
		txvId.setText(devid);
		vSecurity = findViewById(R.id.ipc_setting_v_security);
		vDelete = findViewById(R.id.ipc_setting_v_delete);
		vWifi = findViewById(R.id.ipc_setting_v_wifi);
		
		guidelayout = (LinearLayout) findViewById(R.id.guidelayout);
		// Defaults to true, so the guide is shown until onGuide stores false.
		isFirstStart = getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND).getBoolean("isFirstStart", true);
        if(isFirstStart){
        	guidelayout.setVisibility(View.VISIBLE);
        }else{
        	guidelayout.setVisibility(View.GONE);
        }
		
	}
	
	private void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		
		// Rebuilt on every resume, so a name changed in DeviceSettingNameActivity appears on
		// return.
		String name = getString(R.string.devicesname)+Config.deviceList.get(position).getNAME();
		System.out.println("name:"+name);
		devname.setText(name);	
		super.onResume();
	}
	private void setListener() {
		vBack.setOnClickListener(this);
		txvName.setOnClickListener(this);
		vSecurity.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		vWifi.setOnClickListener(this);
		findViewById(R.id.ipc_setting_v_user).setOnClickListener(this);
		findViewById(R.id.ipc_setting_v_lock_pwd).setOnClickListener(this);
		findViewById(R.id.ipc_setting_v_lock_re_alt).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// Each child screen receives the same position, so it works on the same list entry as this
		// screen.
		switch (v.getId()) {
		case R.id.ipc_setting_v_back:
			finish();
			break;
		case R.id.ipc_setting_txv_ipc_name:
			Intent intent1 = new Intent();
			intent1.putExtra("position", position);
			intent1.setClass(this, DeviceSettingNameActivity.class);
			startActivity(intent1);
			break;
		case R.id.ipc_setting_v_security:
			Intent intent3 = new Intent();
			intent3.putExtra("position", position);
			intent3.setClass(this, SecuritySettingActivity.class);
			startActivity(intent3);
			break;
		case R.id.ipc_setting_v_user:
			Intent intent4 = new Intent();
			intent4.putExtra("position", position);
			intent4.setClass(this, UserMnangerActivity.class);
			startActivity(intent4);
			break;
		case R.id.ipc_setting_v_lock_pwd:
			Intent intent5 = new Intent();
			intent5.putExtra("position", position);
			intent5.setClass(this, LockPwdActivity.class);
			startActivity(intent5);
			break;
		case R.id.ipc_setting_v_lock_re_alt:
			Intent intent6 = new Intent();
			intent6.putExtra("position", position);
			intent6.setClass(this, LockReAltActivity.class);
			startActivity(intent6);
			break;
		case R.id.ipc_setting_v_delete:
			delete();
			break;
		case R.id.ipc_setting_v_wifi:
			WiFiSetting();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation with a custom layout set on the shown dialog's window; only the sure
	 * button sends the delete request.
	 */
	private void delete(){

		final AlertDialog mDialog = new AlertDialog.Builder(DerviceSettingActivity.this).create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_del_device);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The native call and the parsing run off the main thread; the dialog is dismissed
				// at once, and the outcome reaches the UI only as a handler message.
				new Thread(){

					public void run() {
						//// get userId from sharepreferences
						String userId = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS).getString("USER_ID",null);
						// With no stored USER_ID, no request is sent and the user sees the delete
						// error.
						if(userId == null){
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
							return;
						}
						String xmlStr = getStrOfDelete(userId, devid);
						System.out.println(xmlStr);
						char cmd = '\u0086';
						// Passes the request's character count. A null reply is reported as a
						// connection error, and any reply that parseXml does not map to 0 is
						// reported as a delete error.
						String result = JNI.getString(cmd, xmlStr, xmlStr.length());
						if(result == null){
							handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
							return;
						}
						int ret = parseXml(result);
						if(ret == 0){ ///// 删除成功
							///// 返回到上一个页面继续刷新
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
						return;
					}
				}.start();
				
				mDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Needs exactly one <Result> element under the root. Zero or several, a number other than 0,
	 * or a reply that does not parse give -1. For example <R><Result>0</Result></R> gives 0 and
	 * <R><Result>3</Result></R> gives -1.
	 */
	private int parseXml(String xmlStr){
		// Stays -1 unless every step below succeeds, because any exception skips the assignment to
		// 0.
		int ret = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{   
			factory.setIgnoringElementContentWhitespace(true);
		    
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
		    DocumentBuilder builder = factory.newDocumentBuilder();   
		    Document document = builder.parse(is);   
		    NodeList nodelist = document.getDocumentElement().getElementsByTagName("Result");
		    int num = nodelist.getLength();
		    if(num != 1)
		    	return -1;
		   
		    Element resElement = (Element) nodelist.item(0);
		    // For <Result></Result>, the first child is null, so the resulting exception is caught
		    // and -1 is returned; for <Result>x</Result>, parseInt throws and -1 is returned as
		    // well.
		    int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
		    if(res != 0){
		    	return -1;
		    }
		    ret = 0;
		} catch (Exception e) {   
		    e.printStackTrace();   
		}   
	   
		return ret;
	}
	
	/**
	 * Fills both values into the request as they are; for example, userId 7 and devId A1 give
	 * <DEL_REQ><userId>7</userId><devId>A1</devId></DEL_REQ>.
	 */
	public static String getStrOfDelete(String userId,String devId)
	{ 
		String xmlStr = "<?xml version=\"1.0\"?><DEL_REQ><userId>%s</userId><devId>%s</devId></DEL_REQ>";
		xmlStr = String.format(xmlStr, userId, devId);
	  return xmlStr; 
	} 
	
	/**
	 * Same pattern, with only the device id, under a REQ root.
	 */
	public static String getStrOfUpdate(String devId)
	{ 
		String xmlStr = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		xmlStr = String.format(xmlStr, devId);
	  return xmlStr; 
	} 
	
	/**
	 * Like getStrOfUpdate, but it also adds bUpdate set to 1.
	 */
	public static String getStrOfSetUpdate(String devId)
	{ 
		String xmlStr = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><bUpdate>1</bUpdate></REQ>";
		xmlStr = String.format(xmlStr, devId);
	  return xmlStr; 
	} 
	
	/**
	 * Remembers the saved network whose SSID matches the current connection (the last one if
	 * several match), then starts the device search, directly or after the location check.
	 */
	void WiFiSetting(){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		List<WifiConfiguration> wcList  = wifiManager.getConfiguredNetworks();
		// getConfiguredNetworks can return null, so it is checked before looping.
		if(wcList != null && wcList.size() > 0){
			for(int i = 0;i < wcList.size();i ++){
				if(wcList.get(i).SSID.equals(info.getSSID())){
					mWifiConfiguration = wcList.get(i);
				}
			}
		}
		// From Android M (API 23) on, Wi-Fi scan results come back only with location enabled, so
		// location is checked first there.
		if(Integer.parseInt(android.os.Build.VERSION.SDK)>=android.os.Build.VERSION_CODES.M){
			initGPS();
		}else{
			showLoading(getString(R.string.search_device));
			apSearchThread = new ApSearchThread();
			apSearchThread.start();
		}
		
	}
	
	/**
	 * Returns true when either the GPS or the network provider is on; only both being off counts
	 * as closed.
	 */
	public final static boolean isOPen(final Context context) {
	    LocationManager locationManager
	                        = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    // GPS定位是否启用
	    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    // 网络定位是否启用
	    boolean network = locationManager
	                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    return gps || network;
	}
	
	/**
	 * Builds an open network entry with no pre-shared key and KeyMgmt.NONE. The SSID is wrapped in
	 * double quotes as WifiConfiguration expects for text names, so "AP_doorbell" is stored with
	 * quotes around it.
	 */
	private WifiConfiguration set_wifi_params(String ssid){  
        WifiConfiguration apConfig = new WifiConfiguration();  
        apConfig.SSID = "\"" + ssid + "\"";
        apConfig.hiddenSSID = false;
        apConfig.status = WifiConfiguration.Status.ENABLED; 
        apConfig.preSharedKey = null;
        apConfig.wepKeys[0] = "\"\"";
        apConfig.wepTxKeyIndex = 0;
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);  
        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 
        return apConfig;  
    }  
	
	/**
	 * With location off, it only offers the system location settings; onActivityResult just logs,
	 * so the search starts only when the user starts the Wi-Fi flow again.
	 */
	private void initGPS(){
		LocationManager systemService = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (!isOPen(this)) {
			final AlertDialog mDialog = new AlertDialog.Builder(DerviceSettingActivity.this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_open_gps);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
					mDialog.dismiss();
				}
			});
			
		}else{
			showLoading(getString(R.string.search_device));
			apSearchThread = new ApSearchThread();
			apSearchThread.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url", ""+requestCode+resultCode);
	}
	
	/**
	 * Any key on the dialog, including back, stops and joins both worker threads before
	 * dismissing. The join blocks the main thread for up to one sleep interval plus the Wi-Fi call
	 * in progress.
	 */
	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(apSearchThread != null){
					// Clearing the flag before join lets the thread's loop exit at its next check
					// instead of waiting forever.
					apSearchThread.isRunning = false;
					try {
						apSearchThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Nulled so that a second key event, such as the key-up after a key-down,
					// skips the stop step and only dismisses.
					apSearchThread = null;
				}
				if(apConnectThread != null){
					apConnectThread.isRunning = false;
					try {
						apConnectThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					apConnectThread = null;
				}
				loadingDlg.dismiss();
				return true;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Uses the same stop-and-join steps as the dialog, so neither thread keeps scanning or
		// posting after the activity ends.
		if(apSearchThread != null){
			apSearchThread.isRunning = false;
			try {
				apSearchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			apSearchThread = null;
		}
		if(apConnectThread != null){
			apConnectThread.isRunning = false;
			try {
				apConnectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			apConnectThread = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Turns Wi-Fi on, then every 300 ms starts a scan and reads the latest results; the first SSID
	 * containing "AP_doorbell" sends MSG_SEARCH_OK and ends the thread.
	 */
	class ApSearchThread extends Thread{
		volatile boolean isRunning = true;
		@Override
		public void run() {
			System.out.println("ApSearchThread");
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			while(isRunning){
				wifiManager.startScan();
				List<ScanResult> scanList = wifiManager.getScanResults();
				if(scanList.size() > 0){
					for(int i = 0;i <scanList.size();i ++){
						Log.i("scanList", scanList.get(i).SSID);
						if(scanList.get(i).SSID.contains("AP_doorbell")){
							handler.sendMessage(handler.obtainMessage(MSG_SEARCH_OK));
							return;
						}
					}
				}
				try {
					// An interrupt is only logged; the loop carries on until isRunning is cleared.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Registers WifiReceiver before resetting the flag and enabling the network, so a connect
	 * event arriving during enableNetwork is not lost.
	 */
	class ApConnectThread extends Thread{
		volatile boolean isRunning = true;
		@Override
		public void run() {
			System.out.println("ApConnectThread");
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(WifiReceiver, filter);
			isConnectedAP = false;
			while(isRunning){
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiConfiguration wifiConfig = set_wifi_params("AP_doorbell");
				// Adds the access point entry on each outer pass; on failure, enableNetwork
				// returns false and the pass is retried after 300 ms.
				int networkId = wifiManager.addNetwork(wifiConfig);
				Log.i("scanList", "networkId:"+networkId);
				// The true argument asks the system to prefer this network over the others while
				// connecting.
				boolean res = wifiManager.enableNetwork(networkId, true);
				Log.i("scanList", "res:"+res);
				if(!res){
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Once the network is enabled, the thread only polls the flag every 500 ms; it
				// leaves this loop by a confirmed connection or by isRunning being cleared.
				while(isRunning){
					if(isConnectedAP){
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
						unregisterReceiver(WifiReceiver);
						return;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only after a stop request; the success path unregisters the receiver itself
			// before returning.
			unregisterReceiver(WifiReceiver);
		}
	}
	
	/**
	 * Runs on the main thread. Only a network-state change reporting CONNECTED, while the current
	 * SSID contains "AP_doorbell", sets the flag; every other broadcast is ignored. The flag is
	 * reset only when ApConnectThread starts.
	 */
	private BroadcastReceiver WifiReceiver = new BroadcastReceiver(){ 
             @Override 
             public void onReceive(Context context, Intent intent) { 
                     
                    String action = intent.getAction(); 
                    if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                    	NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    	if(networkInfo.getState().equals(State.CONNECTED)){
                    		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    		// Checked with contains because getSSID can return the name wrapped in
                    		// double quotes.
                    		if(wifiInfo.getSSID().contains("AP_doorbell")){
                    			Log.i(TAG, "isConnectedAP = true");
                    			isConnectedAP = true;
                    		}
                    	}
                    }
             } }; 

}
