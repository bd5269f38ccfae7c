/*
 * Main screen that shows one of three tab fragments (devices, messages, settings) in a single
 * container, plus two overlay guides for first use. A tab tap calls setTabSelection, which hides
 * every fragment already created, adds the chosen one on first use or shows it again, and recolors
 * all three tab icons and labels. The stored "isFirstStart" flag drives the guides: init_ui shows
 * the first guide while it is true, and after the user leaves through the add button, onResume
 * shows the second guide once a device exists. On API 23 and up it asks the user to exempt the app
 * from battery optimizations, and the back key must be pressed twice within five seconds to close.
 */
package com.example.ralrilor;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.qr_codescan.MipcaActivityCapture;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.eldenor.ralrilor.R;

public class HomeActivity extends FragmentActivity implements View.OnClickListener
{
	private FragmentManager fragmentManager;
	private FragmentDevice fragDevice;
	private FragmentMessage fragMessage;
	private FragmentSettings fragSetting;
	/**
	 * Message code that mHandler handles by setting backCount back to 0.
	 */
	public static final int MSG_INIT_BACKCOUNT = 0;
	/**
	 * Number of back presses counted toward leaving; 2 finishes the activity.
	 */
	private int backCount = 0;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 123;//链接权限标致
	private LinearLayout mGuidelayout,mGuidelayout2;
	/**
	 * Set only by the guide's add button, and checked in onResume before the second guide is
	 * shown.
	 */
	private boolean isFirstStart,isGuidelayoutGone = false;

	
	private View vDevice, vMessage, vSetting;// 主页的三个菜布局
	private ImageView imgDevice, imgMessage, imgSetting;// 主页的三个Tab页面的图标视图
	private TextView txvDevice, txvMessage, txvSetting;// 主页三个Tab页面的文本视图

	
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;


	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);

		init_ui();

		// Assigned after init_ui and before setTabSelection(1), which needs it to begin a
		// transaction.
		fragmentManager = getSupportFragmentManager();
		
		MyApplication.getInstance().addActivity(this);
		
		// The device tab is shown first, which creates and adds FragmentDevice.
		setTabSelection(1);
		
		// The SDK level is parsed from its string form; isIgnoringBatteryOptimizations exists from
		// API 23 on.
		int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		String release = android.os.Build.VERSION.RELEASE;
		System.out.println("release " + release);
		
		if(sdkVersion >= 23)
		{
			Intent in = new Intent();
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
			// If the app is already exempt, it only logs; otherwise the system screen asking for
			// the exemption is opened for this package.
			if (pm.isIgnoringBatteryOptimizations(packageName))
			{
				System.out.println("KKKKKKKKKKKKKKKKKKKKKKKKK sdkVersion :"+ sdkVersion);
			} 
			else
			{
				System.out.println("JJJJJJJJJJJJJJJJJJJJJJJJJ sdkVersion :"+ sdkVersion);
				in.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				// The "package:<name>" URI tells the system which app the request is for.
				in.setData(Uri.parse("package:" + packageName));
				startActivity(in);
			}
		}
	}
	
	/**
	 * 第一次和第二次引导界面
	 * @param view
	 */
	public void onGuideLayout2(View view)
	{
		// The two skip buttons and the settings button store isFirstStart as false so the guides
		// stay hidden on later starts, while the add button leaves the flag true so onResume can
		// still show the second guide.
		switch (view.getId())
		{
		case R.id.guidelayout2_setting:
			mGuidelayout2.setVisibility(View.GONE);
			getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS).edit().putBoolean("isFirstStart", false).commit();
			// Index 0 is the first device; onResume shows guidelayout2 only when Config.deviceList
			// is non-empty, so that entry exists when this button can be seen.
			GuideLayoutOfDlgIPCSet mAddIPCPanel = new GuideLayoutOfDlgIPCSet(HomeActivity.this, R.style.dialog, 0);
			mAddIPCPanel.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAddIPCPanel.show();
			break;
		case R.id.guidelayout2_skip:
			findViewById(R.id.guidelayout2).setVisibility(View.GONE);
			SharedPreferences sharedPreferences2 = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			sharedPreferences2.edit().putBoolean("isFirstStart", false).commit();
			break;
		case R.id.guidelayout_add:
			mGuidelayout.setVisibility(View.GONE);
			Intent intent = new Intent();
			intent.setClass(this, MipcaActivityCapture.class);
			startActivity(intent);
			// Set before the scanner opens, so that onResume can show the second guide when the
			// user comes back.
			isGuidelayoutGone = true;
			break;
		case R.id.guidelayout_skip:
			mGuidelayout.setVisibility(View.GONE);
			SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("isFirstStart", false);
			editor.commit();
			break;
		default:
			break;
		}
	}
	
	
	
	@Override
	protected void onResume()
	{
		// Worked case: on first launch the user taps add, scans one device and returns;
		// isGuidelayoutGone is true, the list size is 1 and the flag is still true, so the second
		// guide appears.
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
		isFirstStart = sharedPreferences.getBoolean("isFirstStart", true);
		if (isGuidelayoutGone&&Config.deviceList.size() > 0&&isFirstStart)
		{
			mGuidelayout2.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void init_ui()
	{
		vDevice = this.findViewById(R.id.home_v_device);
		vMessage = this.findViewById(R.id.home_v_message);
		vSetting = this.findViewById(R.id.home_v_setting);

		imgDevice = (ImageView) findViewById(R.id.home_img_device);
		imgMessage = (ImageView) findViewById(R.id.home_img_message);
		imgSetting = (ImageView) findViewById(R.id.home_img_setting);

		txvDevice = (TextView) findViewById(R.id.home_txv_device);
		txvMessage = (TextView) findViewById(R.id.home_txv_message);
		txvSetting = (TextView) findViewById(R.id.home_txv_setting);
		
		mGuidelayout = (LinearLayout) findViewById(R.id.guidelayout);
		mGuidelayout2 = (LinearLayout) findViewById(R.id.guidelayout2);

		vDevice.setOnClickListener(this);
		vMessage.setOnClickListener(this);
		vSetting.setOnClickListener(this);
		
		// A missing value defaults to true, so a fresh install counts as a first start.
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", MODE_APPEND);
		isFirstStart = sharedPreferences.getBoolean("isFirstStart", true);
		if(isFirstStart)
		{
			mGuidelayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mGuidelayout.setVisibility(View.GONE);
			mGuidelayout2.setVisibility(View.GONE);
		}
		
	}

	// 选中
	private void setTabSelection(int index)
	{
		// 获取事务
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// 先隐藏选中状态
		if (fragDevice != null)
			ft.hide(fragDevice);
		// Every fragment that has been created is hidden first, so only the one chosen below stays
		// visible.
		if (fragMessage != null)
			ft.hide(fragMessage);
		if (fragSetting != null)
			ft.hide(fragSetting);

		// 显示选中状态的页面
		switch (index)
		{
		case 1:
			// The first selection adds the fragment to home_framelayout and later ones only show
			// it again, so each fragment is built once and keeps its state while it is hidden.
			if (fragDevice == null)
			{
				fragDevice = new FragmentDevice();
				ft.add(R.id.home_framelayout, fragDevice);
			} else
			{
				ft.show(fragDevice);
			}

			// The chosen tab turns blue and the other two turn black; cases 2 and 3 follow the
			// same pattern.
			txvDevice.setTextColor(getResources().getColor(R.color.my_blue));
			txvMessage.setTextColor(getResources().getColor(R.color.my_black_word));
			txvSetting.setTextColor(getResources().getColor(R.color.my_black_word));
			imgDevice.setImageResource(R.drawable.home_ipc_blue);
			imgMessage.setImageResource(R.drawable.home_message_black);
			imgSetting.setImageResource(R.drawable.home_settings_black);

			break;
		case 2:
			if (fragMessage == null)
			{
				fragMessage = new FragmentMessage();
				ft.add(R.id.home_framelayout, fragMessage);
			} else
			{
				ft.show(fragMessage);
			}

			txvDevice.setTextColor(getResources().getColor(R.color.my_black_word));
			txvMessage.setTextColor(getResources().getColor(R.color.my_blue));
			txvSetting.setTextColor(getResources().getColor(R.color.my_black_word));
			imgDevice.setImageResource(R.drawable.home_ipc_black);
			imgMessage.setImageResource(R.drawable.home_message_blue);
			imgSetting.setImageResource(R.drawable.home_settings_black);

			break;
		case 3:
			if (fragSetting == null)
			{
				fragSetting = new FragmentSettings();
				ft.add(R.id.home_framelayout, fragSetting);
			} else
			{
				ft.show(fragSetting);
			}

			txvDevice.setTextColor(getResources().getColor(R.color.my_black_word));
			txvMessage.setTextColor(getResources().getColor(R.color.my_black_word));
			txvSetting.setTextColor(getResources().getColor(R.color.my_blue));
			imgDevice.setImageResource(R.drawable.home_ipc_black);
			imgMessage.setImageResource(R.drawable.home_message_black);
			imgSetting.setImageResource(R.drawable.home_settings_blue);

			break;
		// Any other index leaves every fragment hidden and the tab colors unchanged.
		default:
			break;
		}
		// The hides and the add or show are applied together in one commit.
		ft.commit();
	}

	// 设置点击监听事件
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.home_v_device:

			setTabSelection(1);
			break;
		case R.id.home_v_message:

			setTabSelection(2);
			break;
		case R.id.home_v_setting:

			setTabSelection(3);
			break;

		default:
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Worked case: the first press shows the exit toast and sets the count to 1; a second
			// press 3 seconds later sets it to 2 and finishes. If 6 seconds pass instead, the
			// first press's thread has already reset the count, so the next press counts as the
			// first again.
			backCount++;
			if (backCount == 1)
			{
				Toast.makeText(this, getString(R.string.more_exit_app), Toast.LENGTH_SHORT).show();
			}
			// Every press starts its own thread, which resets the count 5 seconds after that
			// press.
			new Thread()
			{
				public void run()
				{
					try
					{
						sleep(5000);
						// The reset goes through mHandler so that backCount is changed on the
						// thread that owns the handler, not on this worker.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT_BACKCOUNT));
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				};
			}.start();
			if (backCount == 2)
			{
				finish();
			}
			// Returning true consumes the back key, so the default back action never runs here.
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 消息处理
	 */
	private Handler mHandler = new Handler()
	{
		// Runs on the thread that created the handler, which is the activity's thread, since it is
		// a field initializer.
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_INIT_BACKCOUNT:
				backCount = 0;
				break;
			default:
				break;
			}
		};
	};
}
