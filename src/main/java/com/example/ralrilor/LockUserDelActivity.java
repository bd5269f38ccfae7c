/*
 * Lists the lock users of one device and deletes a chosen one. onCreate starts a worker thread
 * that sends a device-id query through JNI.getString, parses the reply into userList and posts
 * MSG; the handler then builds a fresh UserAdapter over that list. Tapping a row's delete icon
 * stores the encoded name in USER and opens a confirm dialog, and confirming sends a delete
 * request on another thread. After a successful delete, the handler reruns the same query to
 * refresh the list. userList is replaced on worker threads and is read on the UI thread only once
 * MSG arrives.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LockUserDelActivity extends Activity {

	private static final String TAG = "UserDelete";
	/** 数据源 */
	private ArrayList<LockUser> userList =null;
	
	private ListView listView;
	private UserAdapter adapter;
	/**
	 * USER is written by a row's delete click and read later by the delete thread. It holds the
	 * name after URL encoding.
	 */
	private String USER;
	
	private View vBack;
	private String devid;
	private int position;
	private LoadingDialog dialog = null;
	private AlertDialog altDlgDelete;
	
	/**
	 * These are codes posted to handler. MSG means a list query finished, and MSG_OK or MSG_ERR
	 * report the outcome of a delete.
	 */
	private static final int MSG = 1;
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	
	@SuppressLint("HandlerLeak") 
    private Handler handler=new Handler(){ 		
        public void handleMessage(Message msg){

            switch(msg.what){
            case MSG:
            	if(dialog != null) dialog.dismiss();
            	// A new adapter is built each time so that it wraps the list object that parseXml
            	// has just replaced.
            	adapter = new UserAdapter(LockUserDelActivity.this, userList);
        		listView.setAdapter(adapter);
                break;
            case MSG_ERR_LON:
            	if(dialog != null) dialog.dismiss();
            	showMsgS(getString(R.string.lockuserdel_connectErr));
                break;
            case MSG_ERR:
            	if(dialog != null) dialog.dismiss();
            	showMsgS(getString(R.string.lockuserdel_deleteErr));
                break;
            case MSG_OK:
            	if(dialog != null) dialog.dismiss();
        		// After a successful delete the list is queried again. This thread posts MSG or
        		// MSG_ERR_LON back to this same handler, with no loading dialog shown meanwhile.
        		new Thread() {
        			@Override
        			public void run() {
        				String strXML = getStrOfUser(devid);
        				String result = JNI.getString('t', strXML,
        						strXML.length());
        				if (result != null) {
        					parseXml(result);
        				}
        				// Only a null reply counts as a connection error. A reply with a non-zero
        				// Result still posts MSG, with userList left empty.
        				handler.sendMessage(handler.obtainMessage(result == null ? MSG_ERR_LON : MSG));
        			}
        		}.start();
                break;
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockuser_del);
		vBack = findViewById(R.id.lockuserdelete_v_back);
		listView = (ListView) findViewById(R.id.lockuserdelete_listview);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();//关闭当前页 
			}
		});
		
		Intent intent = getIntent();
		position = intent.getExtras().getInt("position");
		devid = Config.deviceList.get(position).getID();

		// The loading dialog stays up until the handler receives MSG or MSG_ERR_LON.
		showLoading("");
		new Thread() {
			@Override
			public void run() {
				String strXML = getStrOfUser(devid);
				String result = JNI.getString('t', strXML,
						strXML.length());
				if (result != null) {
					parseXml(result);
				}
				handler.sendMessage(handler.obtainMessage(result == null ? MSG_ERR_LON : MSG));
			}
		}.start();
	}

	/**
	 * Binds each LockUser name to a row with a delete icon; the list it holds is the one passed in
	 * when the handler built it.
	 */
	private class UserAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<LockUser> list;

		class ViewHolder {
			private TextView mTxvUser;
			private ImageView mImgDel;
		}

		/**
		 * 这里我们定一个构造方法传递上下文和列表数据
		 * 
		 * @param context
		 * @param list
		 */
		public UserAdapter(Context context, ArrayList<LockUser> list) {
			this.context = context;
			this.list = list;

			if (this.context != null) {
				this.inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflated rows are reused through convertView, and their ViewHolder is kept in the
			// view tag so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_lockuser_delete, null);
				holder = new ViewHolder();
				holder.mTxvUser = (TextView) convertView
						.findViewById(R.id.listview_item_lockuser_delete_txv);
				holder.mImgDel = (ImageView) convertView
						.findViewById(R.id.listview_item_lockuser_delete_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (list.get(position).getName() == null) {
				convertView = null;
			} else {
				final String user = list.get(position).getName();
				holder.mTxvUser.setText(user);
				holder.mImgDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name is read again at click time from this adapter's list, using the
						// position captured when the row was bound.
						USER = list.get(position).getName();
						// One fixed name is refused with a toast and is never sent for deletion.
						if(USER.equals("\u7ba1\u7406\u5458")){
							showMsgS(getString(R.string.lockuserdel_adminErr));
							return;
						}else{
							
							try {
								// The trimmed name is URL-encoded in GB2312, the same charset
								// parseXml uses to decode names, so a space inside a name becomes
								// "+". If encoding throws, USER keeps the unencoded name.
								USER = URLEncoder.encode(USER.trim(), "gb2312");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							delete();
						}
						
					}
				});
			}
			return convertView;
		}

		/**
		 * 获取条目数量
		 */
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}
	}

	/**
	 * setContentView is called after show(), so the custom layout replaces the window content;
	 * both buttons are then looked up in that window.
	 */
	private void delete() {
		altDlgDelete = new AlertDialog.Builder(LockUserDelActivity.this).create();
		altDlgDelete.show();
		altDlgDelete.getWindow().setContentView(
				R.layout.alt_dlg_lock_user_delete);
		TextView txvAll = (TextView) altDlgDelete.getWindow().findViewById(
				R.id.dlg_lockuserdelete_all);
		TextView txvCancel = (TextView) altDlgDelete.getWindow().findViewById(
				R.id.dlg_lockuserdelete_cancel);
		txvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				altDlgDelete.dismiss();
			}
		});
		txvAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				altDlgDelete.dismiss();
				showLoading("");
				new Thread() {
					@Override
					public void run() {
						// USER is read when the thread runs, so the request carries the name from
						// the most recent row click.
						String strXML = getStrOfDelete(devid, USER);
						String result = JNI.getString('q',
								strXML, strXML.length());
						if (result == null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_ERR_LON));
						} else {
							// Only a status of 0 counts as success; every other value, including a
							// parse failure, shows the delete error.
							int status = parseResultXml(result);
							if (status == 0) {
								handler.sendMessage(handler.obtainMessage(MSG_OK));
							} else {
								handler.sendMessage(handler.obtainMessage(MSG_ERR));
							}
						}
					}
				}.start();
			}
		});
	}
		//生成查询用户XML
	public static String getStrOfUser(String devId) {
		String xmlstr = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		// devId is inserted without escaping.
		return String.format(xmlstr, devId);
	}
		//生成删除用户XML
	public static String getStrOfDelete(String devId, String user) {
		String xmlstr = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><lockUser>%s</lockUser></REQ>";
		// user arrives already URL-encoded from the row click, so characters such as < and & are
		// percent-escaped and do not appear raw in the XML.
		return String.format(xmlstr, devId, user);
	}
	//解析用户结果xml, 
	private void parseXml(String xmlString) {
		// userList is replaced by an empty list before parsing, so any early return or failure
		// below leaves an empty list, not the old entries.
		userList = new ArrayList<LockUser>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(
					xmlString.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			// Zero or several Result elements, or a non-zero result, end parsing with the list
			// still empty.
			if (size != 1)
				return;
			Element resElement  = (Element) nodelist.item(0);
			int  result= Integer.parseInt((resElement.getFirstChild().getNodeValue()));
			if(result != 0 )	return ;
			
			// Each user element adds one entry for each lockUser child, matched case-insensitively
			// and URL-decoded from GB2312. For example, <user><lockUser>a%2Bb</lockUser></user>
			// adds "a+b".
			NodeList userNodes = root.getElementsByTagName("user");
			int size1 = userNodes.getLength();
			for (int i = 0; i < size1; i++) {

				Node userNode = userNodes.item(i);
				NodeList list = userNode.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) { // 通过列表遍历每个节点
					Node child = list.item(j);
					if ("lockUser".equalsIgnoreCase(child.getNodeName())) {
						String lockUser = child.getFirstChild().getNodeValue();
						lockUser = URLDecoder.decode(lockUser, "gb2312");//解码
						userList.add(new LockUser(lockUser));// 传递名字
					}
				}
			}
		} catch (Exception e) {
			// If an exception is thrown part-way, such as on an empty lockUser element, the users
			// added before it stay in the list.
			e.printStackTrace();
		}
	}
	
		//解析信息result
	private  int parseResultXml(String xmlString){
		// Returns 0 only when there is exactly one Result element and its text parses to 0. Every
		// other outcome, exceptions included, returns -1.
		DocumentBuilderFactory   factory   =   DocumentBuilderFactory.newInstance();      
		try {      
			factory.setIgnoringElementContentWhitespace(true);
			InputStream   is   =   new   ByteArrayInputStream(xmlString.getBytes("utf-8"));  
			DocumentBuilder   builder   =   factory.newDocumentBuilder();  
			Document   document   =   builder.parse(is);  
			NodeList   nodelist   =   document.getDocumentElement().getElementsByTagName("Result");      
			int   size   =   nodelist.getLength();   
			if(size != 1)	return -1;
			Element   resElement  = (Element) nodelist.item(0);
			int  result= Integer.parseInt((resElement.getFirstChild().getNodeValue()));
			if(result != 0 )	return  -1;
			return  0;
		} catch (Exception e) {  
			e.printStackTrace();  
		} 
		return  -1;
	}
	
	/**
	 * 用户的实体类
	 */
	class LockUser {
		/**
		 * Holds one lock user's name as decoded from the query reply. getName supplies both the
		 * row text and the name used for deletion.
		 */
		String name;

		public LockUser(String name) {
			super();
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	private void showMsgS(String str) {
		Toast.makeText(LockUserDelActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	
	private void showLoading(String msg) {
		dialog = new LoadingDialog(LockUserDelActivity.this, msg);
		dialog.show();
		// Any key dismisses the dialog. Returning false leaves the event unconsumed, so normal key
		// handling still runs.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
	}
}
