/*
 * Splash screen that fades the root layout in over one second and then chooses where to go. When
 * auto-login and remember-password are both on and an account and password are stored, a worker
 * thread builds an XML login request, sends it through JNI.getString, parses the reply with
 * parseLoginXml and posts the outcome to mhandler. In every other case it goes straight to
 * LoginActivity. On the main thread, mhandler starts pushService and HomeActivity on success, or
 * returns to LoginActivity with a toast on an error or a rejected login. parseLoginXml is static
 * and also stores the user id and fills Config.deviceList.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.qr_codescan.MipcaActivityCapture;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LauchActivity extends Activity
{

	/**
	 * Outcome codes that the login thread posts to mhandler.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_LOGIN_SUCCESS = 2;
	private static final int MSG_LOGIN_FAIL = 3;
	private boolean isLoginAuto = false;
	private boolean isRememberPwd = false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lauch);
		
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
		
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		// 读取自动登录和记住密码的设置
		isLoginAuto = sharedPreferences.getBoolean("LOGIN_AUTO", false);
		// Auto-login is tried only when both settings are true; both default to false.
		isRememberPwd = sharedPreferences.getBoolean("REMEMBER_PASSWORD", false);
		
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(1000);
		root.startAnimation(animation);
		
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation arg0)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// Each branch that cannot log in calls finish after starting LoginActivity, so
				// back does not return to the splash screen.
				if(isLoginAuto && isRememberPwd)
				{
					SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
					final String mAccountStr = sharedPreferences.getString("KEY_USER_ID", null);
					if(mAccountStr == null)
					{
						Intent intent = new Intent();
						intent.setClass(LauchActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					}
					else
					{
						final String mPswStr = sharedPreferences.getString("KEY_USER_PSW", null);
						if(mPswStr == null)
						{
							Intent intent = new Intent();
							intent.setClass(LauchActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}
						else
						{
							//登陆认证
							new Thread()
							{
								public void run() {
									
									// The network call runs on this worker thread instead of the
									// main thread, and results come back only through mhandler.
									String xmlstr = getStrOfLogin(mAccountStr, mPswStr);
									// The request text and its length in chars are passed; a null
									// result is treated as a network error.
									String result = JNI.getString((char) 0x80, xmlstr, xmlstr.length());
									
									if (result == null)// 网络错误
										mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
									else// 发送成功
									{
										// A result of 0 means the reply held a single Result of 0
										// and a single userId.
										int ret = parseLoginXml(LauchActivity.this, result);
										if (ret == 0)
											mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
										else
											mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
									}
								}; 
							}.start();// end thread run
							
						}
					}
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(LauchActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	/**
	 * Both values go through MipcaActivityCapture.escapeXml before they are placed into the
	 * Account and Password elements of the request template.
	 */
	public static String getStrOfLogin(String account, String pwd)
	{
		String format = "<?xml version=\"1.0\"?><LOGIN_REQ>"
				+ "<Account>%s</Account>"
				+ "<Password>%s</Password>"
				+ "</LOGIN_REQ>";
		return String.format(format, MipcaActivityCapture.escapeXml(account), MipcaActivityCapture.escapeXml(pwd));
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler()
	{
		// Each outcome starts the next screen and then finishes the splash screen; only the two
		// failure cases show a toast.
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_LOGIN_ERR:
				Intent intent = new Intent();
				intent.setClass(LauchActivity.this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(LauchActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				finish();

				break;
			case MSG_LOGIN_SUCCESS:
				//启动服务
				Intent mintent = new Intent(LauchActivity.this, pushService.class);
				startService(mintent);
				
				Intent intent2 = new Intent();
				intent2.setClass(LauchActivity.this, HomeActivity.class);
				startActivity(intent2);
				finish();
				break;
			case MSG_LOGIN_FAIL:
				Intent newintent = new Intent();
				newintent.setClass(LauchActivity.this, LoginActivity.class);
				startActivity(newintent);
				Toast.makeText(LauchActivity.this, R.string.login_loginFail, Toast.LENGTH_SHORT).show();
				finish();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Returns 0 on success and -1 on any rule broken or exception. On success it leaves
	 * Config.deviceList holding exactly the devices in the reply and stores the user id.
	 */
	static int parseLoginXml(Context context, String xmlStr)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			// 返回结果
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			// Exactly one Result element must exist; zero or more than one fails.
			if (size != 1)
				return -1;

			Element resElement = (Element) nodelist.item(0);
			// Text that is not a number makes parseInt throw, and an empty element has no first
			// child; both are caught below and give -1.
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0)
				return -1;
			
			//userid
			
			NodeList statuslist = root.getElementsByTagName("userId");
			size = statuslist.getLength();
			if (size != 1)
					return -1;
			
			// The list is cleared only after Result and userId are checked, so an early failure
			// keeps the earlier devices, while an exception in the Dev loop leaves only the
			// devices parsed so far.
			Config.deviceList.clear();
			
			Element resElement1 = (Element) statuslist.item(0);
			String userid = resElement1.getFirstChild().getNodeValue();
			SharedPreferences sharedPreferences = context.getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("USER_ID", userid);
			editor.commit();
			
			//Dev
			NodeList devlist = root.getElementsByTagName("Dev");
			size = devlist.getLength();
			// Each Dev element becomes one Device. Child names are matched ignoring case, and text
			// nodes or unknown children match no branch and are skipped.
			for (int i = 0; i < size; i++)
			{
				Device device = new Device();
				
				Node devNode = devlist.item(i);
				
				NodeList list = devNode.getChildNodes();
				int n = list.getLength();
				for(int j = 0; j < n; j++)
		        {			
					Node child = list.item(j);
					
					if("devID".equalsIgnoreCase(child.getNodeName()))
						device.setID(child.getFirstChild().getNodeValue());
					else if("devName".equalsIgnoreCase(child.getNodeName()))
						device.setNAME(child.getFirstChild().getNodeValue());
					else if("devDID".equalsIgnoreCase(child.getNodeName()))
						device.setDID(child.getFirstChild().getNodeValue());
					else if("own".equalsIgnoreCase(child.getNodeName()))
						device.setOWN(child.getFirstChild().getNodeValue());
					else if("devType".equalsIgnoreCase(child.getNodeName()))
						device.setTYPE(child.getFirstChild().getNodeValue());
					
					else if("bind".equalsIgnoreCase(child.getNodeName()))
						device.setBIND(child.getFirstChild().getNodeValue());
					else if("gateway".equalsIgnoreCase(child.getNodeName()))
						device.setGATE(child.getFirstChild().getNodeValue());
					else if("devStatus".equalsIgnoreCase(child.getNodeName()))
						device.setSTATUS(child.getFirstChild().getNodeValue());
		        }
				
				// The device is added even when some of its fields were missing from the reply.
				Config.deviceList.add(device);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
