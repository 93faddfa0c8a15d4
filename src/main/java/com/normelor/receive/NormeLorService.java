/*
 * Keeps the phone joined to the camera's Wi-Fi network and runs the UDP worker threads that talk
 * to the camera. onStart, setAPPState and the message handler post rScanWiFi, which starts a scan.
 * ScanWifiReceiver looks for the target SSID in the results, adds a configuration through
 * WifiAdmin and reposts the scan until CheckisConnectToDevice sees the link. Once connected, the
 * heartbeat-send and data threads run while the app is in front; otherwise only the heartbeat
 * listener runs. Worker threads report to mMessageHandler, which restarts scanning or cycles Wi-Fi
 * and forwards result codes to the handler given through setHandler.
 */
package com.normelor.receive;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

import icm.com.tw.vcble.MainActivity;

/**
 * Bound locally through LocalBinder; clients call setHandler, setSSID, ResetSSID, setChannel and
 * setAPPState on the returned instance.
 */
public class NormeLorService extends Service {
	/**
	 * Values accepted by setAPPState, where FORCE_QUIT and STOP share one branch; rCheckPassword
	 * also posts STOP or FORCE_QUIT to the app handler as the outcome of a password reset.
	 */
	public final int STATE_APP_RESUME = 11;
	public final int STATE_APP_PAUSE = 12;
	public final int STATE_APP_STOP = 13;
	public final int STATE_APP_FORCE_QUIT = 14;

	/** The camera's address: the NormeLorSetting preference "IP", read in onCreate. */
	public String NormeLor_IP = "192.168.0.1";
	
	/**
	 * Used by onStart only when the preferences hold no SSID or password.
	 */
	public final String DEFAULT_SSID = "iNormeLor";
	public final String DEFAULT_PWD = "2205";
	
	/**
	 * Compared with the connected SSID after its quotes are stripped; onStart fills it only while
	 * it is null, so a value from an earlier setSSID survives later start commands.
	 */
	public String StrTargetSSID = null;
	public String StrTargetPWD = null;
	
	private WifiManager mWifiManager;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private ScanWifiReceiver mScanWifiReceiver = new ScanWifiReceiver();

	private SharedPreferences mSettings;

	/**
	 * Each worker is recreated when its start method finds the reference null or the thread dead;
	 * the stop methods clear the reference after waiting.
	 */
	NormeLorListenDataThread mNormeLorListenDataThread = null;
	NormeLorListenHBThread mNormeLorListenHBThread = null;
	NormeLorSetChannelThread mSetChannelCmdThread = null;
	NormeLorSendHBThread mNormeLorSendHBThread = null;
	
	/**
	 * Carries rScanWiFi repeats; it is created with the service, so posted runs execute on the
	 * main thread.
	 */
	Handler mScanWiFiHandler = new Handler();
	Handler mMessageHandler = null;
	/**
	 * Set by setHandler; while it is null, PostMessage only logs.
	 */
	Handler mAPPHandler = null;
	Handler mhCheckPassword = new Handler();

	boolean mIsServiceStop = false;

	/**
	 * True after addNetwork succeeds, until CheckisConnectToDevice sees the link; while it is set,
	 * rScanWiFi polls every 100 ms instead of scanning, and the receiver does not add the network
	 * again.
	 */
	boolean mbIsConnecting = false;

	/**
	 * Keeps the receiver queuing a scan 300 ms after each result; cleared once connected.
	 */
	boolean mbScanWiFi = false;

	/**
	 * Cleared on app stop so a visible camera network is not rejoined; set again when a scan no
	 * longer lists the SSID or when the app resumes.
	 */
	boolean mbNeedConnectNormeLor = true;
	boolean mbFoundNormeLor = false;

	/**
	 * Set after adding the camera network; when the SSID later drops out of a scan,
	 * EnableAllRouters re-enables the saved networks once.
	 */
	boolean mbNeedEnabledAllRouters = false;

