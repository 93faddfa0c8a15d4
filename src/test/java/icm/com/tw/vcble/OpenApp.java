package icm.com.tw.vcble;

import static org.junit.Assert.assertTrue;

import com.normelor.receive.NormeLorService;

import icm.com.tw.communication.DataUnpacker;
import icm.com.tw.vcble.fragment.sedan.MainviewFragment_4th;
import icm.com.tw.vcble.ui.sedan.TPSGaugeView_4th;
import icm.com.tw.vccorollable.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Opens MainActivity as the start does: the camera's service bound, the vehicle answering on the
 * USB link with speed 30, throttle 50, both indicators off (1) and the trip at 12.96.
 */
public abstract class OpenApp {

	protected final Vehicle vehicle = new Vehicle();
	/** False leaves the vehicle silent, so that the link never gets past its init. */
	protected boolean vehicleAnswers = true;
	protected ServiceController<NormeLorService> service;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void open() {
		vehicle.live.put(1, 30f);
		vehicle.live.put(2, 50f);
		vehicle.live.put(6, 1f);
		vehicle.live.put(7, 1f);
		vehicle.info.set(0, 12.96f);
		FT311UARTInterface.vehicle = vehicleAnswers ? vehicle : null;
		FT311UARTInterface.sent.clear();
		// The state that MainActivity keeps for the process, as a new process starts it
		MainActivity.setCanUsingIndicatorFlag(true);
		MainActivity.setIsLeftIndicatorAct(false);
		MainActivity.setIsRightIndicatorAct(false);
		// and the live values that DataUnpacker keeps for it: the dashboard adds key 13 (hazard)
		// when an update lands between a re-init's zeros (both indicators on) and the next values
		new DataUnpacker().getVdiLvDatas().clear();
		service = AndroidHost.cameraService();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		// A blink that the app drives posts itself again at once, and would keep the looper busy.
		MainviewFragment_4th dashboard = (MainviewFragment_4th) activity.getFragmentManager().findFragmentByTag("mainFragment");
		dashboard.stopActLeftIndicatorFlash();
		dashboard.stopActRightIndicatorFlash();
		controller.pause().stop().destroy();
		// Frees the camera's ports
		service.destroy();
		FT311UARTInterface.vehicle = null;
	}

	/** Runs the main thread until the condition holds, for 3 s at most, and asserts it. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
		while (!condition.getAsBoolean() && System.nanoTime() < end) {
			AndroidHost.runMainThread(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The throttle value that the gauge draws. */
	protected int throttle() throws ReflectiveOperationException {
		Field value = TPSGaugeView_4th.class.getDeclaredField("targetValue");
		value.setAccessible(true);
		return value.getInt(activity.findViewById(R.id.gauge_view));
	}

	protected static byte[] awaitSent(byte flag) throws InterruptedException {
		return awaitSent(flag, 3000);
	}

	/** Runs the main thread until the app sends a frame with this flag, and returns it, or null after millis. */
	protected static byte[] awaitSent(byte flag, long millis) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
		while (System.nanoTime() < end) {
			byte[] frame;
			while ((frame = FT311UARTInterface.sent.poll()) != null) {
				if (frame[2] == flag) {
					return frame;
				}
			}
			AndroidHost.runMainThread(20);
		}
		return null;
	}
}
