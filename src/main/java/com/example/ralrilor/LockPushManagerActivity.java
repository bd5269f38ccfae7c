/*
 * Lists the lock users of the device picked by the "position" extra, and lets each user's push
 * setting be switched on or off. onCreate starts a worker thread that sends a devId request
 * through JNI.getString with 't', parses the reply into pushList and posts MSG or MSG_ERR_LON. The
 * handler then dismisses the loading dialog and either binds a new UserAdapter or shows a toast.
 * Tapping a switch stores the encoded user name in the shared USER field and calls push, whose
 * thread sends the setting with 's'. When push posts MSG_OK, the handler fetches the list again in
 * the same way as onCreate.
 */
package com.example.ralrilor;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class LockPushManagerActivity extends Activity {
	/**
	 * Message codes for handler: MSG means a list fetch got a reply, MSG_ERR_LON means
	 * JNI.getString returned null, and MSG_OK means a push request got a reply and the list should
	 * be fetched again.
	 */
	private static final int MSG = 1;
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_OK = 4;
	private View vBack;
	private static final String TAG = "UserDelete";
	private UserAdapter adapter;
	private ListView listView;
	/**
	 * parseXml sets this to a new list on a worker thread before MSG is posted, so the handler
	 * never binds a null list after a reply.
	 */
	private ArrayList<Push> pushList = null;
	private String devid;
	/**
	 * Set by a switch listener on the UI thread just before push() starts the worker thread that
	 * reads it.
	 */
	private String USER;
	private LoadingDialog dialog;
	/**
	 * Index into Config.deviceList; it picks the device whose ID goes into every request.
	 */
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockpush_manager);
		vBack = findViewById(R.id.lockuserdelete_v_back);
		listView=(ListView)findViewById(R.id.lockuserdelete_listview);
		vBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		 Intent intent =getIntent();
		 // The extras must hold "position", or getExtras()/getInt here fails before anything is
		 // shown.
		 position =intent.getExtras().getInt("position");
		 devid = Config.deviceList.get(position).getID();
		 // The handler dismisses this dialog when the worker thread posts its MSG or MSG_ERR_LON.
		 showLoading("");
		new Thread(){
			public void run() {
				//获取xml字符串
				String xmlStr = getStrOfUser(devid);
				char t ='t';
				// A null result is reported as a connection error and leaves the list unset.
				String result = JNI.getString(t, xmlStr, xmlStr.length());
				if(result != null){
					//xml解析
					parseXml(result);
				}
				// MSG or MSG_ERR_LON is sent whether or not the reply parsed, so the loading
				// dialog always closes.
				handler.sendMessage(handler.obtainMessage(result == null ? MSG_ERR_LON : MSG));
			    }
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG:
				if(dialog!=null){
					dialog.dismiss();
				}
				// A fresh adapter is built on each fetch, so a refetch after MSG_OK replaces every
				// row with the newly parsed pushList.
				adapter = new UserAdapter(LockPushManagerActivity.this,pushList);
				listView.setAdapter(adapter);
				break;
			case MSG_ERR_LON:
				if(dialog!=null){
					dialog.dismiss();
				}
				showMsgS(getString(R.string.push_network_connectERR));
				break;
			// After a push request the list is fetched again, so the switches show the state the
			// device reports, not just the tapped one.
			case MSG_OK:
				if(dialog!=null){
					dialog.dismiss();
				}		
				new Thread(){
					public void run() {
						//获取xml字符串
						String xmlStr = getStrOfUser(devid);
						char t ='t';
						String result = JNI.getString(t, xmlStr, xmlStr.length());
						if(result != null){
							//xml解析
							parseXml(result);
						}
						handler.sendMessage(handler.obtainMessage(result == null ? MSG_ERR_LON : MSG));
					    }
				}.start();
				break;
			}
		}
	};
	//获取设备的用户列表xml格式
	public static String getStrOfUser(String devId){
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, devId);
	}
	//设置用户推送开关xml格式
	public static String getStrOfPush(String devId,String user,String bPush){
		// user is inserted as given, and the switch listeners pass it already URL-encoded; bPush
		// is "1" or "0" from those listeners.
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><lockUser>%s</lockUser><bPush>%s</bPush></REQ>";
		return String.format(format, devId, user,bPush);
	}
	//解析xml字符串
	private void parseXml(String xmlStr){
		// The list is replaced before parsing, so a reply without exactly one Result, or with a
		// non-zero Result, leaves an empty list rather than the old rows.
		pushList = new ArrayList<Push>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			//获取根节点
			Element root = document.getDocumentElement();
			//获取Result子节点
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if(size!=1){
				return ;
			}
			Element resElement = (Element)nodelist.item(0);
			// A Result with no text or non-numeric text throws here; the catch below keeps
			// whatever rows exist, which at this point is none.
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if(res!=0){
				return ;
			}
			
			// getElementsByTagName searches all descendants, so any user element under the root
			// becomes a row, in document order.
			nodelist = root.getElementsByTagName("user");
			int size1 = nodelist.getLength();
			
			for(int i = 0;i<size1;i++){
				Push row =new Push();
				NodeList list = nodelist.item(i).getChildNodes();
				int n=list.getLength();
				for(int j =0;j<n;j++){
					Node child = list.item(j);
					// Child names match case-insensitively. The lockUser text is URL-decoded with
					// GB2312, matching the encoding used in the switch listeners. A user element
					// lacking either child leaves that field null.
					if("lockUser".equalsIgnoreCase(child.getNodeName())){
						String lockUser = child.getFirstChild().getNodeValue();
						lockUser = URLDecoder.decode(lockUser, "gb2312");
						row.user=lockUser;
					}else if("bPush".equalsIgnoreCase(child.getNodeName())){
						 // bPush is kept as raw text; getView treats "1" as on and "0" as off.
						 row.push=child.getFirstChild().getNodeValue();

					}
				}
				pushList.add(row);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * One list row: push holds the bPush text and user the decoded name, and each stays null when
	 * its element is absent.
	 */
	class Push{
		String push = null;
		String user =null;
	}
	private class UserAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<Push> list;
		private Context context;
		public UserAdapter(Context context,ArrayList<Push> list) {
			this.context = context;
			this.list = list;
			if(context != null){
				inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are reused: a new view is inflated only when none is offered, and its
			// ViewHolder is kept in the view's tag.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.listview_item_lockpush_manager, null);
				holder=new ViewHolder();
				holder.tv_push=(TextView)convertView.findViewById(R.id.tv_push);
				holder.switch_off=(ImageView)convertView.findViewById(R.id.switch_off);
				holder.switch_on=(ImageView)convertView.findViewById(R.id.switch_on);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();	
			}
			// Only rows with both fields set get switch state and listeners; a row lacking one
			// shows what name it has and no switch.
			if(list.get(position).push!=null&&list.get(position).user!=null){
				holder.tv_push.setText(list.get(position).user);
				// For a push value other than "1" or "0", neither branch runs, and the images keep
				// the visibility the reused view already had.
				if(list.get(position).push.equals("1")){
					holder.switch_on.setVisibility(View.VISIBLE);
					holder.switch_off.setVisibility(View.GONE);
				}else if(list.get(position).push.equals("0")){
					holder.switch_on.setVisibility(View.GONE);
					holder.switch_off.setVisibility(View.VISIBLE);

				}
				// switch_off is the image shown when push is "0", so tapping it requests "1";
				// switch_on below requests "0".
				holder.switch_off.setOnClickListener(
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								USER=list.get(position).user;
								 try {
									// The name is trimmed and URL-encoded as GB2312 to mirror
									// parseXml's decoding; if encoding throws, USER keeps the raw
									// name.
									USER=URLEncoder.encode(USER.trim(),"gb2312");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								push("1");
							}
						});
				
				
				holder.switch_on.setOnClickListener(
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								USER=list.get(position).user;
								try {
									USER=URLEncoder.encode(USER.trim(),"gb2312");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								push("0");
								
							}
						});
			}else{
				holder.tv_push.setText(list.get(position).user);
				holder.switch_on.setVisibility(View.GONE);
				holder.switch_off.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}
		class ViewHolder{
			private TextView tv_push;
			private ImageView switch_off;
			private ImageView switch_on;
		}
	}
	/**
	 * Sends the bPush value for USER on devid. A null reply posts MSG_ERR_LON. Any other reply
	 * posts MSG_OK, whatever its Result value, and that message makes the handler refetch the
	 * list.
	 */
	public void push(final String push) {
		showLoading("");
		new Thread(){
			public void run() {
				//获取xml字符串
				String xmlStr = getStrOfPush(devid,USER,push);
				char t ='s';
				String result = JNI.getString(t, xmlStr, xmlStr.length());
				if(result == null){
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
					return ;
				}
				//xml解析
				parseResultXml(result);
				handler.sendMessage(handler.obtainMessage(MSG_OK));
			    }
		}.start();
	}
	/**
	 * Parses the reply and reads its single Result as an integer; nothing is returned, and any
	 * parse failure is only printed.
	 */
	private void parseResultXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			//获取根节点
			Element root = document.getDocumentElement();
			//获取Result子节点
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if(size!=1)
				return ;
			Element resElement = (Element)nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
		}catch (Exception e) {
			e.printStackTrace();
		}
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
    
/**
 * Each call replaces the dialog field. Any key press on the dialog dismisses it, and returning
 * false leaves the key event unconsumed.
 */
private void showLoading(String msg){
    	
    	dialog = new LoadingDialog(this,msg);
    	dialog.show();
    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
    }
}
