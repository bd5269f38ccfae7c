/*
 * Shows the signed-in account's devices in a pull-to-refresh list and fetches the list again when
 * the user pulls. A pull waits one second on a worker thread. getDeviceLists then reads the stored
 * account and password, sends an XML login request through JNI, and lets parseXml turn the XML
 * reply into Device objects. The outcome reaches the list as a Handler message, which copies the
 * devices into the shared Config.deviceList and binds a fresh DeviceAdapter. Each row shows the
 * name, a share marker and a thumbnail that AsyncImageLoader decodes in the background and keeps
 * in an LruCache. onResume uses listView, so onCreateView must have run first.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.qr_codescan.MipcaActivityCapture;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.jcodecraeer.PullToRefreshListView;
import com.eldenor.ralrilor.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentDevice extends Fragment 
{
	private final static String TAG = "FragmentDevice";
	
	private static final int SCANNING_REQUEST_CODE = 1;//扫描二维码，用于设备添加
	private View vAdd;
	DeviceAdapter adapter;
	public PullToRefreshListView listView;
	/**
	 * Throttle flags for pull-to-refresh: oneSecond is true when no delayed fetch is pending, and
	 * onceShow limits the "too fast" toast to one per pending fetch.
	 */
	public Boolean oneSecond=true;
	public Boolean onceShow=false;
	
	
	//下拉刷新,消息类别
	private static final int MSG_REFRESH_OK=1;
	private static final int MSG_REFRESH_ERR=2;
	private static final int MSG_CON_OK=3;
	private static final int MSG_CODE_OK=4;
	
	private String devid;
	private String lastRefresh = "";
    
	@Override
    public void onAttach(Activity activity) 
    {
    	 System.out.println( "onAttach" );
    	super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	System.out.println( "onCreate" );
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	System.out.println( "onCreateView" );
    			View view = inflater.inflate(R.layout.fragment_device, container, false);
			listView= (PullToRefreshListView)view.findViewById(R.id.fragment_device_listview);
			
			
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Trace: the first pull clears oneSecond and starts the delayed fetch; a
					// second pull inside that second shows the toast once, and a third shows
					// nothing; after the sleep both flags reset, so the next pull starts a new
					// fetch.
					if(oneSecond)
					{
						oneSecond=false;
						 Thread seconds =  new Thread(){
				        	   public void run(){
		                          	try {
		                          		sleep(1*1000);
		                          		oneSecond=true;
		                          		onceShow=false;
		                          		// Runs on this worker thread, not the UI thread;
		                          		// getDeviceLists only reports back through handler, so the
		                          		// list view is touched only in handleMessage.
		                          		getDeviceLists();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
				        	   }
				          };
				          seconds.start();
					}else
					{
						if(!onceShow)
						{
							onceShow=true;
							Toast.makeText(FragmentDevice.this.getActivity(), FragmentDevice.this.getString(R.string.devicefragment_refresh_fast), Toast.LENGTH_SHORT).show();
						}
					}
					
				}

				@Override
				public void onLoadingMore() {
				}
			});
			
	    	// Tapping the add area opens the QR-code capture screen.
	    	vAdd=view.findViewById(R.id.fragment_device_v_add);
	    	vAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), MipcaActivityCapture.class);
					 getActivity().startActivity(intent);
				}
			});
		return view;
    }
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this fragment, and the
     * toasts and list updates here run on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) 
            {
	            case MSG_REFRESH_OK:
	            	Toast.makeText(FragmentDevice.this.getActivity(), FragmentDevice.this.getString(R.string.devicefragment_refreshOK), Toast.LENGTH_SHORT).show();
	            	listView.setVisibility(View.VISIBLE);
	            	// Replaces the contents of the shared Config.deviceList rather than the
	            	// reference, so other holders of that list see the new devices too.
	            	Config.deviceList.clear();
	            	Config.deviceList.addAll((ArrayList<Device>) msg.obj);
	            	DeviceAdapter adapter=new DeviceAdapter(FragmentDevice.this.getActivity(),Config.deviceList);
	                listView.setAdapter(adapter);
	                adapter.notifyDataSetChanged();
	                // The time of the last successful refresh is shown in the pull-to-refresh
	                // header and reused when a later refresh fails.
	                lastRefresh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	                listView.onRefreshComplete(lastRefresh);
	                listView.onLoadingMoreComplete(false);
	                 break;
	            case MSG_REFRESH_ERR:
	            	Toast.makeText(FragmentDevice.this.getActivity(), FragmentDevice.this.getString(R.string.devicefragment_refreshERR), Toast.LENGTH_SHORT).show();
	            	// The header keeps the previous success time, which is an empty string until
	            	// the first refresh succeeds.
	            	listView.onRefreshComplete(lastRefresh);
	            	break;
	            case MSG_CON_OK:
	            	Toast.makeText(FragmentDevice.this.getActivity(), FragmentDevice.this.getString(R.string.devicefragment_activateOK), Toast.LENGTH_SHORT).show();
	            	break;
	            case MSG_CODE_OK:
	            	Toast.makeText(FragmentDevice.this.getActivity(), FragmentDevice.this.getString(R.string.devicefragment_unloking), Toast.LENGTH_SHORT).show();
	            	break;
	            default:
	            	break;
            }
       }
    };
	/**
	 * Each path ends with exactly one handler message: MSG_REFRESH_ERR when no credentials are
	 * stored, when JNI returns null or when parseXml returns nonzero, and otherwise MSG_REFRESH_OK
	 * carrying the parsed list.
	 */
	public void getDeviceLists()
    {
		SharedPreferences sp=getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
	    String mAccountStr = sp.getString("KEY_USER_ID", null);
	    String mPswStr = sp.getString("KEY_USER_PSW", null);
	    if(mAccountStr==null || mPswStr==null)
	    {
	    	handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));
	    	return;
	    }
	    
    	String req = getStrOfLogin(mAccountStr, mPswStr);
    	//登录请求命令
    	char cmd = '\u0080';
    	// Sends the login XML with a command character and its length through the native layer;
    	// the reply string is expected to be XML.
    	String res=JNI.getString(cmd,req,req.length());
    	if(res==null)
    	{
    		handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));
    	}else
    	{
    		ArrayList<Device> devices=new ArrayList<Device>();
    		int code=parseXml(res,devices);
    		if(code==0)
			{
				handler.sendMessage(handler.obtainMessage(MSG_REFRESH_OK,devices));
			}else
			{
	    		handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));
			}
    	}
    }

    /**
     * Returns 0 on success and -1 on any failure. The reply needs exactly one Result element whose
     * text parses to 0 and exactly one userId element. Any exception, such as a non-numeric Result
     * or an empty child element whose getFirstChild is null, is caught and also yields -1.
     */
    private int parseXml(String result,ArrayList<Device> devices)
    {
    	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	 try {  
             factory.setIgnoringElementContentWhitespace(true);  
             InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));  
             DocumentBuilder builder=factory.newDocumentBuilder();  
             Document doc=builder.parse(is);  
             Element  root= doc.getDocumentElement();
             NodeList nl = root.getElementsByTagName("Result");  
             int size =nl.getLength();
             // getElementsByTagName searches all descendants, so a second nested Result anywhere
             // in the reply also fails this check.
             if(size!=1)
             {
            	 return -1;
             }
             Element resultElement=(Element)nl.item(0);
             Node resultNode = resultElement.getFirstChild();
             int res=Integer.parseInt(resultNode.getNodeValue());
        	 if(res!=0)
        	 {
        		 return -1;
        	 }
        	 
        	 
	    	 NodeList nlUserId = root.getElementsByTagName("userId");  
	         int sizeOfNode =nlUserId.getLength();
	         if(sizeOfNode!=1)
	         {
	        	 return -1;
	         }
	         devices.clear();
	         Element element=(Element)nlUserId.item(0);
	         Node node = element.getFirstChild();
	         String userId=node.getNodeValue();
        	 
        	 // The parsed userId is saved under USER_ID in the same preferences file that holds
        	 // the login credentials; this write happens before the device list is parsed.
        	 SharedPreferences sp=getActivity().getSharedPreferences("sanzhonghuichuang",Context.MODE_APPEND);
 			 SharedPreferences.Editor sEditorUserID =sp.edit();

			 sEditorUserID.putString("USER_ID", userId);
			 sEditorUserID.commit();
        	 
             NodeList devlist = root.getElementsByTagName("Dev");  
             sizeOfNode = devlist.getLength();  
             devices.clear();
             // Each Dev element becomes one Device. Child tags are matched without regard to case,
             // unknown tags are ignored, and a missing tag leaves that Device field at whatever
             // the Device constructor sets.
             for(int m=0;m<sizeOfNode;m++)
             {
            	 Device device=new Device();
            	 Node devNode = devlist.item(m);  
                 
                 NodeList list = devNode.getChildNodes(); 
                 int size1=list.getLength();
                 
                 for (int j = 0; j < size1; j++)
                 {  
                    Node child = list.item(j);  
                    if("devID".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setID(child.getFirstChild().getNodeValue());
                    }else if("devName".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setNAME(child.getFirstChild().getNodeValue());
                    }else if("devDID".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setDID(child.getFirstChild().getNodeValue());
                    }else if("own".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setOWN(child.getFirstChild().getNodeValue());
                    }else if("devType".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setTYPE(child.getFirstChild().getNodeValue());
                    }else if("bind".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setBIND(child.getFirstChild().getNodeValue());
                    }else if("gateway".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setGATE(child.getFirstChild().getNodeValue());
                    }else if("devStatus".equalsIgnoreCase(child.getNodeName()))
                    {
                    	device.setSTATUS(child.getFirstChild().getNodeValue());
                    }
                 }
                 devices.add(device); 
            }
	     } catch (Exception e) {  
	         e.printStackTrace();  
	         return -1;
	     } 
    	 return 0;
    }
    /**
     * Both values are XML-escaped before insertion, so characters such as < or & in a password
     * cannot break the request structure.
     */
    private String getStrOfLogin(String UserID,String Pwd)
    {
        String xml="<?xml version=\"1.0\"?><LOGIN_REQ><Account>%s</Account><Password>%s</Password></LOGIN_REQ>"; 
        return String.format(xml,MipcaActivityCapture.escapeXml(UserID),MipcaActivityCapture.escapeXml(Pwd));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	System.out.println( "onActivityCreated" );
    	super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() 
    {
    	System.out.println( "FragmentDevice onStart" );
    	super.onStart();
    }

    @Override
    public void onResume() 
    {
        // Rebinds to Config.deviceList on each resume, so the list shows what that shared list
        // holds when the fragment comes back into view.
        DeviceAdapter adapter=new DeviceAdapter(getActivity(),Config.deviceList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    	System.out.println( "FragmentDevice onResume" );
    	super.onResume();
    }

    @Override
    public void onPause() 
    {
    	System.out.println( "FragmentDevice onPause" );
    	Log.d(TAG, "onPause");
    	super.onPause();
    }

    @Override
    public void onStop() 
    {
    	System.out.println( "FragmentDevice onStop" );
    	super.onStop();
    }

    @Override
    public void onDestroyView() 
    {
    	System.out.println( "FragmentDevice onDestroyView" );
    	super.onDestroyView();
    }

    @Override
    public void onDestroy() 
    {
    	System.out.println( "FragmentDevice onDestroy" );
    	super.onDestroy();
    }

    @Override
    public void onDetach() 
    {
    	System.out.println( "onDetach" );
    	super.onDetach();
    }
    
    /**
     * Builds the same single-field devId request as getStrOfcode; the id is inserted as given.
     */
    public static String getStrOfConnect(String deviceID)
    {
    	String xml="<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>"; 
        return String.format(xml,deviceID);
    }
    
    public static String getStrOfcode(String deviceID)
    {
        String xml="<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>"; 
        return String.format(xml,deviceID);
    }
    
    /**
     * Adapts a list of Device objects to rows. Each instance owns its own thumbnail cache, so the
     * adapters created in handleMessage and onResume start with empty caches.
     */
    public class DeviceAdapter extends BaseAdapter
    {
    	
    	class ViewHolder
    	{
    		private ImageView imgSnap;
        	private TextView devName;
        	private TextView devType;
        	private ImageView imgSet;
        	private ImageView imgPlay;
        	private ImageView imgShare;
        }; 
        
        private Context context;
        private ArrayList<Device> deviceList;
        private LayoutInflater inflater;
        public DeviceAdapter(Context context,ArrayList<Device> deviceList)
        {
        	this.deviceList=deviceList;
        	this.context=context;
        	// The inflater is created only for a non-null context.
        	if(context != null)
        		this.inflater=LayoutInflater.from(context);
        }
        private final int maxMemory=(int)Runtime.getRuntime().maxMemory();
        /**
         * Cache capacity in kilobytes, one fifth of the maximum heap. Example: a 64 MB heap gives
         * 67108864/1024/5 = 13107 KB.
         */
        private final int cacheSize=maxMemory/1024/5;
        public LruCache<String,Bitmap> mLruCache=new LruCache<String,Bitmap>(cacheSize)
        {
        	@Override
        	protected int sizeOf(String key,Bitmap value)
        	{
        		// Entry cost in kilobytes, matching the capacity unit. Example: a 320x240
        		// ARGB_8888 bitmap has 1280 row bytes, so 1280*240/1024 = 300 KB.
        		return value.getRowBytes()*value.getHeight()/1024;
        	}
        };
        
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call and convertView is not reused, so each holder
			// belongs to a fresh view.
			View view =inflater.inflate(R.layout.listview_item_device, null);
			ViewHolder holder = new ViewHolder();
			holder.imgSnap = (ImageView)view.findViewById(R.id.listview_item_device_img_snap);
			holder.devName = (TextView)view.findViewById(R.id.listview_item_device_txv_name);
			holder.devType = (TextView)view.findViewById(R.id.listview_item_device_txv_type);
			holder.imgSet = (ImageView)view.findViewById(R.id.listview_item_device_img_set);
			holder.imgPlay = (ImageView)view.findViewById(R.id.listview_item_device_img_play);
			holder.imgShare = (ImageView)view.findViewById(R.id.listview_item_device_img_share);
			view.setTag(holder);
			if(deviceList.get(position) == null)
			{
				view=null;
			}
			else
			{
				String name=deviceList.get(position).getNAME();
				String devName=new StringBuilder(FragmentDevice.this.getString(R.string.devicefragment_devicename)).append(name==null?"":name).toString();
				holder.devName.setText(devName);
				
				//1拥有,0分享
				if(deviceList.get(position).getOWN().equals("0"))
				{
					holder.imgShare.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.imgShare.setVisibility(View.GONE);
				}
				
				//不显示播放按钮
				holder.imgPlay.setVisibility(View.GONE);
				
				//加载本地缩略图
				String PATH_SNAP_PHONE=LoginActivity.PATH_APP
						+ "/"
		           		+deviceList.get(position).getID()+"/";

		           // The per-device directory is created only when its canonical path is inside
		           // the app directory, which stops an id containing ".." from creating folders
		           // elsewhere.
		           File mfile = new File(PATH_SNAP_PHONE);
		           boolean inAppDir = isInsideAppDir(mfile);
		           if(inAppDir && !mfile.exists())
		           {
		        	   mfile.mkdirs();
		           }
		           String path=LoginActivity.PATH_APP
		        		   + "/"
				           +deviceList.get(position).getID()+"/"
				           + "thumbnail.png";
		           File file = new File(path);
		           // A decode is started only when a thumbnail file already exists; otherwise the
		           // image view keeps its layout default.
		           if(inAppDir && file.exists())
		           {
		        	   DeviceItem deviceItem=new DeviceItem();
		        	   // A new loader is created for each row because an AsyncTask instance can
		        	   // execute only once.
		        	   AsyncImageLoader loadImage=new AsyncImageLoader(holder.imgSnap,mLruCache);
		        	   deviceItem.setID(deviceList.get(position).getID());
		        	   deviceItem.setAsync(loadImage);
		        	   loadBitmap(loadImage, path, holder.imgSnap, mLruCache);
		           }
    	        	
	    	        holder.imgSet.setOnClickListener(new View.OnClickListener()
	    			{

	    				@Override
	    				public void onClick(View arg0) 
	    				{
	    					// The settings dialog gets the row position, which indexes into the
	    					// list this adapter was built with.
	    					DlgIPCSet dlg = new DlgIPCSet(FragmentDevice.this.getActivity(),R.style.dialog,position);
	    					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    					dlg.show(); 
	    				}
	    			});
	    			holder.imgPlay.setOnClickListener(new View.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(View arg0) 
	    				{
	    				}
	    			});
		
				}
			return view;
		}
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return deviceList==null ? 0 : deviceList.size();
		}
		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}
    }
    
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * separator appended to the base means a sibling such as /data/app2 does not pass as being
     * inside /data/app. An IOException while resolving counts as outside.
     */
    private static boolean isInsideAppDir(File target)
    {
        try {
            String base = new File(LoginActivity.PATH_APP + "/").getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * On a cache hit the bitmap is set at once. On a miss the decode runs in the background and
     * the result is set in onPostExecute.
     */
    private void loadBitmap(AsyncImageLoader asyncLoader,String urlStr,ImageView image,LruCache<String,Bitmap> mLruCache)
    {       
       Bitmap bitmap=asyncLoader.getBitmapFromMemoryCache(urlStr);
       if(bitmap!=null)
       {
            image.setImageBitmap(bitmap);        
       }
       else
       { 
           asyncLoader.execute(urlStr);
       }
    }
	
	/**
	 * Decodes one thumbnail file in the background, stores it in the shared cache under its file
	 * path, and sets it on the ImageView given at construction.
	 */
	private class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {
		
		
	    private ImageView image;
	    
	    private LruCache<String,Bitmap> lruCache;
	    //构造方法
	    public AsyncImageLoader(ImageView image,LruCache<String,Bitmap> lruCache) {
	        this.image = image;
	        this.lruCache=lruCache;
	    }
	  
	    /**
	     * 执行后台任务，在后台解码缩略图
	     */
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	  // Decodes at sample size 2, so a 640x480 file becomes a 320x240 bitmap, a quarter of
	    	  // the pixels; a null result from a missing or unreadable file is returned unchanged.
	    	  Bitmap bmp = BitmapUtilities.getBitmapThumbnail(params[0],2);
		    	if(bmp != null)
		    	{
		         	//将缩减后的图片保存到LruCache类中
		         	addBitmapToMemoryCache(params[0],bmp);
			    }
		    	else
		    	{
		    		bmp = null;
		    	}	
	        return bmp;
	    }
	  
	  //任务结束后对UI的操作，设置图像
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // Runs on the UI thread; a null result leaves the image view unchanged.
	        if (result != null)
	            image.setImageBitmap(result);
	    }
	  
	    //将键值和Bitmap保存到LruCache类中
	    private void addBitmapToMemoryCache(String key,Bitmap bitmap)
	    {
	        // The first bitmap stored for a path is kept, and a later decode of the same path does
	        // not replace it.
	        if(getBitmapFromMemoryCache(key)==null)
	        {
	        	lruCache.put(key,bitmap);
	        }
	    }
	    
	    private void deleteBitmapFromMemoryCache(String key)
	    {
	        if(getBitmapFromMemoryCache(key)!=null)
	        {
	        	lruCache.remove(key);
	        }
	    }
	  
	    public Bitmap getBitmapFromMemoryCache(String key)
	    {
	        return lruCache.get(key);
	    }
	}
	
	 /**
	  * Pairs a device id with the loader started for its row.
	  */
	 private class DeviceItem
	    {
	    	private String id;
	    	private AsyncImageLoader asyncImageLoader;
	    	public void setID(String id)
	    	{
	    		this.id=id;
	    	}
	    	public void setAsync(AsyncImageLoader asyncImageLoader)
	    	{
	    		this.asyncImageLoader=asyncImageLoader;
	    	}
	    	public String getID()
	    	{
	    		return id;
	    	}
	    	public AsyncImageLoader getAsync()
	    	{
	    		return asyncImageLoader;
	    	}
	    }
	 
	 static class BitmapUtilities
		{
			public  BitmapUtilities()
			{
			}
			
			public static Bitmap getBitmapThumbnail(String fileName,int inSampleSize)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this call only reads the image size into opts and
				// does not decode pixels; the second call does the real decode.
				BitmapFactory.decodeFile(fileName,opts);
				opts.inSampleSize = inSampleSize;
				opts.inJustDecodeBounds=false;
				return BitmapFactory.decodeFile(fileName, opts);
			}
			
			/**
			 * Scales bmp to exactly w by h, which may change its aspect ratio. Example: 200x100 to
			 * 100x50 gives scale factors 0.5 and 0.5. A zero w or h returns the source bitmap
			 * itself, and a null source returns null.
			 */
			public static Bitmap getBitmapThumbnail(Bitmap bmp,int w,int h)
			{
				Bitmap newBmp = null;
				if(bmp != null)
				{
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					if( w !=0 && h !=0)
					{
						Matrix matrix = new Matrix();
						float scaleWidth = ((float)w)/width;
						float scaleHeight =((float)h)/height;
						matrix.postScale(scaleWidth,scaleHeight);
						// The last argument turns on bilinear filtering, which smooths the scaled
						// image.
						newBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
					}
					else
					{
						newBmp = bmp;
					}
				}
				
				return newBmp;
			}
		}
}
