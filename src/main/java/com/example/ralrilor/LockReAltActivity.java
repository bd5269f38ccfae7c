/*
 * Lets the user change a device's unlock password. It validates three text fields, then on a
 * worker thread builds an XML request from the stored user id, the old password, the device id and
 * the new password, sends it through JNI.getString, and parses the Result code of the reply. The
 * worker thread never touches views: it posts one of four message codes to the handler, which
 * dismisses the loading dialog and shows the matching toast on the main thread. The target device
 * is fixed in onCreate from the list position passed in the launching intent.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class LockReAltActivity extends Activity  implements android.view.View.OnClickListener{
	
	private EditText mEdtPwd0;
	private EditText mEdtPwd;
	private EditText mEdtPwdRe;
	private Button mBtnSure;
	private View vBack;
	/**
	 * These fields are filled in pwdRegister before the worker thread starts, and the thread reads
	 * them rather than the EditTexts.
	 */
	private String strPwd0;
	private String strPwd;
	private String strPwd2;
	private LoadingDialog loadingDlg = null;
	
	/**
	 * position indexes Config.deviceList; devid is the ID of that device and is the device sent in
	 * the request.
	 */
	private int position;
	private String devid;
	
	/**
	 * Codes posted from the worker thread to handler; each one selects a single toast.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	private static final int MSG_ERR0 = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_re_alt);
		vBack = findViewById(R.id.userregister_v_back);
		mEdtPwd0 = (EditText) findViewById(R.id.userregister_pwd);
		mEdtPwd = (EditText) findViewById(R.id.userregister_edt_pwd);
		mEdtPwdRe = (EditText) findViewById(R.id.userregister_edt_pwdre);
		mBtnSure = (Button) findViewById(R.id.userregister_btn_sure);
		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The intent must carry extras with a position that is a valid index into
		// Config.deviceList, or onCreate throws.
		position = intent.getExtras().getInt("position");
		devid = Config.deviceList.get(position).getID();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userregister_v_back:
			finish();//关闭当前页  
			break;
		case R.id.userregister_btn_sure:
			 pwdRegister();
			break;
		default:
			break;
		}		
	}

	private void showMsg(String str){
		Toast.makeText(LockReAltActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	
	private void pwdRegister() {
		strPwd0 = mEdtPwd0.getText().toString();
		strPwd = mEdtPwd.getText().toString();
		strPwd2 = mEdtPwdRe.getText().toString();

		// Checks run in order, and the first failing one shows its toast and stops. For example,
		// old password "abc" fails the 6-to-18 length check before the new-password fields are
		// looked at.
		if( strPwd0 == null || strPwd0.equals("")){//原密码为空
			showMsg(getString(R.string.lockrealt_oldPwd));
        }else if(strPwd0.length() < 6  || strPwd0.length() > 18){//原密码长度
            showMsg(getString(R.string.lockrealt_pwd_length));
        }else if( strPwd == null || strPwd.equals("")|| strPwd2 == null || strPwd2.equals("")){
        	showMsg(getString(R.string.lockrealt_input_pwd));
        }else if(strPwd.length() < 6 || strPwd.length() > 18 ){//新密码长度
        	showMsg(getString(R.string.lockrealt_pwd_length));
        }else if(!strPwd.equals(strPwd2)){
			 showMsg(getString(R.string.lockrealt_pwds_notsame));
        }else {
        	showLoading("");
			new Thread() {
				@Override
				public void run() {

					// If no USER_ID is stored, no request is sent and no message is posted to the
					// handler.
					SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					String USER_ID = sp.getString("USER_ID", null);

					if (USER_ID != null ) {
						System.out.println("USER_ID:" + USER_ID);
						String strXML = getStrOfAddPwd(USER_ID, strPwd0, devid, strPwd);
						// A null reply from the native call is reported as a connection error; any
						// other reply is parsed for its status.
						String result = JNI.getString('u', strXML,
								strXML.length());
						if (result == null) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						} else {
							// Status 0 means success and 2 selects the input-error toast; 1 and
							// every other value select the generic failure toast.
							int status = parseXml(result);
							if (status == 0) {
								handler.sendMessage(handler.obtainMessage(MSG_OK));
							} else if (status == 1) {
								handler.sendMessage(handler.obtainMessage(MSG_ERR));
							} else if (status == 2) {
								handler.sendMessage(handler.obtainMessage(MSG_ERR0));
							} else {
								handler.sendMessage(handler.obtainMessage(MSG_ERR));
							}
						}
					}
				}
			}.start();
        }
	}
	
	 //处理异步回调的handler
    @SuppressLint("HandlerLeak") 
    private Handler handler=new Handler(){ 
        public void handleMessage(Message msg){
        	//取消对话框
            switch(msg.what){
            case MSG_ERR_LON:
            	// Each case dismisses the loading dialog first, because showLoading left it open
            	// while the thread ran.
            	if(loadingDlg != null) loadingDlg.dismiss();
            	showMsg(getString(R.string.lockrealt_connectErr));
                break;
            case MSG_ERR:
            	if(loadingDlg != null) loadingDlg.dismiss();
            	showMsg(getString(R.string.lockrealt_createErr));
                break;
            case MSG_OK:
            	if(loadingDlg != null) loadingDlg.dismiss();
            	showMsg(getString(R.string.lockrealt_createOk));
            	break;
            case MSG_ERR0:
            	if(loadingDlg != null) loadingDlg.dismiss();
            	showMsg(getString(R.string.lockrealt_inputErr));
            	break;
            }
        }
    };
    
    //解析结果xml, 并返回状态
  			private   int parseXml(String xmlString){
  				// The status defaults to 1, so an exception anywhere below is reported as failure.
  				// Zero or several Result elements also return 1. For example, a root holding
  				// <Result>2</Result> returns 2.
  				int 	operation_status=1;
  				DocumentBuilderFactory   factory   =   DocumentBuilderFactory.newInstance();      
  				try{      
  					factory.setIgnoringElementContentWhitespace(true);
  					InputStream   is   =   new   ByteArrayInputStream(xmlString.getBytes("utf-8"));  
  					DocumentBuilder   builder   =   factory.newDocumentBuilder();  
  					Document   document   =   builder.parse(is);      
  					Element   root   =   document.getDocumentElement();  
  					NodeList   nodelist   =   root.getElementsByTagName("Result");      
  					int   size   =   nodelist.getLength();   
  					if(size != 1)	return 1;
  					Element   resElement   =   (Element)   nodelist.item(0);
  					// Non-numeric text, or an empty Result element with no child, throws; the
  					// catch below then leaves the status at 1.
  					operation_status=Integer.parseInt((resElement.getFirstChild().getNodeValue()));
  				}catch(Exception e){  
  					e.printStackTrace();  
  				}  
  				return operation_status;
  			}

    //生成修改开锁密码 XML
    public static  String getStrOfAddPwd(String userId,String userKey,String devId,String newKey)
    {
    	String xmlstr = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><userKey>%s</userKey><devId>%s</devId><appUnlockKey>%s</appUnlockKey></REQ>";
    	// Only the two passwords pass through htmlEncode, so a&b is sent as a&amp;b. userId and
    	// devId are inserted as they are.
    	return String.format(xmlstr, userId, TextUtils.htmlEncode(userKey),devId,TextUtils.htmlEncode(newKey));
    }

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(LockReAltActivity.this, msg);
		loadingDlg.show();
		// Any key pressed while loading, Back included, dismisses the dialog and is consumed. The
		// worker thread keeps running, and its toast still appears when it finishes.
		loadingDlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
					dialog.dismiss();
					return true;
			}
		});
	}    
}
