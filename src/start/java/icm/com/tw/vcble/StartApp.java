/*
 * Runs the whole app once as a JUnit test under Robolectric and reports what the dashboard shows.
 * It fills a Vehicle with live and info values and stores it in FT311UARTInterface.vehicle. It
 * then joins the camera's Wi-Fi, creates the camera service and starts a RearCamera sending to
 * 127.0.0.1. Next it sets up MainActivity and drives the main thread for four seconds. Finally it
 * prints the views and draws the window into a PNG. The vehicle's live keys are set before the
 * activity starts, because the link asks for the ids only until they first arrive.
 */
package icm.com.tw.vcble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normelor.receive.NormeLorService;
import com.normelor.receive.RearCamera;

import icm.com.tw.vccorollable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens MainActivity on a 1280x800 tablet under Robolectric, with the vehicle
 * answering on the USB link and the rear camera sending to this machine, lets it run a few
 * seconds, prints what the dashboard shows and saves the screen as target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Each pair is an id and its value. The keys of live become the id list that the Vehicle
		// reports, and ConcurrentSkipListMap keeps them in ascending order. The values therefore
		// go out in the same order as the ids.
		Vehicle vehicle = new Vehicle();
		// speed, throttle, park, brake, clutch, indicators (1: off), reverse, seat belt, high beam, hazard, HAC, charge
		float[][] values = { { 1, 30 }, { 2, 50 }, { 3, 1 }, { 4, 1 }, { 5, 0 }, { 6, 1 }, { 7, 1 }, { 8, 1 },
				{ 9, 1 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 15, 0 } };
		for (float[] value : values) {
			vehicle.live.put((int) value[0], value[1]);
		}
		// Slot 0 of info is the trip entry (3900) in DataUnpacker's order.
		vehicle.info.set(0, 12.96f);
		FT311UARTInterface.vehicle = vehicle;

		// Wi-Fi and the task list are faked before the service is created, so the service finds
		// the camera network joined and the app on top from its start.
		AndroidHost.joinWifi(AndroidHost.CAMERA_SSID);
		AndroidHost.setAppInFront(true);
		ServiceController<NormeLorService> service = AndroidHost.cameraService();
		RearCamera camera = new RearCamera("127.0.0.1", 50005, 50015);
		camera.start();

		// setup() takes the activity through create, start and resume, so onCreate has already
		// started the link thread when this returns.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		service.startCommand(0, 1);
		// Real time passes here too, which gives the link thread and the camera's datagrams time
		// to reach the views.
		AndroidHost.runMainThread(4000);

		MainActivity activity = controller.get();
		ImageView camView = activity.findViewById(R.id.imgCamView);
		System.out.println("Dashboard (" + AppAttributes.TABLET_TYPE + ")");
		System.out.println("  speed:  " + ((TextView) activity.findViewById(R.id.tvSpeed)).getText() + " km/h");
		System.out.println("  trip:   " + ((TextView) activity.findViewById(R.id.tvTrip)).getText());
		// Each button whose background is its "on" drawable adds its name to this line; a button
		// that is off adds nothing.
		System.out.println("  lit:   " + lit(activity, R.id.btnPark, R.drawable.sedan_4th_pon, "park")
				+ lit(activity, R.id.btnBrake, R.drawable.sedan_4th_brakeon, "brake")
				+ lit(activity, R.id.btnClutch, R.drawable.clutchon, "clutch")
				+ lit(activity, R.id.btnSeatBelt, R.drawable.sedan_4th_seatbelton, "seat-belt")
				+ lit(activity, R.id.btnHac, R.drawable.sedan_4th_hac_on, "hill-start-assist")
				+ lit(activity, R.id.btnHeadLight, R.drawable.sedan_4th_highbeam_on, "high-beam"));
		System.out.println("  rear camera: " + (camView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", frame " + (camView.getDrawable() != null ? "arrived" : "not arrived"));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size, and under the native graphics mode the draw
		// renders real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File png = new File("target/dashboard.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen: " + png.getAbsolutePath());

		// The camera stops first. The activity then goes through pause, stop and destroy, and its
		// onDestroy ends the link thread. The service goes last.
		camera.halt();
		controller.pause().stop().destroy();
		service.destroy();
	}

	private static String lit(MainActivity activity, int viewId, int onDrawable, String name) {
		Drawable on = activity.getDrawable(onDrawable);
		Drawable shown = activity.findViewById(viewId).getBackground();
		// getDrawable returns a new Drawable on each call, so the two are matched by the constant
		// state they share when loaded from the same resource, not by identity.
		return shown != null && shown.getConstantState() == on.getConstantState() ? " " + name : "";
	}
}
