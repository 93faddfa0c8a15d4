/*
 * Connects an Android activity to NormeLorService and turns the service's messages into callbacks.
 * Resume binds the service, and also starts it when none of this package's services runs. It hands
 * the service the handler, credentials and resume state, and takes a full wake lock; Pause unbinds
 * and drops the lock. Frames and status codes arrive as Handler messages on the thread that built
 * the handler. The handler passes each frame to GetJPEG, keeps a frames-per-second figure, and
 * maps Wi-Fi and heartbeat codes to the abstract Reply methods, while connectWifi writes a Wi-Fi
 * configuration and asks the system to switch to it.
 */
package com.normelor.receive;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

abstract public class NormeLorLib {
    /**
     * Created in the constructor and handed to the service on each bind, so service-side messages
     * land in handleMessage.
     */
    Handler mMsgHandler;
    Activity mActivity;
    ImageView jpgView;		
    ImageView bkView;
    ImageView lineView;
    ImageView setView;
    LinearLayout buttonLayoutView;
    RelativeLayout titleLayoutView;
    BitmapFactory.Options options;
    int view_mode;

    double new_h;
    Intent Serviceintent;
    String StrTargetSSID="iNormeLorAP";	
    String StrTargetPWD="iNormeLorAPPWD";
    String StrTargetChannel="1";
    
    TextView ConnectText;	
    TextView FPSText;
    /**
     * Null whenever no lock was created; acquireWakeLock builds one only when null, so repeated
     * Resume calls do not stack locks.
     */
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Millisecond timestamps from System.currentTimeMillis; start_time marks the opening frame of
     * the current FPS window.
     */
    long start_time;
    long now_time;
    private double nowFPS = 0;
    public static long FPS_MAX_INTERVAL = 1000*1000*1000;
    
    public final int MIN_FPS_FOR_DISPLAY = 1;
    
    public final int STATE_APP_RESUME = 11;
    public final int STATE_APP_PAUSE = 12;		
    public final int STATE_APP_STOP = 13;	
    public final int STATE_APP_FORCE_QUIT = 14;	
    
    /**
     * Values of miAPPState; within this class only APP_START_NORMAL and APP_STOP_BY_DEVICE are
     * assigned, and the state decides whether Stop notifies the service and how an image failure
     * is handled.
     */
    public final int APP_START_NORMAL = 0;		
    public final int APP_BEGIN_SETUP = 1;
    public final int APP_AFTER_SETUP = 2;
    public final int APP_STOP_BY_DEVICE = 3;	
    public final int APP_STOP_BY_MENUAL = 4;	
    
    public int miAPPState = APP_START_NORMAL;
    
    enum WifiEncType {
        WEP,
        WPA,
        OPEN
    }

    /**
     * Null until onServiceConnected runs; bindService returns before the connection exists, so on
     * a first bind the setup happens in the callback rather than in StartService.
     */
    private NormeLorService mService=null;
    
    public final int MODE_PORTRAIT = 1;
    public final int MODE_LANDSCAPE = 0;
 
    public final int ACTIVITY_TYPE_SETUP = 1;
    
    boolean show_click = true;
    /**
     * False after Resume and after any password or channel reply, until the next frame; it decides
     * whether an image failure means the stream stopped or the link is still connecting.
     */
    boolean mbGetFirstImage = false;
    int miImageCount = 0;
    int miCurrOrientation = -1;
    Display display = null;

    /**
     * Must run on a thread with a Looper, normally the UI thread, because CreateMessageHandler
     * builds a Handler on the current thread.
     */
    public NormeLorLib(Activity activity)
    {
        mActivity = activity;
        CreateMessageHandler();
        miAPPState = APP_START_NORMAL;
    }

    /**
     * Stores the credentials for the next setSSID call to the service and at once asks the system
     * to join the network as WEP.
     */
    public void SetWifiData(String strSSID, String strPWD) {
        StrTargetSSID = strSSID;
        StrTargetPWD = strPWD;

        connectWifi(StrTargetSSID,StrTargetPWD, WifiEncType.WEP);

    }
    
	/**
	 * Its callbacks run on the main thread; on a first bind this is where the handler, credentials
	 * and resume state reach the service.
	 */
	private ServiceConnection myConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = ((NormeLorService.LocalBinder)service).getService();
            
