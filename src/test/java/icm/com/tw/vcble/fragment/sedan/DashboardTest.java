/*
 * Calls the dashboard fragment's UpdateTimerValue directly, with the vehicle kept silent so that
 * only the values the test passes reach the screen. update turns alternating key and value
 * arguments into the live-value map and passes an optional info map alongside. Assertions read
 * each view's background resource id through Robolectric shadows. pictures samples a view over 800
 * ms of main-thread time, so blinking shows up as a set of two pictures.
 */
package icm.com.tw.vcble.fragment.sedan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import icm.com.tw.vcble.AndroidHost;
import icm.com.tw.vcble.AppAttributes;
import icm.com.tw.vcble.OpenApp;
import icm.com.tw.vccorollable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** UpdateTimerValue called as the vehicle link calls it, with the link itself kept silent. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends OpenApp {

	{
		// An instance initializer runs when JUnit constructs the test, before OpenApp's @Before
		// open reads this flag.
		vehicleAnswers = false;
	}

	@Test
	public void theSmallTabletGetsItsLayout() {
		// With no qualifiers the small tablet type and a 225-wide gauge are expected.
		assertEquals(AppAttributes.TabletType.ASUS1024X600, AppAttributes.TABLET_TYPE);
		assertEquals(225, activity.findViewById(R.id.gauge_view).getLayoutParams().width);
	}

	@Test
	public void liveValuesSwitchTheLampsTheCameraAndTheTrip() {
		View horn = activity.findViewById(R.id.imgHornArea);
		Object hornBefore = horn.getBackground();
		HashMap<Integer, Float> info = new HashMap<Integer, Float>();
		// Info key 3900 carries the trip, shown truncated as "12.9".
		info.put(3900, 12.96f);
		update(info, 3, 1, 4, 1, 5, 1, 9, 1, 12, 1, 15, 1, 8, 1);
		assertPictures(R.drawable.sedan_4th_pon, R.drawable.sedan_4th_brakeon, R.drawable.clutchon,
				R.drawable.sedan_4th_seatbelton, R.drawable.sedan_4th_highbeam_on);
		// Compares Drawable objects, so any change of the horn's background passes.
		assertNotSame(hornBefore, horn.getBackground());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCamView).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnReset).getVisibility());
		assertEquals("12.9", text(R.id.tvTrip));

		// An empty info map shows the trip as "0.0", and these keys at 0 switch each lamp picture
		// off.
		update(new HashMap<Integer, Float>(), 3, 0, 4, 0, 5, 0, 9, 0, 12, 0, 8, 0);
		assertPictures(R.drawable.sedan_4th_poff, R.drawable.sedan_4th_brakeoff, R.drawable.clutchoff,
				R.drawable.sedan_4th_seatbeltoff, R.drawable.sedan_4th_highbeam_off);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgCamView).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnReset).getVisibility());
		assertEquals("0.0", text(R.id.tvTrip));
	}

	@Test
	public void speedIsCorrectedAndFromThreeOnTurnsHillStartAssistOff() throws Exception {
		// A null info map is accepted; speed 30 shows as 33 and 40 as 42.
		update(null, 1, 30, 2, 50);
		assertEquals("33", text(R.id.tvSpeed));
		assertEquals(50, throttle());
		update(null, 1, 40);
		assertEquals("42", text(R.id.tvSpeed));
		// Key 2 is absent from this update, and the gauge target drops to 0.
		assertEquals(0, throttle());
		update(null);
		// With no pairs at all, the speed shows "0".
		assertEquals("0", text(R.id.tvSpeed));

		// With key 14 at 1, a speed of 2 still shows hill-start assist on, while a speed of 3
		// turns it off.
		update(null, 1, 2, 14, 1);
		assertEquals(R.drawable.sedan_4th_hac_on, picture(R.id.btnHac));
		update(null, 1, 3, 14, 1);
		assertEquals(R.drawable.sedan_4th_hac_off, picture(R.id.btnHac));
	}

	@Test
	public void theLeftIndicatorAloneBlinksTheLeftAndHazardBlinksBothGreen() {
		Set<Integer> left = new HashSet<Integer>();
		// Key 6 at 0 means the vehicle's left indicator is on; over ten updates the left picture
		// alternates between green-on and off, and the right stays off.
		for (int i = 0; i < 10; i++) {
			update(null, 6, 0);
			left.add(picture(R.id.tgbtnLeftIndicator));
			assertEquals(R.drawable.sedan_4th_rightoff, picture(R.id.tgbtnRightIndicator));
		}
		assertEquals(set(R.drawable.sedan_4th_leftongreen, R.drawable.sedan_4th_leftoff), left);

		left.clear();
		for (int i = 0; i < 10; i++) {
			// Key 13 (hazard) blinks both sides together: the left shows green exactly when the
			// right does.
			update(null, 13, 1);
			left.add(picture(R.id.tgbtnLeftIndicator));
			assertEquals(picture(R.id.tgbtnLeftIndicator) == R.drawable.sedan_4th_leftongreen,
					picture(R.id.tgbtnRightIndicator) == R.drawable.sedan_4th_rightongreen);
		}
		assertEquals(set(R.drawable.sedan_4th_leftongreen, R.drawable.sedan_4th_leftoff), left);
	}

	@Test
	public void aTappedIndicatorBlinksRedOneSideAtATime() throws Exception {
		ToggleButton left = activity.findViewById(R.id.tgbtnLeftIndicator);
		ToggleButton right = activity.findViewById(R.id.tgbtnRightIndicator);
		left.performClick();
		// A tapped indicator blinks red by main-thread timing, so it is sampled over 800 ms; a
		// second tap leaves it off.
		assertEquals(set(R.drawable.sedan_4th_leftredon, R.drawable.sedan_4th_leftoff), pictures(R.id.tgbtnLeftIndicator));
		left.performClick();
		assertEquals(set(R.drawable.sedan_4th_leftoff), pictures(R.id.tgbtnLeftIndicator));

		left.performClick();
		right.performClick();
		// Tapping right while left blinks moves the red blink to the right and leaves the left
		// off.
		assertEquals(set(R.drawable.sedan_4th_rightonred, R.drawable.sedan_4th_rightoff), pictures(R.id.tgbtnRightIndicator));
		assertEquals(set(R.drawable.sedan_4th_leftoff), pictures(R.id.tgbtnLeftIndicator));
	}

	@Test
	public void theVehicleIndicatorCancelsTheAppBlinkAndLocksTheButtonsUntilBothAreOff() throws Exception {
		ToggleButton left = activity.findViewById(R.id.tgbtnLeftIndicator);
		ToggleButton right = activity.findViewById(R.id.tgbtnRightIndicator);
		left.performClick();
		// The vehicle's left indicator comes on while the app blinks left: both buttons get the
		// tag "USER", are disabled, and the red picture stops.
		update(null, 6, 0, 7, 1);
		assertEquals(Arrays.asList("USER", "USER", false, false),
				Arrays.asList(left.getTag(), right.getTag(), left.isEnabled(), right.isEnabled()));
		assertFalse(pictures(R.id.tgbtnLeftIndicator).contains(R.drawable.sedan_4th_leftredon));

		// With both keys back at 1 (off), the buttons are enabled again for a passenger car.
		update(null, 6, 1, 7, 1);
		assertTrue(left.isEnabled() && right.isEnabled());

		// CAR_TYPE is static; the finally block restores PASSENGER_CAR so that other tests keep
		// the default.
		AppAttributes.CAR_TYPE = AppAttributes.CarType.TRUCK;
		try {
			update(null, 6, 0, 7, 1);
			update(null, 6, 1, 7, 1);
			assertFalse(left.isEnabled() || right.isEnabled());
		} finally {
			AppAttributes.CAR_TYPE = AppAttributes.CarType.PASSENGER_CAR;
		}
	}

	private MainviewFragment_4th dashboard() {
		return (MainviewFragment_4th) activity.getFragmentManager().findFragmentByTag("mainFragment");
	}

	/** UpdateTimerValue with these key and value pairs. */
	private void update(HashMap<Integer, Float> info, int... keysAndValues) {
		HashMap<Integer, Integer> values = new HashMap<Integer, Integer>();
		// Arguments are read as key and value pairs, so an odd count would throw an
		// ArrayIndexOutOfBoundsException; the values are ints, although the link carries floats.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		dashboard().UpdateTimerValue(values, info);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int picture(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The pictures that the view shows over 800 ms of the main thread. */
	private Set<Integer> pictures(int id) throws InterruptedException {
		Set<Integer> seen = new HashSet<Integer>();
		// 40 steps of 20 ms give the 800 ms window.
		for (int i = 0; i < 40; i++) {
			AndroidHost.runMainThread(20);
			seen.add(picture(id));
		}
		return seen;
	}

	private void assertPictures(int park, int brake, int clutch, int seatBelt, int highBeam) {
		assertEquals(Arrays.asList(park, brake, clutch, seatBelt, highBeam), Arrays.asList(picture(R.id.btnPark),
				picture(R.id.btnBrake), picture(R.id.btnClutch), picture(R.id.btnSeatBelt), picture(R.id.btnHeadLight)));
	}

	private static Set<Integer> set(Integer... pictures) {
		return new HashSet<Integer>(Arrays.asList(pictures));
	}
}
