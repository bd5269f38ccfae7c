/*
 * Sets an unlock password for the device picked by the "position" extra. The sure button runs
 * pwdRegister, which checks the two fields on the UI thread. It then sends the HTML-escaped
 * password on a worker thread through JNI.getString with 'r', and maps the reply's Result code to
 * a message. The handler dismisses the loading dialog and shows the matching toast.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LockPwdActivity extends Activity implements View.OnClickListener{
	/**
	 * Message codes: MSG_ERR_LON for a null reply, MSG_OK for Result 0, MSG_ERR0 for Result 2, and
	 * MSG_ERR for Result 1, any other value, or an unparsable reply.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_OK = 4;
	private static final int MSG_ERR = 3;
	private static final int MSG_ERR0 = 5;
	private EditText mEdtPwd;
	private EditText mEdtPwdRe;
	private Button mBtnSure;
	private View vBack;
	/**
	 * Written on the UI thread in pwdRegister before the worker thread that reads it is started.
	 */
	private String strPwd;
	private String strPwd2;
	private LoadingDialog loadingDlg;
	private String devid;
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_pwd);
		
		vBack = findViewById(R.id.userregister_v_back);
		
		mEdtPwd = (EditText) findViewById(R.id.userregister_edt_pwd);
		mEdtPwdRe = (EditText) findViewById(R.id.userregister_edt_pwdre);
		mBtnSure = (Button) findViewById(R.id.userregister_btn_sure);

		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
		//获得上一个界面传过来的设备位置
				Intent intent =getIntent();
				 // The extras must hold "position"; the index selects the device whose ID is sent
				 // with the password.
				 position =intent.getExtras().getInt("position");
				 devid = Config.deviceList.get(position).getID();
	    }
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userregister_v_back:
			finish();
			break;
		case R.id.userregister_btn_sure:
			pwdRegister();
			break;
		}
	}
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR_LON:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_connectErr));
				break;
			case MSG_ERR:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_createErr));
				break;
			case MSG_OK:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_createOk));
				break;
			case MSG_ERR0:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_exist));
				break;
			
			}
		}
	};
	
	private void pwdRegister() {
		strPwd = mEdtPwd.getText().toString();
		strPwd2 = mEdtPwdRe.getText().toString();
		
		// The checks run in this order: both fields filled, then the first field 6 to 18
		// characters long, then both equal. For example, "abc12" fails on length, and "abc123"
		// with "abc124" fails on the match.
		if (strPwd == null || strPwd.equals("") || strPwd2 == null
				|| strPwd2.equals("")) {
			showMsg(getString(R.string.lockpwd_input_lock_pwd));
			return;
		}else if (strPwd.length() < 6 || strPwd.length() > 18) {
			showMsg(getString(R.string.lockpwd_pwds_length));
			return;
		}else if (!strPwd.equals(strPwd2)) {
			showMsg(getString(R.string.lockpwd_pwds_notsame));
			return;
		}
		showLoading("");
		new Thread(){
			public void run() {
				//获取xml字符串
				String xmlStr = getStrOfAddPwd(devid,strPwd);
				char r ='r';
				String result = JNI.getString(r, xmlStr, xmlStr.length());
				if(result == null){
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
				}else{
					//xml解析
					int ret=parseXml(result);
					// parseXml returns 1 on any parse problem, so only a Result the device
					// actually sent can give 0 or 2.
					if(ret==0){
						handler.sendMessage(handler.obtainMessage(MSG_OK));
					}else if(ret==1){
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
					}else if(ret==2){
						//密码已存在
						handler.sendMessage(handler.obtainMessage(MSG_ERR0));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
					}
				}
			}
		}.start();		
	}
	/** 
     * 短暂显示Toast消息 
     *  
     * @param msg 
     * 要显示的消息文本。 
     */ 
    private void showMsgS(String msg) { 
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); 
    }
	private int parseXml(String xmlStr) {
		// The default of 1 means a missing or repeated Result, or any exception, is reported as
		// MSG_ERR.
		int ret=1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {  
            //忽略空白 
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8")); 	
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			//获取Result子节点
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("Result");
			int size = nodelist.getLength();
			if(size!=1)
				return ret;
			Element resElement = (Element)nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			ret = res;
		}catch (Exception e) {
			e.printStackTrace();
		}
        return ret;
	}
	
	//添加开锁密码xml格式
		public static String getStrOfAddPwd(String devId,String appUnlockKey){
			String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><appUnlockKey>%s</appUnlockKey></REQ>";
			// htmlEncode escapes XML-special characters in the password, e.g. "a<b&c1" becomes
			// "a&lt;b&amp;c1", so it cannot break the request markup.
			return String.format(format, devId, TextUtils.htmlEncode(appUnlockKey));
		}
		/**
		 * Each call makes a new dialog. A key press dismisses it, and returning true consumes the
		 * event.
		 */
		private void showLoading(String msg){
	    	
	    	loadingDlg = new LoadingDialog(this,msg);
	    	loadingDlg.show();
	    	loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					loadingDlg.dismiss();
					return true;
				}
			});
	    }
}
