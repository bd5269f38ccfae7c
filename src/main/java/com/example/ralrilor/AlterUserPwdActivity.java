/*
 * Changes the account password. start_alter checks the three input fields; then a worker thread
 * sends the stored USER_ID with the old and new passwords through JNI.getString and parses the
 * reply. The outcome goes to handler as MSG_OK, MSG_ERR or MSG_LOG_ERR, which dismisses the
 * loading dialog and shows a toast. Only MSG_OK closes the screen, so after an error the user can
 * edit the fields and retry.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AlterUserPwdActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AlterUserPwd";
	
	/**
	 * Codes from the worker thread: MSG_OK is success, MSG_ERR is a nonzero server result, and
	 * MSG_LOG_ERR is a missing USER_ID or a null reply.
	 */
	private static final int MSG_OK = 0x01;
	private static final int MSG_ERR = 0x02;
	private static final int MSG_LOG_ERR = 0x03;
	
	private View vBack;
	private EditText edtOld;
	private EditText edtNew;
	private EditText edtNew2;
	private Button btnSure;
	
	private LoadingDialog loadingDlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_user_pwd);
		init_ui();
	}

	private void init_ui() {
		vBack = findViewById(R.id.alteruserpwd_v_back);
		edtOld = (EditText) findViewById(R.id.alteruserpwd_edt_old);
		edtNew = (EditText) findViewById(R.id.alteruserpwd_edt_new);
		edtNew2 = (EditText) findViewById(R.id.alteruserpwd_edt_new2);
		btnSure = (Button) findViewById(R.id.alteruserpwd_btn_sure);
		
		vBack.setOnClickListener(this);
		btnSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.alteruserpwd_v_back:
			finish();
			break;
		case R.id.alteruserpwd_btn_sure:
			start_alter();
			break;
		}
	}
	/**
	 * Checks run in order and stop at the first failure, each with its own toast: old empty, new
	 * empty, new length outside 6 to 18 inclusive, confirmation empty, confirmation length, then
	 * equality. Example: "abc12" (5 chars) fails the length check, and "abcdef" passes.
	 */
	private void start_alter() {
	
		final String oldPwd = edtOld.getText().toString();
		final String newPwd = edtNew.getText().toString();
		String newPwd2 = edtNew2.getText().toString();
		if(oldPwd == null || oldPwd.equals("")){
			this.showMsgS(getString(R.string.foundpassword_oldpwd));
			return;
		}
		if(newPwd == null || newPwd.equals("")){
			this.showMsgS(getString(R.string.foundpassword_pwd));
			return;
		}
		if(newPwd.length() > 18 || newPwd.length() < 6){
			this.showMsgS(getString(R.string.foundpassword_pwd_length));
			return;
		}
		
		if(newPwd2 == null || newPwd2.equals("")){
			this.showMsgS(getString(R.string.foundpassword_xml_pwdre));
			return;
		}
		
		if(newPwd2.length() > 18 || newPwd2.length() < 6){
			this.showMsgS(getString(R.string.foundpassword_pwd_length));
			return;
		}
		// The equality check runs only after both lengths have passed.
		if(!newPwd.equals(newPwd2)){
			this.showMsgS(getString(R.string.foundpassword_notsame));
			return;
		}
    	
    	showLoading("");
    	
		// The request and the parsing run off the main thread; the UI is updated only through
		// handler.
		new Thread(){
			public void run(){
				SharedPreferences settings = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
				String userId = settings.getString("USER_ID", null);          			
				// Without USER_ID nothing is sent and a network error is shown.
				if(userId != null){
					System.out.println("USER_ID:" + userId);
				
				TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
				String szImei = TelephonyMgr.getDeviceId(); 
				System.out.println("szImei:" + szImei);
				String xmlstr = getStrOfAltPwd(userId,oldPwd,newPwd);
				
				// The command code is passed to JNI.getString together with the request and its
				// length in chars.
				char cmd = '\u0093';
	
				String result = JNI.getString(cmd, xmlstr, xmlstr.length());
				
				// A null reply is shown as a network error, the same as a missing USER_ID.
				if(result == null){
					handler.sendMessage(handler.obtainMessage(MSG_LOG_ERR));
					return;
				}
				
				// Any nonzero value, including -1 for an unparsable reply, is shown as a wrong old
				// password.
				int res = parseXml(result);
				if(res == 0 ){
					handler.sendMessage(handler.obtainMessage(MSG_OK));
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_ERR));
				}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_LOG_ERR));
				}
			}
		}.start();
	}
	/**
	 * Returns the integer in the single Result element. It returns -1 when there are zero or
	 * several Result elements or when parsing throws. Example: <RSP><Result>2</Result></RSP> gives
	 * 2.
	 */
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
	 
			NodeList nodelist = rootNode.getElementsByTagName("Result");
			int size = nodelist.getLength();
	 
			if(size != 1){
				return -1;
			}else{
				Element result = (Element) nodelist.item(0);
				return Integer.parseInt(result.getFirstChild().getNodeValue());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Created on the main thread, so messages from the worker thread are handled on the UI thread.
	 * Each case dismisses the loading dialog before showing its toast.
	 */
	private Handler handler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case MSG_OK:
    			if(loadingDlg != null){
			    	loadingDlg.dismiss();
			    }
    			showMsgS(getString(R.string.foundpassword_modifyOK));
    			finish();
    			break;
    		case MSG_ERR:
    			if(loadingDlg != null){
			    	loadingDlg.dismiss();
			    }
    			showMsgS(getString(R.string.foundpassword_oldpwdErr));
    			break;
    		case MSG_LOG_ERR:
    			if(loadingDlg != null){
			    	loadingDlg.dismiss();
			    }
    			showMsgS(getString(R.string.foundpassword_netErr));
    			break;
    		}
    	}
    };    
	/**
	 * The passwords are XML-escaped, the id is inserted verbatim. Example: ("7","a","b") gives
	 * <REQ><userId>7</userId><keyOld>a</keyOld><keyNew>b</keyNew></REQ>.
	 */
	public String getStrOfAltPwd( String Id,String oldkey, String newkey){
		String xml = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><keyOld>%s</keyOld><keyNew>%s</keyNew></REQ>";
		return String.format(xml, Id,TextUtils.htmlEncode(oldkey),TextUtils.htmlEncode(newkey));
	}
	@SuppressLint("HandlerLeak")
    private void showMsgS(String msg){
		Toast.makeText(AlterUserPwdActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Every key press, Back included, closes the dialog and is consumed. The request thread keeps
	 * running, and its result still reaches handler.
	 */
	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		}); 
	}
}