	/**
	 * Set on stop or force quit; CheckisConnectToDevice clears it on the next connection.
	 */
	boolean mbAPPForceQuit = false;

	/**
	 * Counts failed rCheckPassword attempts; ResetSSID resets it to 0.
	 */
	int miCheckPasswordCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
		// Wi-Fi must be on for scans and for getConfiguredNetworks.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}

		registerReceiver(mScanWifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		// The message handler must exist before any worker thread is built, because each thread
		// receives it in its constructor.
		CreateMessageHandler();

		mSettings = getSharedPreferences(NormeLorMSG.NORMELOR_SETUP_NAME, Context.MODE_PRIVATE);
		NormeLor_IP = mSettings.getString("IP", NormeLor_IP);

		mbNeedConnectNormeLor = true;
		mbAPPForceQuit = false;
    }

	@Override
	public void onStart(Intent intent, int startId) {
		// Preferences are read only while the fields are still null, so values given earlier
		// through setSSID win.
		if (StrTargetSSID == null) {
			StrTargetSSID = mSettings.getString(NormeLorMSG.NORMELOR_SETUP_SSID, 
					DEFAULT_SSID);
		}

		if (StrTargetPWD == null) {
			StrTargetPWD = mSettings.getString(NormeLorMSG.NORMELOR_SETUP_PASSWORD, DEFAULT_PWD);
		}

		// When already on the camera network, CheckisConnectToDevice starts the threads itself;
		// otherwise the scan loop begins.
		if (!CheckisConnectToDevice()) {
			mbScanWiFi = true;
			mScanWiFiHandler.post(rScanWiFi);
		}
		
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		// Each stop can block the main thread for about 10 s per thread while WaitForThreadStop
		// polls.
		StopListenThread();
		StopListenHBThread();
		if (mSetChannelCmdThread != null) {
			mSetChannelCmdThread.setRunning(false);
			WaitForThreadStop(mSetChannelCmdThread);
		}
		mhCheckPassword.removeCallbacks(rCheckPassword);
		// Drops what the stopped threads posted last.
		mMessageHandler.removeCallbacksAndMessages(null);
		
		mScanWiFiHandler.removeCallbacks(rScanWiFi);

		unregisterReceiver(mScanWifiReceiver);

		super.onDestroy();
	}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    public class LocalBinder extends Binder {
        NormeLorService getService() {
            // 返回Activity所关联的Service对象，这样在Activity里，就可调用Service里的一些公用方法和公用属性
            return NormeLorService.this;
        }
    }
    
    /**
     * One binder serves every onBind call.
     */
    private final IBinder binder = new LocalBinder(); 

	/*
	 * Set handler to this service, for reciever to post messages
	 */
	public void setHandler(Handler h) {
		mAPPHandler = h;

		// Checking here lets a newly attached handler start the threads at once if the link
		// already exists; the running data thread is also given the new handler, because it was
		// created with the old one.
		CheckisConnectToDevice();

		if (mNormeLorListenDataThread != null) {
			mNormeLorListenDataThread.setAppHandler(h);
		}
	}

	/*
	 * Send Message to APP
	 */
	public void PostMessage(int iErrorCode) {
		// The code travels as Message.what with no payload.
		Log.d("Message", "Post To APP :" + iErrorCode);
		if (mAPPHandler != null) {
			Message msg = mAPPHandler.obtainMessage(iErrorCode);
			mAPPHandler.sendMessage(msg);
		}
	}

	private class ScanWifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset on every broadcast, so the flag reflects only the latest scan.
			mbFoundNormeLor = false;

			String action = intent.getAction();

			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

				List<ScanResult> results = mWifiManager.getScanResults();
				ScanResult targetResult = null;
				// The first result whose SSID equals the target exactly is used; a null target
				// matches nothing.
				for (ScanResult result : results) {
					if (result.SSID.equals(StrTargetSSID)) {
						mbFoundNormeLor = true;
						targetResult = result;
						break;
					}
				}

