package icm.com.tw.vcble;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.normelor.receive.NormeLorMSG;
import com.normelor.receive.NormeLorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

/**
 * The host's part, for the start and the tests: what Android does around the app, done through
 * Robolectric's shadows.
 */
public class AndroidHost {

	/** The SSID that the dashboard gives the rear camera. */
	public static final String CAMERA_SSID = "WiFi Parking_D6476C0FACC4";

	/**
	 * Creates the real NormeLorService, with its camera address setting pointed at this machine,
	 * and hands its binder to whoever binds it, as Android would.
	 */
	public static ServiceController<NormeLorService> cameraService() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(NormeLorMSG.NORMELOR_SETUP_NAME, Context.MODE_PRIVATE).edit().putString("IP", "127.0.0.1").commit();
		ServiceController<NormeLorService> service = Robolectric.buildService(NormeLorService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NormeLorService.class),
				service.get().onBind(null));
		return service;
	}

	/** Wi-Fi reports a connection, with an address, to the network with this SSID. */
	public static void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The task list shows MainActivity on top, or no task when inFront is false. */
	public static void setAppInFront(boolean inFront) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(inFront ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
	}

	/**
	 * Runs the main thread's messages for about this long in real time, with the clock keeping
	 * pace. A message that posts itself again at once is run one at a time.
	 */
	public static void runMainThread(long millis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.nanoTime() + millis * 1000000L;
		while (System.nanoTime() < end) {
			if (looper.isIdle()) {
				Thread.sleep(5);
				looper.idleFor(Duration.ofMillis(5));
			} else {
				looper.runOneTask();
			}
		}
	}
}
