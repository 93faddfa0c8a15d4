/*
 * Runs MainActivity as OpenApp opens it, with the vehicle answering on the in-memory USB link, and
 * checks both the screen and the frames the app writes. Tests drive the app with clicks and with
 * the activity controller's lifecycle. awaitSent runs the main thread while it drains
 * FT311UARTInterface.sent looking for a frame with a given flag. Calls that expect null within a
 * time limit show a command was sent only once, or not at all while the app is paused.
 */
package icm.com.tw.vcble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.ToggleButton;

import icm.com.tw.communication.MonitorStates;
import icm.com.tw.vccorollable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OpenApp {

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void startShowsTheDashboardAndStartsTheLinkAndTheCamera() throws Exception {
		assertEquals(AppAttributes.TabletType.ASUS1280X800, AppAttributes.TABLET_TYPE);
		assertEquals(300, activity.findViewById(R.id.gauge_view).getLayoutParams().width);
		// Start-up asks the vehicle for its live-value id list.
		assertNotNull(awaitSent(CommandFactory.LV_ITEM_LIST));
		assertEquals(AndroidHost.CAMERA_SSID, service.get().StrTargetSSID);
	}

	@Test
	public void liveValuesReachTheDashboardAndTheLinkReinitsAfterA0xFFFrame() throws Exception {
		TextView speed = activity.findViewById(R.id.tvSpeed);
		// The vehicle's speed of 30 is shown as 33, after the dashboard's correction.
		await(() -> "33".equals(speed.getText().toString()));
		assertEquals(50, throttle());

		// A frame with flag 0xFF and no payload; sent is cleared so that the LV_ITEM_LIST found
		// next comes from the re-init, not from the start.
		vehicle.liveAnswers.add(CommandFactory.build((byte) 0xFF));
		FT311UARTInterface.sent.clear();
		assertNotNull(awaitSent(CommandFactory.LV_ITEM_LIST));

		// Reset first, so the await can only pass if the frame below sets the flag.
		MonitorStates.isIgOff = false;
		// A raw frame not built by CommandFactory; the test expects it to set isIgOff.
		vehicle.liveAnswers.add(new byte[] { 0x00, 0x02, 0x6A, 0x6C });
		await(() -> MonitorStates.isIgOff);
	}

	@Test
	public void theInfoReplyShowsTheTrip() throws Exception {
		assertNotNull(awaitSent(CommandFactory.INFO_DATA));
		TextView trip = activity.findViewById(R.id.tvTrip);
		// The vehicle's 12.96 is shown as "12.9": truncated to one decimal, not rounded.
		await(() -> "12.9".equals(trip.getText().toString()));
	}

	@Test
	public void nextPageShowsTheMenuAndBackAsksForInfoAgain() throws Exception {
		assertNotNull(awaitSent(CommandFactory.INFO_DATA));
		Fragment dashboard = activity.getFragmentManager().findFragmentByTag("mainFragment");

		activity.findViewById(R.id.btnNextPage).performClick();
		// Applies the pending fragment transaction before the hidden states are read.
		activity.getFragmentManager().executePendingTransactions();
		assertTrue(dashboard.isHidden());
		assertTrue(MainActivity.menuFragment.isAdded() && !MainActivity.menuFragment.isHidden());

		// Back, as Android's Activity.onBackPressed does it (Robolectric's only finishes)
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
		assertFalse(dashboard.isHidden());
		assertFalse(MainActivity.menuFragment.isAdded());
		// Going back re-shows the dashboard, removes the menu, and makes the app request INFO_DATA
		// again.
		assertNotNull(awaitSent(CommandFactory.INFO_DATA));
	}

	@Test
	public void exitAsksFirstAndOkClosesTheApp() {
		activity.findViewById(R.id.btnExit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so the dismissal is processed before it is checked.
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.btnExit).performClick();
		// Reuses the dialog object from the first tap.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLinkHoldsWhileTheAppIsPaused() throws Exception {
		assertNotNull(awaitSent(CommandFactory.LIVE_VALUES));
		controller.pause();
		// Lets a send already under way finish, so that the clear below leaves only frames sent
		// after the pause.
		Thread.sleep(200);
		FT311UARTInterface.sent.clear();
		// 300 ms with no LIVE_VALUES frame shows polling stops while paused; after resume it
		// starts again.
		assertNull(awaitSent(CommandFactory.LIVE_VALUES, 300));
		controller.resume();
		assertNotNull(awaitSent(CommandFactory.LIVE_VALUES));
	}

	@Test
	public void resetSendsOneEraseRequest() throws Exception {
		activity.findViewById(R.id.btnReset).performClick();
		assertNotNull(awaitSent(CommandFactory.ERASE_MEMORY));
		// A further 500 ms with no second erase frame shows one tap sends exactly one request.
		assertNull(awaitSent(CommandFactory.ERASE_MEMORY, 500));
	}

	@Test
	public void hornTapToastsAndSendsOneHornCommand() throws Exception {
		activity.findViewById(R.id.imgHornArea).performClick();
		assertEquals("Horn is clicked", ShadowToast.getTextOfLatestToast());
		assertNotNull(awaitSent(CommandFactory.HORN));
		assertNull(awaitSent(CommandFactory.HORN, 500));
	}

	@Test
	public void indicatorTapsSendOnAndOffAndTheVehicleCancelsTheAppBlink() throws Exception {
		ToggleButton left = activity.findViewById(R.id.tgbtnLeftIndicator);
		ToggleButton right = activity.findViewById(R.id.tgbtnRightIndicator);
		left.performClick();
		assertIndicator(CommandFactory.INDICATOR_LEFT, 1);
		left.performClick();
		assertIndicator(CommandFactory.INDICATOR_LEFT, 0);

		left.performClick();
		assertIndicator(CommandFactory.INDICATOR_LEFT, 1);
		// Tapping right while left blinks first sends left off and then right on, so only one side
		// is ever on.
		right.performClick();
		assertIndicator(CommandFactory.INDICATOR_LEFT, 0);
		assertIndicator(CommandFactory.INDICATOR_RIGHT, 1);

		left.performClick();
		assertIndicator(CommandFactory.INDICATOR_RIGHT, 0);
		assertIndicator(CommandFactory.INDICATOR_LEFT, 1);
		// In OpenApp's setup 1 means the indicator is off, so 0 turns the vehicle's left indicator
		// on; the app then sends left off, and both buttons are disabled.
		vehicle.live.put(6, 0f);
		assertIndicator(CommandFactory.INDICATOR_LEFT, 0);
		await(() -> !left.isEnabled() && !right.isEnabled());
	}

	@Test
	public void roomLampToggleSwitchesItsPictureAndSendsItsState() throws Exception {
		ToggleButton lamp = activity.findViewById(R.id.tgbtnRoomLamp);
		lamp.performClick();
		// getCreatedFromResId gives the drawable resource that the background was loaded from.
		assertEquals(R.drawable.sedan_4th_roomlamp_on, shadowOf(lamp.getBackground()).getCreatedFromResId());
		assertArrayEquals(new byte[] { 1 }, payload(awaitSent(CommandFactory.ROOM_LAMP)));

		lamp.performClick();
		assertEquals(R.drawable.sedan_4th_roomlamp_off, shadowOf(lamp.getBackground()).getCreatedFromResId());
		assertArrayEquals(new byte[] { 0 }, payload(awaitSent(CommandFactory.ROOM_LAMP)));
	}

	private static void assertIndicator(byte side, int on) throws InterruptedException {
		// Waits for the next INDICATOR frame, whose payload is the side byte followed by 1 for on
		// or 0 for off.
		assertArrayEquals(new byte[] { side, (byte) on }, payload(awaitSent(CommandFactory.INDICATOR)));
	}

	private static byte[] payload(byte[] frame) {
		// Drops the first three bytes (the two-byte length header and the flag) and the final
		// checksum byte.
		return java.util.Arrays.copyOfRange(frame, 3, frame.length - 1);
	}
}
