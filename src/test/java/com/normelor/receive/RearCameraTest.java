package com.normelor.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import icm.com.tw.vcble.AndroidHost;
import icm.com.tw.vcble.MainActivity;
import icm.com.tw.vcble.OpenApp;
import icm.com.tw.vccorollable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rear camera under MainActivity, with the real NormeLorService bound, Wi-Fi as Robolectric's
 * shadows report it (joined to the camera once the dashboard has set it up) and the camera's
 * address at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RearCameraTest extends OpenApp {

	{
		// An instance initializer runs when JUnit constructs the test, which is before any of its
		// @Before methods.
		vehicleAnswers = false;
	}

	@Test
	public void theCameraNetworkIsSetUpAsWepAndScanResultsAddItByItsSecurity() throws Exception {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// The network the dashboard enabled last is WEP: its key is the quoted "00000" in slot 0,
		// as CreateWifiInfo builds for type 1.
		WifiConfiguration camera = lastEnabled(wifi);
		assertEquals("\"" + AndroidHost.CAMERA_SSID + "\"", camera.SSID);
		assertEquals("\"00000\"", camera.wepKeys[0]);

		// A scan result with WPA2 capabilities must lead to a network with RSN and a pre-shared
		// key. A later WEP result must lead back to WEP with no pre-shared key.
		scan("[WPA2-PSK-CCMP][ESS]");
		camera = lastEnabled(wifi);
		assertTrue(camera.allowedProtocols.get(WifiConfiguration.Protocol.RSN) && camera.preSharedKey != null);

		scan("[WEP][ESS]");
		camera = lastEnabled(wifi);
		assertTrue("\"00000\"".equals(camera.wepKeys[0]) && camera.preSharedKey == null);
	}

	@Test
	public void inFrontHeartbeatsGoOutFramesShowAndAStoppedStreamReconnects() throws Exception {
		AndroidHost.setAppInFront(true);
		RearCamera camera = new RearCamera("127.0.0.1", 50005, 50015);
		camera.start();
		try {
			NormeLorService service = this.service.get();
			// Only after the service is told the app has resumed are the frames expected in
			// imgCamView.
			service.setAPPState(service.STATE_APP_RESUME);
			ImageView camView = activity.findViewById(R.id.imgCamView);
			await(() -> camView.getDrawable() != null);
			NormeLorSendHBThread heartbeats = service.mNormeLorSendHBThread;
			// The heartbeat thread must still run, its packet_index must be past 1 and its
			// miTryCount must be 0.
			assertTrue(heartbeats.isAlive() && heartbeats.packet_index > 1 && heartbeats.miTryCount == 0);

			RecordingLib lib = bind();
			await(() -> lib.frames > 0);
			NormeLorListenDataThread stream = service.mNormeLorListenDataThread;
			// The camera's network is put in the scan results before the stream stops, so it is
			// there when the service reacts to the stop.
			shadowOf(wifi()).setScanResults(Collections.singletonList(
					ShadowScanResult.newInstance(AndroidHost.CAMERA_SSID, "00:11:22:33:44:55", "[WEP]", -40, 2412)));
			camera.halt();
			// Halting the camera must reach the lib as APP_STOP_BY_DEVICE. Four seconds of looper
			// time later, the service must hold a new listen thread that is alive, not the one
			// taken at 1031.
			await(() -> lib.miAPPState == lib.APP_STOP_BY_DEVICE);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertNotSame(stream, service.mNormeLorListenDataThread);
			assertTrue(service.mNormeLorListenDataThread.isAlive());
		} finally {
			camera.halt();
		}
	}

	@Test
	public void aHeartbeatInTheBackgroundBringsTheAppToTheFront() throws Exception {
		// A data timeout, given two seconds of looper time, must leave the heartbeat listener
		// running before any camera sends.
		service.get().mMessageHandler.sendEmptyMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.get().mNormeLorListenHBThread.isAlive());

		RearCamera camera = new RearCamera("127.0.0.1", 50005, 50015);
		camera.start();
		try {
			// Once the camera's datagrams bring up a data listen thread, the next activity started
			// must be MainActivity.
			await(() -> service.get().mNormeLorListenDataThread != null);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		} finally {
			camera.halt();
		}
	}

	@Test
	public void theChannelIsSetAndTheThreadsErrorsReachTheApp() throws Exception {
		RecordingLib lib = bind();
		service.get().setChannel(6);
		// The channel change must come back as a successful channel reply.
		await(() -> lib.replies.contains("channel true"));

		for (int code : new int[] { NormeLorMSG.MSG_CONNECT_FAIL, NormeLorMSG.MSG_SEND_HEART_BIT_FAIL,
				NormeLorMSG.MSG_GET_HB_FAIL }) {
			service.get().mMessageHandler.sendEmptyMessage(code);
		}
		// containsAll ignores order, so the three error replies may arrive in any order.
		await(() -> lib.replies.containsAll(List.of("error 301", "error 302", "error 102")));
	}

	@Test
	public void aNewPasswordIsCheckedOnTheNetwork() throws Exception {
		RecordingLib lib = bind();
		// With Wi-Fi joined to the camera's SSID, the new password must be reported good within
		// four seconds of looper time.
		service.get().ResetSSID(AndroidHost.CAMERA_SSID, "12345");
		AndroidHost.joinWifi(AndroidHost.CAMERA_SSID);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(List.of("password true"), lib.replies);

		service.get().ResetSSID(AndroidHost.CAMERA_SSID, "refused");
		// On another network, no answer may come within 10 seconds, but a failure must come by 12.
		// The check therefore gives up between those two points.
		AndroidHost.joinWifi("HomeNetwork");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(List.of("password true"), lib.replies);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("password true", "password false"), lib.replies);
	}

	@Test
	public void destroyingTheServiceStopsItsListenerAndItsPasswordCheck() throws Exception {
		RecordingLib lib = bind();
		NormeLorService camera = service.get();
		camera.mMessageHandler.sendEmptyMessage(NormeLorMSG.MSG_GET_DATA_TIMEOUT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		NormeLorListenHBThread listener = camera.mNormeLorListenHBThread;
		assertTrue(listener.isAlive());
		camera.ResetSSID(AndroidHost.CAMERA_SSID, "12345");

		service.destroy();
		// the one that close() destroys
		service = AndroidHost.cameraService();
		// Twelve seconds reach past the password check's answer time seen above. Yet the destroyed
		// service must give no reply and its listener must have stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertFalse(listener.isAlive());
		assertEquals(List.of(), lib.replies);
	}

	@Test
	public void pauseUnbindsAndReleasesTheWakeLockAndStopTellsTheService() throws Exception {
		RecordingLib lib = bind();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The bound lib holds a wake lock. Pause must release it and unbind exactly one
		// connection, and Stop must set the service's mbAPPForceQuit.
		assertTrue(lock.isHeld());
		lib.Pause();
		assertFalse(lock.isHeld());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		lib.Stop();
		assertTrue(service.get().mbAPPForceQuit);
	}

	private RecordingLib bind() throws InterruptedException {
		RecordingLib lib = new RecordingLib(activity);
		lib.SetWifiData(AndroidHost.CAMERA_SSID, "00000");
		lib.Resume();
		// The lib counts as bound only once the service's mAPPHandler is the lib's own handler.
		await(() -> service.get().mAPPHandler == lib.mMsgHandler);
		return lib;
	}

	private WifiManager wifi() {
		return (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	}

	/** Scan results that hold the camera with these capabilities, while Wi-Fi is on another network. */
	private void scan(String capabilities) {
		AndroidHost.joinWifi("HomeNetwork");
		// Wi-Fi is moved to another network and mbIsConnecting is cleared before the scan is
		// announced.
		service.get().mbIsConnecting = false;
		shadowOf(wifi()).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance(AndroidHost.CAMERA_SSID, "00:11:22:33:44:55", capabilities, -40, 2412)));
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// idle() runs only the messages due now, without moving the clock, so the broadcast is
		// handled before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WifiConfiguration lastEnabled(WifiManager wifi) {
		// getLastEnabledNetwork gives a pair whose first element is the network id.
		int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
		assertTrue(shadowOf(wifi).isNetworkEnabled(networkId));
		return shadowOf(wifi).getWifiConfiguration(networkId);
	}

	/**
	 * Counts each JPEG and records each password, channel and error reply as text; the connecting
	 * reply is ignored.
	 */
	private static class RecordingLib extends NormeLorLib {
		final List<String> replies = new ArrayList<String>();
		volatile int frames = 0;

		RecordingLib(Activity activity) {
			super(activity);
		}

		@Override
		protected void GetJPEG(byte[] jpegBuffer) {
			frames++;
		}

		@Override
		protected void ReplyWifiConnecting() {
		}

		@Override
		protected void ReplyWifiError(int iError) {
			replies.add("error " + iError);
		}

		@Override
		protected void ReplyWifiSetPassword(boolean bSuccess) {
			replies.add("password " + bSuccess);
		}

		@Override
		protected void ReplyWifiSetChannel(boolean bSuccess) {
			replies.add("channel " + bSuccess);
		}
	}
}
