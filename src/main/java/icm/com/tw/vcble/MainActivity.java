package icm.com.tw.vcble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.SystemClock;

import icm.com.tw.communication.CommUsbModule;
import icm.com.tw.communication.DataUnpacker;
import icm.com.tw.communication.MonitorStates;
import icm.com.tw.vcble.fragment.sedan.MainviewFragment_4th;

/**
 * The app's launcher and only activity. It shows the dashboard and runs the vehicle link: one
 * background thread that, pass by pass, sends the dashboard's requests and the driver's commands
 * over the USB link and hands the live values back to the dashboard.
 */
public class MainActivity extends Activity {

	public static MainActivity activity;
	private static MainActivity instance;

	public static volatile boolean isAppPause = false;
	/** False until the live-value ids have arrived; a 0xFF frame clears it, so they are asked for again. */
	public static volatile boolean isAlreadyInit = false;

	/** The menu page; its content is not part of this code. */
	public static Fragment menuFragment;

	private static final Object locker = new Object();
	private static final Object actHornActiveLocker = new Object();

	private static volatile boolean isHornAct = false;
	private static volatile boolean roomLampCloseOK = true;
	private static volatile boolean isLeftIndicatorCloseOK = true;
	private static volatile boolean isRightIndicatorCloseOK = true;
	private static volatile boolean isLeftIndicatorButtonOn = false;
	private static volatile boolean isRightIndicatorButtonOn = false;
	private static volatile boolean canUsingIndicatorFlag = true;
	/** True while the vehicle has been told to switch that side's indicator on. */
	private static volatile boolean isLeftIndicatorAct = false;
	private static volatile boolean isRightIndicatorAct = false;

	// The dashboard's button states, as it last mirrored them
	private static volatile boolean btnRoomLampNullStatus = true;
	private static volatile boolean btnRoomLampIsChecked = false;
	private static volatile boolean btnLeftIndicatorIsChecked = false;
	private static volatile boolean btnRightIndicatorIsChecked = false;
	private boolean roomLampOn = false;
	private volatile boolean closeLeftIndicatorAct = false;
	private volatile boolean closeRightIndicatorAct = false;

	private MainviewFragment_4th mainFragment;
	private CommUsbModule commUsbModule;
	private DataUnpacker dataUnpacker;
	private volatile boolean linkRunning = false;
	private Thread linkThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		instance = this;

		if (getResources().getDisplayMetrics().widthPixels == 1280) {
			AppAttributes.TABLET_TYPE = AppAttributes.TabletType.ASUS1280X800;
		} else {
			AppAttributes.TABLET_TYPE = AppAttributes.TabletType.ASUS1024X600;
		}

		mainFragment = new MainviewFragment_4th();
		mainFragment.useCam = true;
		menuFragment = new Fragment();
		getFragmentManager().beginTransaction().add(android.R.id.content, mainFragment, "mainFragment").commit();