            if (mService != null)
            {
            	Log.d("NormeLorLib", "ServiceConnection ....");
                mService.setHandler(mMsgHandler);
                mService.setSSID(StrTargetSSID, StrTargetPWD);
                mService.setAPPState(STATE_APP_RESUME);
            }            
        }

        public void onServiceDisconnected(ComponentName arg0) 
        {
            Serviceintent = null;
        }

    };
    
    private void acquireWakeLock()
    {
        if (mWakeLock == null)
        {
            PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, mActivity.getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    
    /**
     * True if any running service belongs to the package, not just NormeLorService. Up to 1000
     * entries are checked. A SecurityException is logged and gives false.
     */
    public static boolean isServiceStarted(Context context,String PackageName) 
    {    	
    	boolean isStarted=false;
    	final int intGetTaskCounter = 1000;
    	//1. Create object
    	ActivityManager mActivityManager;
    	try
        {
    		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	//2. Get the running services
        	List<ActivityManager.RunningServiceInfo> mRunningService = mActivityManager.getRunningServices(intGetTaskCounter);
        	//3. Check whether one of them belongs to the package
        	for (ActivityManager.RunningServiceInfo amService : mRunningService) 
        	{    		    		
    			if(amService.service.getPackageName().compareTo(PackageName)==0)
    			{
    				isStarted= true;
    				break;
    			}
        	}
        }
        catch (SecurityException e) 
        {
            e.printStackTrace();
        }
    	
		return isStarted;
	}

    /**
     * Both branches bind; startService is added only when no service of this package runs, so the
     * service then stays alive after unbinding. When one already runs and mService is set from an
     * earlier bind, the handler, credentials, channel 1 and resume state are pushed again at once.
     */
    public void StartService()
    {
    	if(isServiceStarted(mActivity.getBaseContext() ,mActivity.getPackageName()))
    	{
	    	{	
	    		Serviceintent = new Intent(mActivity,NormeLorService.class);
	    		mActivity.bindService(Serviceintent, myConnection,  Context.BIND_AUTO_CREATE);
	    	}
	    	if(mService != null)
	    	{
	    		Log.d("NormeLorLib", "StartService Set SSID & PWD .............");
				mService.setHandler(mMsgHandler);
	    		mService.setSSID(StrTargetSSID, StrTargetPWD);
	    		mService.setChannel(1);
	    		mService.setAPPState(STATE_APP_RESUME);
	    	}
	    	
    	}
    	else
    	{
    		Serviceintent = new Intent(mActivity,NormeLorService.class);
    		mActivity.bindService(Serviceintent, myConnection,  Context.BIND_AUTO_CREATE);
    		mActivity.startService(Serviceintent); //启动服务
    	}
    	
    }
    
    /**
     * mbGetFirstImage is cleared before binding so failures ahead of the first new frame are
     * reported as connecting.
     */
    public void Resume() 
    {
    	mbGetFirstImage = false;
    	
		StartService();
		acquireWakeLock();
    }
    
    /**
     * Unbinding does not stop a service that was also started with startService.
     */
    public void Pause(){
    	if(myConnection != null)
    	{    		    		
    		mActivity.unbindService(myConnection);
    	}
    	releaseWakeLock();
    }
    
    /**
     * The stop state is sent only from the normal state and while a service reference exists.
     */
    protected void Stop() {
    	if(mService != null && miAPPState == APP_START_NORMAL)
    		mService.setAPPState(STATE_APP_STOP);
	}
    
    protected abstract void GetJPEG(byte[] jpegBuffer);
    protected abstract void ReplyWifiConnecting();
    protected abstract void ReplyWifiError(int iError);
    protected abstract void ReplyWifiSetPassword(boolean bSuccess);
    protected abstract void ReplyWifiSetChannel(boolean bSuccess);
    
    /**
     * All cases run on the handler's thread, so the callbacks and FPS fields are touched by one
     * thread.
     */
    public void CreateMessageHandler() 
    {
        mMsgHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {              
	                case NormeLorMSG.MSG_GET_IMAGE_BUFFER:
	                	// The key must match the one PostImageToAPP packs the frame under.
	                	byte[] tmpBuffer =  msg.getData().getByteArray("JEPGBuffer");
	                	GetJPEG(tmpBuffer);
	                	
	                	if(mbGetFirstImage == false)
	                	{
	                		mbGetFirstImage = true;
	                		miImageCount = 0;
	                		nowFPS=30;
	                	}
	                	
	                	miImageCount++;	                	
	                	now_time = System.currentTimeMillis();
	                	
	                	if(miImageCount == 1)	                	
	                		start_time = now_time;
	                	else
	                	{
	                		// A window closes on the first frame more than 1000 ms after
	                		// start_time: e.g. count 26 at 1040 ms gives 25*1000/1040 = 24 in long
	                		// division, capped at 30; resetting the count to 0 makes the next
	                		// frame start a new window.
	                		if((now_time - start_time) > 1000)
	                		{
	                			nowFPS = ((miImageCount-1)*1000) / (now_time - start_time);	                		
	                			if(nowFPS > 30)         		
	                				nowFPS = 30;	            	
	                			miImageCount = 0;		                			
	                		 }
	                	}    	                	
	                	break;
	                case NormeLorMSG.MSG_GET_IMAGE_FAIL:
	                	// After the first frame, outside setup, a failure only marks the app as
	                	// stopped by the device with no callback; otherwise the app is told it is
	                	// still connecting.
	                	if(mbGetFirstImage == true && miAPPState != APP_BEGIN_SETUP)
	                	{
	                		miAPPState = APP_STOP_BY_DEVICE;
	                	}
	                	else
	                	{
	                		ReplyWifiConnecting();
	                	}
	                    break;
	                case NormeLorMSG.MSG_WIFI_SET_PASSWORD_OK:
	                	// Each password or channel reply clears mbGetFirstImage, restarting the
	                	// FPS measure and the connecting-state handling of failures.
	                	mbGetFirstImage = false;
	                	ReplyWifiSetPassword(true);
	                    break;
	                case NormeLorMSG.MSG_WIFI_SET_PASSWORD_FAIL:
	                	ReplyWifiSetPassword(false);
	                	mbGetFirstImage = false;
	                	break;	
	                case NormeLorMSG.MSG_WIFI_SET_CHANNEL_OK:
	                	ReplyWifiSetChannel(true);
	                	mbGetFirstImage = false;
	                	break;
	                case NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL:
	                	ReplyWifiSetChannel(false);
	                	mbGetFirstImage = false;
	                	break;
	                case NormeLorMSG.MSG_WIFI_LISTENHB_REC_FAIL:
	                	ReplyWifiError(NormeLorMSG.MSG_WIFI_LISTENHB_REC_FAIL);
	                	break;
	    			case NormeLorMSG.MSG_WIFI_SENDHB_CON_FAIL:
	    				ReplyWifiError(NormeLorMSG.MSG_WIFI_SENDHB_CON_FAIL);
	    				break;
	                case NormeLorMSG.MSG_WIFI_SENDNHB_SEND_FAIL:
	                	ReplyWifiError(NormeLorMSG.MSG_WIFI_SENDNHB_SEND_FAIL);
	                    break;
	                default:
	                	break;
                }
            }
        };
    }

    /**
     * @说明: 連接WIFI
     */
    public void connectWifi(String targetSsid, String targetPsd,WifiEncType enc){
        // 1. 注意热点和密码均包含引号，此处需要需要转译
        String ssid="\"" + targetSsid + "\"";
        // The quoted form is also what the lookup below compares against, e.g. a network abc is
        // matched as "abc" with quotes.
        String psd="\"" + targetPsd+ "\"";

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID =ssid;
        switch (enc){
            case WEP:
                // WEP keeps the key in slot 0, marks it as the transmit key, and is declared with
                // key management NONE.
                conf.wepKeys[0]=psd;
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case WPA:
                conf.preSharedKey=psd;
                break;
            case OPEN:
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            default:
                break;
        }

        // The manager comes from a static activity reference held elsewhere, not from mActivity,
        // so that activity must be set before this runs.
        WifiManager wifiManager = (WifiManager)icm.com.tw.vcble.MainActivity.activity.getSystemService(Context.WIFI_SERVICE);  //获得WIFI管理器

        if (!wifiManager.isWifiEnabled()){  // 打开wifi
            wifiManager.setWifiEnabled(true);
        }
        // The id returned by addNetwork is not used; the network is found again by SSID and the
        // first matching entry wins.
        wifiManager.addNetwork(conf);

        List<WifiConfiguration>  list=wifiManager.getConfiguredNetworks();
        // null until Wi-Fi, just switched on, is up; the service's scan then joins the network
        if (list == null) {
            return;
        }
        //檢查WIFI設定是否存在
        for (WifiConfiguration i : list) {
            if(i.SSID != null && i.SSID.equals(ssid)) {
                // Disconnecting, enabling with disableOthers set, then reconnecting forces a
                // switch even when another network is connected.
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }
}