				// Joins only when the camera is listed, joining is wanted, the phone is not on it
				// yet and no join is in progress.
				if (mbFoundNormeLor && mbNeedConnectNormeLor
						&& !CheckisConnectToDevice() && !mbIsConnecting) {

					Log.d("Scan", "WIFI addNetwork...");

					WifiAdmin admin = new WifiAdmin(getApplicationContext());
					WifiConfiguration CurWifiConfig = null;
					int SecurityType = 0;

					// The checks run in order, so the last matching one wins: capabilities holding
					// both WPA-PSK and WPA2-PSK give 3, and none of the three gives 0.
					boolean wep = targetResult.capabilities.contains("WEP");
					if (wep) {
						SecurityType = 1;
					}

					boolean wpa = targetResult.capabilities.contains("WPA-PSK");
					if (wpa) {
						SecurityType = 2;
					}

					boolean wpa2 = targetResult.capabilities.contains("WPA2-PSK");
					if (wpa2) {
						SecurityType = 3;
					}

					Log.d("jdoe", "Service Encryption scheme " + ",SSID:"
							+ targetResult.SSID + " ,wep: " + wep + " ,wpa: " + wpa
							+ " ,wpa2: " + wpa2 + " Got Type : "
							+ SecurityType);

					CurWifiConfig = admin.CreateWifiInfo(StrTargetSSID,
							StrTargetPWD, SecurityType);
					// If addNetwork returns false, mbIsConnecting stays false and the scan loop
					// continues.
					mbIsConnecting = admin.addNetwork(CurWifiConfig);

					// Because mbIsConnecting is now set, this run of rScanWiFi polls for the
					// connection instead of scanning.
					mScanWiFiHandler.postDelayed(rScanWiFi, 100);

					mbNeedEnabledAllRouters = true;
				}
			}

			// While the camera is absent, the saved routers are re-enabled once and joining is
			// allowed again for its next appearance.
			if (!mbFoundNormeLor) {
				if (mbNeedEnabledAllRouters) {
					EnableAllRouters();
					mbNeedEnabledAllRouters = false;
				}

				if (!mbNeedConnectNormeLor) {
					mbNeedConnectNormeLor = true;
				}
			}

			if (mbScanWiFi) {
				Log.d("Scan", "Post again ...");

				// While a join is in progress, the 100 ms poll already queued takes over, so no
				// scan is added.
				if (!mbIsConnecting) {
					mScanWiFiHandler.postDelayed(rScanWiFi, 300);
				}
			}
		}
	}

	/*
	 * Scan wifi & try to connect to NormeLor wifi
	 */
	private Runnable rScanWiFi = new Runnable() {

		@Override
		public void run() {
			// A successful check also starts the worker threads and clears mbScanWiFi; nothing is
			// reposted, which ends the chain.
			if (CheckisConnectToDevice()) {
				Log.d("Scan", "WIFI addNetwork and Connected!");
			} else {
				if (mbIsConnecting) {
					mScanWiFiHandler.postDelayed(rScanWiFi, 100);
				} else {
					// Results arrive in ScanWifiReceiver, which queues the next run.
					mWifiManager.startScan();
				}
			}
		}
	};

	/*
	 * Check whether test need to be stop
	 */
	public void setServiceStop(boolean isStop) {
		mIsServiceStop = isStop;
	}

	/*
	 * Compare currently connected WIFI with target WIFI
	 */
	public boolean CheckisConnectToDevice() {
		Log.d("SendHB", "++++++++++++++ Call CheckisConnectToDevice !!!!");
		boolean bConnected = false;
		
		// On success this check has side effects: it clears the scan and joining flags and starts
		// the foreground threads or the background heartbeat listener. The start methods skip live
		// threads, so repeated calls do not duplicate workers.
		if (isConnectToDevice(StrTargetSSID)) {
			mbScanWiFi = false;
			mbIsConnecting = false;

			// Both branches start the same threads; the force-quit branch only adds clearing
			// mbAPPForceQuit.
			if (mbAPPForceQuit) {
				if (isAppOnForeground()) {
					Log.d("SendHB", "StartListenThread() AA !!");
					StartListenThread();
				} else {
					Log.d("SendHB", ">>>>> StartListenHBThread() AA");
					StartListenHBThread();
				}
				mbAPPForceQuit = false;
			} else {
				if (isAppOnForeground()) {
					Log.d("SendHB", "StartListenThread() BB !!");
					StartListenThread();
				} else {
					Log.d("SendHB", ">>>>> StartListenHBThread() BB");
					StartListenHBThread();
				}
			}
			
			bConnected = true;
		}
		
		return bConnected;
	}

	/**
	 * Does not rejoin; the new values are used at the next scan or check.
	 */
	public void setSSID(String ssid, String pwd) {
		StrTargetSSID = ssid;
		StrTargetPWD = pwd;
	}
	
	public void ResetSSID(String resetssid, String resetpwd) {
		// reset Rearcams SSID & PWD
		long delayTime = 3000;
		Log.d("jdoe", "Rest SSID"
				+ "TargetSSID : " + StrTargetSSID
				+ " resetssid : " + resetssid);
		if (!StrTargetSSID.equals(resetssid)) {
			delayTime = 10000;
			Log.d("jdoe", "Rest SSID : delayTime = " + delayTime);
		}
		//save new SSID
		StrTargetSSID = resetssid;
		StrTargetPWD = resetpwd;

		// The threads on the old link are stopped before the new configuration is added.
		StopListenThread();

		WifiAdmin admin = new WifiAdmin(getApplicationContext());
		WifiConfiguration CurWifiConfig = admin.CreateWifiInfo(
				StrTargetSSID, StrTargetPWD, 1);

		admin.addNetwork(CurWifiConfig);

		// Checks once after the delay, then up to 8 more times 1 s apart. With 3000 ms, the last
		// check runs at 11 s and FORCE_QUIT is posted. A check still pending from an earlier call
		// is dropped.
		mhCheckPassword.removeCallbacks(rCheckPassword);
		miCheckPasswordCount = 0;
		mhCheckPassword.postDelayed(rCheckPassword, delayTime);

		// Clearing mbIsConnecting makes the next rScanWiFi run a real scan rather than a poll.
		mbIsConnecting = false;
		mbScanWiFi = true;
		mScanWiFiHandler.post(rScanWiFi);
	}

	private Runnable rCheckPassword = new Runnable() {

		@Override
		public void run() {
			// Valid means joined to the target SSID with a non-zero IP address.
			if (IsPasswordValid(StrTargetSSID)) {
				PostMessage(STATE_APP_STOP);
				Log.d("Setup", "Set Password OK!");
			} else {
				miCheckPasswordCount++;
				// Failures 1 through 8 queue another check; the ninth ends the chain.
				if (miCheckPasswordCount <= 8) {
					mhCheckPassword.postDelayed(rCheckPassword, 1000);
				} else {
					PostMessage(STATE_APP_FORCE_QUIT);
					Log.d("Setup", "Set Password Fail!");
				}
			}
		}
	};
	
	/**
	 * Builds a 12-byte command that carries the channel in byte 8; NormeLorSetChannelThread
	 * overwrites byte 2 in its own copy with a packet counter.
	 */
	public void setChannel(int iChannel) {
		byte[] buffer = new byte[12];

		buffer[0] = 0;
		buffer[1] = 15;
		buffer[2] = 0;
		buffer[3] = 0;
		buffer[4] = 12;
		buffer[5] = 0;
		buffer[6] = 64;
		buffer[7] = 50;
		// Only the low 8 bits of the channel are kept, so 257 becomes 1.
		buffer[8] = (byte) iChannel;
		buffer[9] = 0;
		buffer[10] = 0;
		buffer[11] = 0;

		// A request made while the previous send thread is alive is dropped, not queued.
		if (mSetChannelCmdThread != null && mSetChannelCmdThread.isAlive()) {
			return;
		} else {
			Log.d("jdoe", "btn_channel_setup Set Channel To Device ...");
			// The command goes unicast to NormeLor_IP, and the outcome returns to mMessageHandler
			// as SET_CHANNEL_OK or SET_CHANNEL_FAIL.
			mSetChannelCmdThread = new NormeLorSetChannelThread(mMessageHandler,
					false, NormeLor_IP, buffer, buffer.length);
			mSetChannelCmdThread.setRunning(true);
			mSetChannelCmdThread.start();
		}
	}

	@SuppressWarnings("deprecation")
	public void setAPPState(int appState) {
		switch (appState) {
		case STATE_APP_RESUME:
			Log.d("jdoe", "Service Get STATE_APP_RESUME");
			// Resume replaces the background heartbeat listener with the foreground threads, or
			// restarts the scan loop if the link is gone.
			StopListenHBThread();
			mbIsConnecting = false;
			mbNeedConnectNormeLor = true;
			mbAPPForceQuit = false;
			if (isConnectToDevice(StrTargetSSID)) {
				Log.d("SendHB", "StartListenThread() CC !!");
				StartListenThread();
			} else {
				mbScanWiFi = true;
				mScanWiFiHandler.post(rScanWiFi);
			}
			break;
		case STATE_APP_PAUSE:
			break;
		// Stop and force quit both drop the link, cycle Wi-Fi and rescan after 3 s; with
		// mbNeedConnectNormeLor false, the camera is not rejoined until a scan misses it.
		case STATE_APP_FORCE_QUIT:
		case STATE_APP_STOP:
			Log.d("jdoe", "Service Get STATE_APP_FORCE_QUIT");
			StopListenThread();
			mbNeedConnectNormeLor = false;
			mbAPPForceQuit = true;
			if (isConnectToDevice(StrTargetSSID))
				mWifiManager.disconnect();
			ResetWiFi();
			mbScanWiFi = true;
			mScanWiFiHandler.postDelayed(rScanWiFi, 3000);
			break;
		}
	}

	/*
	 * Switch to mainactivity
	 */
	private boolean BringActivity() {
		boolean bResult = false;

		// Returns true only when it launched the activity; FLAG_ACTIVITY_NEW_TASK is required to
		// start an activity from a non-activity context.
		if (!isAppOnForeground()) {
			// BACK TO APP
			Intent mIntent = new Intent(getBaseContext(), MainActivity.class);

			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(mIntent);

			bResult = true;
		}

		return bResult;
	}

	@SuppressWarnings("deprecation")
	private boolean isAppOnForeground() {
		String mPackageName = getPackageName();
		Log.d("APP", "getPackageName:" + mPackageName);
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		// Looks only at the most recent task and compares the package of its top activity with
		// this app's package.
		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			if (mPackageName.equals(tasksInfo.get(0).topActivity
					.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Stop and Reconnect to target WIFI AP
	 */
	private void ResetConnection() {
		// Re-enables the saved networks, then, if the phone is on the camera network, drops and
		// re-requests that link.
		EnableAllRouters();

		if (isConnectToDevice(StrTargetSSID)) {
			mWifiManager.disconnect();
			mWifiManager.reconnect();
		}
	}

	private void EnableAllRouters() {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		// null while Wi-Fi is off
		if (list == null) {
			return;
		}

		for (WifiConfiguration i : list) {
			mWifiManager.enableNetwork(i.networkId, false);
		}
	}

	private void ResetWiFi() {
		// Does nothing when Wi-Fi is already off; otherwise it blocks the calling thread for 300
		// ms between off and on.
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mWifiManager.setWifiEnabled(true);
		}
	}

	/*
	 * CHECK WIFI CONNECTION !!
	 */
	private boolean isConnectToDevice(String SSID) {
		// True only for an exact, case-sensitive match after unquoting.
		boolean bConnected = true;
		String mSSID = "";

		WifiInfo info = mWifiManager.getConnectionInfo();

		mSSID = info.getSSID();

		if (mSSID != null && !mSSID.equals("")) {
			// The framework reports SSIDs in quotes, for example "\"iNormeLor\"" becomes iNormeLor.
			// Only a leading quote triggers the strip, and the last character is always dropped.
			if (mSSID.substring(0, 1).equals("\""))
				mSSID = mSSID.substring(1, mSSID.length() - 1);
		}

		if (mSSID == null || !mSSID.equals(SSID)) {
			return false;
		}

		return bConnected;
	}
	
	/*
	 * Checking Normelor PWD is valid or not after reset
	 */
	boolean IsPasswordValid(String strSSID) {
		// Unlike isConnectToDevice, this also requires a non-zero IPv4 address, taking an assigned
		// address as the sign that the join went through.
		boolean bValid = false;

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();

		String mSSID = info.getSSID();

		if (mSSID != null && !mSSID.equals("")) {
			if (mSSID.substring(0, 1).equals("\""))
				mSSID = mSSID.substring(1, mSSID.length() - 1);
			if (mSSID.equals(strSSID)) {
				if (info.getIpAddress() != 0)
					bValid = true;
			}
		}

		return bValid;
	}

	/*
	 * Start listen heart beat from Normelor
	 */
	private void StartListenHBThread() {
		Log.d("SendHB", ">>>>> Call StartListenHBThread()");
		// Skips when a listener is alive; a dead listener is replaced.
		if (mNormeLorListenHBThread != null && mNormeLorListenHBThread.isAlive()) {
			return;
		} else {
			mNormeLorListenHBThread = new NormeLorListenHBThread(mMessageHandler);
			mNormeLorListenHBThread.setRunning(true);
			mNormeLorListenHBThread.start();
		}
	}
	
	/*
	 * Start send HB and receive data from Normelor
	 */
	private boolean StartListenThread() {
		Log.d("SendHB", "Call StartListenThread() !!");
		
		// Each of the two threads is checked on its own, so one that ended is restarted without
		// touching the other; the result is always true.
		if (mNormeLorSendHBThread == null || !mNormeLorSendHBThread.isAlive()) {
			mNormeLorSendHBThread = new NormeLorSendHBThread(mMessageHandler,
					false, NormeLor_IP);
			mNormeLorSendHBThread.setRunning(true);
			mNormeLorSendHBThread.start();
		}
		
		if (mNormeLorListenDataThread == null
				|| !mNormeLorListenDataThread.isAlive()) {
			mNormeLorListenDataThread = new NormeLorListenDataThread(
					mMessageHandler);
			// The app handler may still be null here; setHandler passes on a later one.
			mNormeLorListenDataThread.setAppHandler(mAPPHandler);
			mNormeLorListenDataThread.setRunning(true);
			mNormeLorListenDataThread.start();
		}
		return true;
	}

	private void StopListenThread() {
		// The data thread is stopped only inside this branch, that is, only when the heartbeat
		// sender exists.
		if (mNormeLorSendHBThread != null) {
			mNormeLorSendHBThread.setRunning(false);
			WaitForThreadStop(mNormeLorSendHBThread);
			mNormeLorSendHBThread = null;

			if (mNormeLorListenDataThread != null) {
				mNormeLorListenDataThread.setRunning(false);
				WaitForThreadStop(mNormeLorListenDataThread);
				mNormeLorListenDataThread = null;
			}
		}
	}

	private void StopListenHBThread() {
		if (mNormeLorListenHBThread != null) {
			mNormeLorListenHBThread.setRunning(false);
			WaitForThreadStop(mNormeLorListenHBThread);
			mNormeLorListenHBThread = null;
		}
	}

	/**
	 * Polls isAlive every 50 ms and gives up after 201 polls, about 10 s, returning false; the
	 * thread is never interrupted.
	 */
	private boolean WaitForThreadStop(Thread mThread) {
		boolean bStoped = false;
		int WaitCount = 0;
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!mThread.isAlive()) {
				bStoped = true;
				break;
			}

			if (WaitCount++ >= 200)
				break;
		}

		return bStoped;
	}

	/*
	 * Handle receiving message
	 */
	public void CreateMessageHandler() {
		// Created in onCreate, so the messages are handled on the main thread. Codes 15 and 16
		// come from NormeLorSetChannelThread and are passed on to the app unchanged.
		mMessageHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A connection failure and a data timeout both stop the foreground threads and
				// rescan after 1 s; only the connection failure is reported to the app.
				case NormeLorMSG.MSG_CONNECT_FAIL:
					StopListenThread();
					mbScanWiFi = true;
					mScanWiFiHandler.postDelayed(rScanWiFi, 1000);
					PostMessage(NormeLorMSG.MSG_WIFI_SENDHB_CON_FAIL);
					break;
				// A heartbeat from the camera starts the foreground threads and brings the app
				// forward if it is in the background.
				case NormeLorMSG.MSG_GET_HEART_BIT:
					Log.d("SendHB", "StartListenThread() DD !!");
					StartListenThread();
					BringActivity();
					break;
				case NormeLorMSG.MSG_SEND_HEART_BIT_FAIL:
					PostMessage(NormeLorMSG.MSG_WIFI_SENDNHB_SEND_FAIL);
					break;
				case NormeLorMSG.MSG_GET_DATA_TIMEOUT:
					StopListenThread();
					mbScanWiFi = true;
					mScanWiFiHandler.postDelayed(rScanWiFi, 1000);
					break;
				// Runs the same Wi-Fi cycle as app stop, but leaves mbNeedConnectNormeLor
				// unchanged, so the camera can be rejoined by the next scan.
				case NormeLorMSG.MSG_GET_IMAGE_FAIL:
					Log.d("Message", "MSG_GET_IMAGE_FAIL");

					mbScanWiFi = false;

					// 1. Stop Listen thread
					StopListenThread();

					// 2. Disconnect
					if (isConnectToDevice(StrTargetSSID)) {
						mWifiManager.disconnect();
					}

					// 3. Restart WiFi
					ResetWiFi();

					mbScanWiFi = true;
					mScanWiFiHandler.postDelayed(rScanWiFi, 3000);

					mbAPPForceQuit = false;
					break;
				case NormeLorMSG.MSG_GET_HB_FAIL:
					PostMessage(NormeLorMSG.MSG_WIFI_LISTENHB_REC_FAIL);
					break;
				case NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL:
					StopListenThread();
					Log.d("Message", "Set Channel Fail!");
					ResetConnection();
					mbScanWiFi = true;
					mScanWiFiHandler.postDelayed(rScanWiFi, 1000);
					PostMessage(NormeLorMSG.MSG_WIFI_SET_CHANNEL_FAIL);
					break;
				// After a channel change the link is cycled and the rescan waits 5 s instead of 1
				// s.
				case NormeLorMSG.MSG_WIFI_SET_CHANNEL_OK:
					StopListenThread();
					Log.d("Message", "Set Channel OK!");

					ResetConnection();

					mbScanWiFi = true;
					mScanWiFiHandler.postDelayed(rScanWiFi, 5000);

					PostMessage(NormeLorMSG.MSG_WIFI_SET_CHANNEL_OK);
					break;
				}
			}
		};
	}
}