		commUsbModule = new CommUsbModule(this, getSharedPreferences("UsbAccessory", MODE_PRIVATE),
				new AlertDialog.Builder(this).setMessage("USB link error").create());
		dataUnpacker = new DataUnpacker();
		// A new unpacker has no live-value ids yet, and a new dashboard's buttons are off.
		isAlreadyInit = false;
		btnLeftIndicatorIsChecked = false;
		btnRightIndicatorIsChecked = false;
		btnRoomLampIsChecked = false;
		linkRunning = true;
		linkThread = new Thread(vehicleLink, "VehicleLink");
		linkThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAppPause = false;
		commUsbModule.ResumeAccessory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isAppPause = true;
	}

	@Override
	protected void onDestroy() {
		linkRunning = false;
		try {
			linkThread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		commUsbModule.DestroyAccessory(true);
		super.onDestroy();
	}

	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Hides the dashboard and shows the given page, adding it under the tag the first time. The
	 * change goes on the back stack, so that Back returns to the dashboard.
	 */
	public void switchFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction().hide(mainFragment);
		if (fragment.isAdded()) {
			transaction.show(fragment);
		} else {
			transaction.add(android.R.id.content, fragment, tag);
		}
		transaction.addToBackStack(tag).commit();
	}

	private final Runnable vehicleLink = new Runnable() {
		@Override
		public void run() {
			while (linkRunning) {
				// Nothing is sent while the app is paused, as no reply would be read.
				if (isAppPause) {
					SystemClock.sleep(50);
					continue;
				}

				// 1. The live-value ids, asked for on each pass until they arrive
				if (!isAlreadyInit) {
					int length = commUsbModule.sendAndReadData(CommandFactory.build(CommandFactory.LV_ITEM_LIST), true);
					if (dataUnpacker.getLvItem(commUsbModule.getBuffer(), length) > 0) {
						dataUnpacker.initInfoItems();
						dataUnpacker.initFreezeItems();
						isAlreadyInit = true;
					}
					continue;
				}

				// 2. The dashboard's requests, each cleared before it is sent, so that none made
				// meanwhile is lost
				if (MonitorStates.hasInfoDataRequest) {
					synchronized (MonitorStates.LOCKER) {
						MonitorStates.hasInfoDataRequest = false;
					}
					request(CommandFactory.INFO_DATA);
				}
				if (MonitorStates.hasEraseMemoryRequest) {
					MonitorStates.hasEraseMemoryRequest = false;
					commUsbModule.sendAndReadData(CommandFactory.build(CommandFactory.ERASE_MEMORY), true);
				}

				// 3. The driver's commands. The indicator buttons' states are taken as the dashboard
				// last mirrored them, both from the same update.
				boolean left;
				boolean right;
				synchronized (locker) {
					left = btnLeftIndicatorIsChecked;
					right = btnRightIndicatorIsChecked;
				}
				synchronized (actHornActiveLocker) {
					if (isHornAct) {
						commUsbModule.sendAndReadData(CommandFactory.build(CommandFactory.HORN), true);
						isHornAct = false;
					}
					sendIndicators(left && !closeLeftIndicatorAct, right && !closeRightIndicatorAct);
					if (!roomLampCloseOK && !btnRoomLampNullStatus && btnRoomLampIsChecked != roomLampOn) {
						roomLampOn = btnRoomLampIsChecked;
						commUsbModule.sendAndReadData(CommandFactory.build(CommandFactory.ROOM_LAMP, (byte) (roomLampOn ? 1 : 0)), true);
						roomLampCloseOK = true;
					}
				}

				// 4. The live values, into the dashboard
				request(CommandFactory.LIVE_VALUES);
				mainFragment.UpdateTimerValue(dataUnpacker.getVdiLvDatas(), dataUnpacker.getVdiInfoDatas());
			}
		}
	};

	private void request(byte flag) {
		int length = commUsbModule.sendAndReadData(CommandFactory.build(flag), true);
		synchronized (locker) {
			dataUnpacker.unpackDatas(commUsbModule.getBuffer(), length);
		}
	}

	/**
	 * Brings the vehicle's indicators in line with the app's blink on each side: the offs first,
	 * so that the app never has both sides on, and an off for each side that CloseBle...Act closed.
	 */
	private void sendIndicators(boolean left, boolean right) {
		if (closeLeftIndicatorAct || (isLeftIndicatorAct && !left)) {
			sendIndicator(CommandFactory.INDICATOR_LEFT, false);
		}
		if (closeRightIndicatorAct || (isRightIndicatorAct && !right)) {
			sendIndicator(CommandFactory.INDICATOR_RIGHT, false);
		}
		if (left && !isLeftIndicatorAct) {
			sendIndicator(CommandFactory.INDICATOR_LEFT, true);
		}
		if (right && !isRightIndicatorAct) {
			sendIndicator(CommandFactory.INDICATOR_RIGHT, true);
		}
		closeLeftIndicatorAct = false;
		closeRightIndicatorAct = false;
	}

	private void sendIndicator(byte side, boolean on) {
		commUsbModule.sendAndReadData(CommandFactory.build(CommandFactory.INDICATOR, side, (byte) (on ? 1 : 0)), true);
		if (side == CommandFactory.INDICATOR_LEFT) {
			isLeftIndicatorAct = on;
		} else {
			isRightIndicatorAct = on;
		}
	}

	/** Sends the left indicator's off on the link's next pass. */
	public void CloseBleLeftIndicatorAct() {
		closeLeftIndicatorAct = true;
	}

	/** Sends the right indicator's off on the link's next pass. */
	public void CloseBleRightIndicatorAct() {
		closeRightIndicatorAct = true;
	}

	public static Object getLocker() {
		return locker;
	}

	public static Object getActHornActiveLocker() {
		return actHornActiveLocker;
	}

	public static void setIsHornAct(boolean isAct) {
		isHornAct = isAct;
	}

	public static void setRoomLampCloseOK(boolean closeOK) {
		roomLampCloseOK = closeOK;
	}

	public static void setIsLeftIndicatorCloseOK(boolean closeOK) {
		isLeftIndicatorCloseOK = closeOK;
	}

	public static void setIsRightIndicatorCloseOK(boolean closeOK) {
		isRightIndicatorCloseOK = closeOK;
	}

	public static void setIsLeftIndicatorButtonOn(boolean on) {
		isLeftIndicatorButtonOn = on;
	}

	public static void setIsRightIndicatorButtonOn(boolean on) {
		isRightIndicatorButtonOn = on;
	}

	public static boolean getCanUsingIndicatorFlag() {
		return canUsingIndicatorFlag;
	}

	public static void setCanUsingIndicatorFlag(boolean canUse) {
		canUsingIndicatorFlag = canUse;
	}

	public static void setIsLeftIndicatorAct(boolean isAct) {
		isLeftIndicatorAct = isAct;
	}

	public static void setIsRightIndicatorAct(boolean isAct) {
		isRightIndicatorAct = isAct;
	}

	public static void setBtnRoomLampNullStatus(boolean isNull) {
		btnRoomLampNullStatus = isNull;
	}

	public static void setBtnRoomLampIsChecked(boolean checked) {
		btnRoomLampIsChecked = checked;
	}

	public static void setBtnLeftIndicatorIsChecked(boolean checked) {
		btnLeftIndicatorIsChecked = checked;
	}

	public static void setBtnRightIndicatorIsChecked(boolean checked) {
		btnRightIndicatorIsChecked = checked;
	}
}
