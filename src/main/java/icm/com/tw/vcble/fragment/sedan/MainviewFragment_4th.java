/*
 * Drives the main sedan dashboard screen: it inflates one of two tablet layouts, wires the
 * indicator, lamp, horn, reset and exit controls, and repaints them from vehicle data maps.
 * onCreateView builds everything in a fixed order (layout, indicator polarity, drawables, view
 * lookup, listeners). A caller thread feeds UpdateTimerValue, which posts the repaint to the UI
 * thread and then sleeps to pace itself. Indicator blinking has two separate mechanisms: a
 * stopwatch-timed green blink driven by the data updates, and a self-reposting Handler runnable
 * that blinks red while an indicator is switched on from the app. Much of the state is shared with
 * MainActivity and MonitorStates through static setters under their lock objects.
 */
package icm.com.tw.vcble.fragment.sedan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.normelor.receive.NormeLorLib;

import icm.com.tw.communication.MonitorStates;
import icm.com.tw.util.Stopwatch;
import icm.com.tw.util.StopwatchFull;
import icm.com.tw.util.ui.GlowingText;
import icm.com.tw.vcble.AppAttributes;
import icm.com.tw.vcble.MainActivity;
import icm.com.tw.vcble.ui.sedan.MiniGaugeView_4th;
import icm.com.tw.vcble.ui.sedan.TPSGaugeView_4th;
import icm.com.tw.vccorollable.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MainviewFragment_4th extends Fragment {
	/**
	 * Used as the log tag for the blink timing messages in UpdateTimerValue.
	 */
	private final String ClassName = "VC_Corolla_BLE";
	/**
	 * Set to this fragment in onCreate and not read anywhere in this class.
	 */
	private MainviewFragment_4th instance;
	// UI components
	private Context mContext;
	private Activity mActivity;

	private TPSGaugeView_4th mTPSGaugeView;
	private MiniGaugeView_4th mMiniGaugeView;

	private Button btnPark;
	private Button btnClutch;
	private Button btnBrake;
	private Button btnExit;
	private Button btnIronBall;
	private Button btnSeatBelt;
	private Drawable drSeatOn;
	private Drawable drSeatOff;

	private ToggleButton btnRoomLamp;
	private Button btnHeadLight;
	private Button btnHAC;
	private Button btnReset;

	private Button btnNextPage;
	private TextView tvTrip;
	private TextView tvKmh;
	private TextView tvSpeed;
	private ImageView imgHornArea;

	private View view;
	private AlertDialog exitDialog = null;
	// drawable
	private Drawable drRightIndicatorOff;
	private Drawable drRightIndicatorOn;
	private Drawable drRightIndicatorGreen;
	private Drawable drRightIndicatorRed;
	private Drawable drLeftIndicatorOff;
	private Drawable drLeftIndicatorOn;
	private Drawable drLeftIndicatorGreen;
	private Drawable drLeftIndicatorRed;

	private Drawable drChargeOn;
	private Drawable drChargeOff;
	private Drawable drClutchOn;
	private Drawable drClutchOff;

	private Drawable drRoomLampOn;
	private Drawable drRoomLampOff;

	private Drawable drParkOn;
	private Drawable drParkOff;
	private Drawable drBrakeOff;
	private Drawable drBrakeOn;
	private Drawable drHightLampOn;
	private Drawable drHightLampOff;
	private Drawable drHillStartAssistControlOn;
	private Drawable drHillStartAssistControlOff;

	// toggle button
	private ToggleButton tgbtnRightIndicator;
	private ToggleButton tgbtnLeftIndicator;

	private GlowingText glowText;
	/**
	 * Glow radii handed to GlowingText in initComponent: 10 for the speed text and 5 for the trip
	 * text.
	 */
	private float startGlowRadius = 10f;
	private float startGlowRadius2 = 5f;

	/**
	 * Formats with the default locale as hours and minutes on a 24-hour clock, for example 14:05.
	 */
	private final SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");

	private final int LEFT_INDICATOR_FLASH = 2;
	private final int RIGHT_INDICATOR_FLASH = 3;

	private int previousIndicatorFlash = 0;

	private final int TRUCK_INDICATOR_ON = 1;
	private final int TRUCK_INDICATOR_OFF = 0;
	private final int SEDAN_INDICATOR_ON = 0;
	private final int SEDAN_INDICATOR_OFF = 1;
	/**
	 * Both are 0 until settingIndicatorFlagAttr runs in onCreateView, so any data update before
	 * that would treat 0 as both on and off.
	 */
	private int INDICATOR_ON;
	private int INDICATOR_OFF;
	/**
	 * Length of one blink phase, in milliseconds, shared by the data-driven green blink and the
	 * app-driven red blink.
	 */
	private final long blinkingTimeMilliSec = 333;

	private boolean LeftOn = false;
	private boolean RightOn = false;
	/**
	 * Set whenever the vehicle reports any indicator on, and used to run the all-off cleanup only
	 * once, when both sides next report off.
	 */
	private boolean IndicatorOn = false;

	/**
	 * Current phase of the green blink for each side and for the hazard blink; true means the
	 * green image is showing.
	 */
	private boolean bLeftFlashOn = false;
	private boolean bRightFlashOn = false;
	private boolean bAllFlashOn = false;
	/**
	 * Static, so these two stopwatches are shared by every instance of this fragment, unlike
	 * indicatorAllTimer.
	 */
	private static Stopwatch indicatorLeftTimer = new Stopwatch();
	private static Stopwatch indicatorRightTimer = new Stopwatch();
	private Stopwatch indicatorAllTimer = new Stopwatch();

	private NormeLorLib normeLorCam;

	public ImageView imgCamView;
	/**
	 * Only read inside initView, so it must be set before onCreateView runs for the camera view
	 * and camera client to be created.
	 */
	public boolean useCam = false;
	public boolean bCamShow = false;

	/**
	 * Speed after the correction factor; it keeps the last value when a later update lacks key 1.
	 */
	private float vssValue = 0;
	/**
	 * Last two-decimal trip string, kept between updates and cut to one decimal for display.
	 */
	private String trip = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the data side for info data as soon as the fragment exists; onHiddenChanged repeats
		// the request each time the fragment is shown again.
		instance = this;

		synchronized (MonitorStates.LOCKER) {
			MonitorStates.hasInfoDataRequest = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: initComponent sets backgrounds from drawables loaded by initDrawable, and
		// settingComponentEvent attaches listeners to views found by initComponent.
		initView(inflater, container);

		settingIndicatorFlagAttr();

		initDrawable();
		initComponent();
		settingComponentEvent();

		return view;
	}

	// Trucks and sedans report the indicator state with opposite values
	private void settingIndicatorFlagAttr() {
		// For example, a sedan reporting value 0 under key 6 means the left indicator is on, while
		// a truck reports 1 for the same state.
		if (AppAttributes.CAR_TYPE == AppAttributes.CarType.TRUCK) {
			INDICATOR_ON = TRUCK_INDICATOR_ON;
			INDICATOR_OFF = TRUCK_INDICATOR_OFF;
		} else {
			INDICATOR_ON = SEDAN_INDICATOR_ON;
			INDICATOR_OFF = SEDAN_INDICATOR_OFF;
		}
	}

	private void initView(LayoutInflater inflater, ViewGroup container) {
		mActivity = getActivity();
		mContext = getActivity();

		// These instances are replaced by the gauge views looked up from the layout in
		// initComponent.
		mTPSGaugeView = new TPSGaugeView_4th(mContext);
		mMiniGaugeView = new MiniGaugeView_4th(mContext);

		// Only the ASUS 1280x800 tablet type gets its own layout; every other tablet type uses the
		// 1024x600 layout.
		if (AppAttributes.TABLET_TYPE == AppAttributes.TabletType.ASUS1280X800) {
			view = inflater.inflate(R.layout.sedan_4th_asus_1280_800_main_fragment, container, false);
		} else {
			view = inflater.inflate(R.layout.sedan_4th_asus_1024_600_main_fragment, container, false);
		}

		// Camera setup
		if (useCam) {
			// imgCamView stays null unless useCam is true here. While it is null, normeLorShow and
			// normeLorToggle do nothing.
			imgCamView = (ImageView) view.findViewById(R.id.imgCamView);

			normeLorCam = new NormeLorLib(mActivity) {
				@Override
				public void GetJPEG(byte[] buffer) {
					// Each received JPEG frame is decoded at full size, with a sample size of 1,
					// so no downscaling.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
					// A buffer that fails to decode yields null and is dropped, leaving the
					// previous frame on screen.
					if (bm != null) {
						imgCamView.setImageBitmap(bm);
					}
				}

				@Override
				public void ReplyWifiSetPassword(boolean reply) {
				}

				@Override
				public void ReplyWifiSetChannel(boolean reply) {
				}

				@Override
				public void ReplyWifiError(int code) {
				}

				@Override
				public void ReplyWifiConnecting() {
				}
			};

			normeLorCam.SetWifiData("WiFi Parking_D6476C0FACC4", "00000");
			// Resume is called only after SetWifiData has supplied the network name and password.
			normeLorCam.Resume();
		}
	}

	// Drawable
	private void initDrawable() {
		drRightIndicatorOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_rightoff);
		drRightIndicatorOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_righton);
		drRightIndicatorGreen = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_rightongreen);
		drRightIndicatorRed = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_rightonred);
		drLeftIndicatorOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_leftoff);
		drLeftIndicatorOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_lefton);
		drLeftIndicatorGreen = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_leftongreen);
		drLeftIndicatorRed = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_leftredon);
		drParkOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_pon);
		drParkOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_poff);
		drBrakeOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_brakeoff);
		drBrakeOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_brakeon);

		drSeatOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_seatbeltoff);
		drSeatOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_seatbelton);

		drHightLampOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_highbeam_off);
		drHightLampOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_highbeam_on);

		drRoomLampOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_roomlamp_on);
		drRoomLampOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_roomlamp_off);

		drHillStartAssistControlOff = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_hac_off);
		drHillStartAssistControlOn = ContextCompat.getDrawable(mContext, R.drawable.sedan_4th_hac_on);

		// Both charge states load the same resource, so key 15 switches imgHornArea between two
		// drawables of one image.
		drChargeOn = ContextCompat.getDrawable(mContext, R.drawable.empty);
		drChargeOff = ContextCompat.getDrawable(mContext, R.drawable.empty);

		drClutchOn = ContextCompat.getDrawable(mContext, R.drawable.clutchon);
		drClutchOff = ContextCompat.getDrawable(mContext, R.drawable.clutchoff);

	}

	// UI components
	private void initComponent() {
		// Lookups run only when a layout was inflated; the code after this block dereferences
		// several of these views without a null check.
		if (view != null) {

			// Both gauge views come from the inflated layout, so UpdateTimerValue draws on the
			// on-screen views rather than the ones built in initView.
			mTPSGaugeView = (TPSGaugeView_4th) view.findViewById(R.id.gauge_view);
			mMiniGaugeView = (MiniGaugeView_4th) view.findViewById(R.id.minigauge_view);

			tvTrip = (TextView) view.findViewById(R.id.tvTrip);
			tvTrip.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/hemi.otf"));
			tvKmh = (TextView) view.findViewById(R.id.tvKmh);
			tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
			tvSpeed.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fonts/hemi.otf"));
			tgbtnLeftIndicator = (ToggleButton) view.findViewById(R.id.tgbtnLeftIndicator);
			// The tag records who drives the indicator: OFF at start, ON after an app click, USER
			// once the vehicle reports the indicator itself. Only the value ON makes
			// UpdateTimerValue stop an app-driven blink.
			tgbtnLeftIndicator.setTag("OFF");
			tgbtnLeftIndicator.setTextOff("");
			tgbtnLeftIndicator.setTextOn("");
			tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
			btnBrake = (Button) view.findViewById(R.id.btnBrake);
			btnPark = (Button) view.findViewById(R.id.btnPark);
			btnNextPage = (Button) view.findViewById(R.id.btnNextPage);
			btnReset = (Button) view.findViewById(R.id.btnReset);

			btnHAC = (Button) view.findViewById(R.id.btnHac);
			btnClutch = (Button) view.findViewById(R.id.btnClutch);
			imgHornArea = (ImageView) view.findViewById(R.id.imgHornArea);

			tgbtnRightIndicator = (ToggleButton) view.findViewById(R.id.tgbtnRightIndicator);
			tgbtnRightIndicator.setTag("OFF");
			tgbtnRightIndicator.setTextOff("");
			tgbtnRightIndicator.setTextOn("");
			tgbtnRightIndicator.setBackground(drRightIndicatorOff);
			btnHeadLight = (Button) view.findViewById(R.id.btnHeadLight);

			btnRoomLamp = (ToggleButton) view.findViewById(R.id.tgbtnRoomLamp);
			btnExit = (Button) view.findViewById(R.id.btnExit);
			btnSeatBelt = (Button) view.findViewById(R.id.btnSeatBelt);

		}

		// The HAC and seat belt buttons are null-checked because a layout may not contain them.
		if (btnHAC != null) {
			btnHAC.setBackground(drHillStartAssistControlOff);

		}

		// Trucks cannot switch indicators from the app; they are enabled again only for passenger
		// cars, in UpdateTimerValue once both sides report off.
		if (AppAttributes.CAR_TYPE == AppAttributes.CarType.TRUCK) {
			tgbtnLeftIndicator.setEnabled(false);
			tgbtnRightIndicator.setEnabled(false);
			Log.d("BLEWrapper_DEBUG", "tgbtnLeftIndicator.setEnabled(false)  - 292");
		}

		// Brake, park and seat belt are status lamps only: they are disabled so taps do nothing,
		// and their backgrounds come from the data updates.
		btnBrake.setBackground(drBrakeOff);
		btnBrake.setEnabled(false);
		btnPark.setEnabled(false);
		if (btnSeatBelt != null) btnSeatBelt.setEnabled(false);

		// A GlowingText is built for each of the speed, trip and km/h text views, each in white
		// with its own radius; the field keeps only the last one.
		glowText = new GlowingText(mActivity, mContext, tvSpeed, startGlowRadius, Color.WHITE);

		glowText = new GlowingText(mActivity, mContext, tvTrip, startGlowRadius2, Color.WHITE);

		glowText = new GlowingText(mActivity, mContext, tvKmh, 5.f, Color.WHITE);

		// The dialog is built once and reused; OK finishes the activity and Cancel only dismisses
		// the dialog.
		exitDialog = new AlertDialog.Builder(mActivity).setMessage("Exit the app?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();

	}

	private void settingComponentEvent() {
		// Switches MainActivity to its menu fragment instead of starting a new activity.
		btnNextPage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().switchFragment(MainActivity.menuFragment, "menuFragment");
			}

		});

		imgHornArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The horn flag is set under the same lock that UpdateTimerValue takes while it
				// stops app-driven blinks.
				synchronized (MainActivity.getActHornActiveLocker()) {
					MainActivity.setIsHornAct(true);
					Toast.makeText(mContext, "Horn is clicked", Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (btnRoomLamp != null) {
			btnRoomLamp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap only clears MainActivity's room-lamp close flag; the checked state
					// itself reaches MainActivity at the end of each UpdateTimerValue pass.
					MainActivity.setRoomLampCloseOK(false);
				}
			});

			btnRoomLamp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@SuppressLint("NewApi")
				@TargetApi(16)
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Reads the button rather than the isChecked argument; both agree, because the
					// listener runs after the state has changed.
					if (btnRoomLamp.isChecked()) {
						btnRoomLamp.setBackground(drRoomLampOn);

					} else {
						btnRoomLamp.setBackground(drRoomLampOff);
					}
				}
			});
		}

		tgbtnRightIndicator.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@TargetApi(16)
			@Override
			public void onClick(View v) {
				// Toggles the app-driven red blink: a first tap stops any left blink and starts
				// the right one, and a second tap stops it. The runnable repaints the background
				// on its next pass, overriding the backgrounds set below.
				runActRightIndicatorFlash();
				// Set to ON on every tap, including a tap that stops the blink, and reset only by
				// the vehicle-data path to USER.
				tgbtnRightIndicator.setTag("ON");
				Log.d("VC_BLE", tgbtnLeftIndicator.getTag().toString());
				// If the left side was last driven from the app, its close flag is also cleared,
				// because starting this side stops the left blink.
				if (tgbtnLeftIndicator.getTag().toString().equals("ON")) {
					MainActivity.setIsLeftIndicatorCloseOK(false);
				}
				MainActivity.setIsRightIndicatorCloseOK(false);

				MainActivity.setIsRightIndicatorButtonOn(true);
				// When MainActivity reports indicators as not usable, the toggle still flips but
				// no background is set here.
				if (MainActivity.getCanUsingIndicatorFlag()) {
					if (tgbtnRightIndicator.isChecked()) {
						tgbtnRightIndicator.setBackground(drRightIndicatorRed);
						// A ToggleButton flips its checked state before onClick runs, so a checked
						// right side here unchecks the left, whose own listener then shows its off
						// image.
						tgbtnLeftIndicator.setChecked(!tgbtnRightIndicator.isChecked());
					} else {
						tgbtnRightIndicator.setBackground(drRightIndicatorOff);
					}
				}
			}
		});

		tgbtnRightIndicator.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@SuppressLint("NewApi")
			@TargetApi(16)

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the two sides exclusive even when the state changes from code rather than
				// from a tap.
				if (tgbtnRightIndicator.isChecked()) {
					tgbtnRightIndicator.setBackground(drRightIndicatorRed);
					tgbtnLeftIndicator.setChecked(false);
				} else {
					tgbtnRightIndicator.setBackground(drRightIndicatorOff);
				}
			}
		});

		tgbtnLeftIndicator.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@TargetApi(16)
			@Override
			public void onClick(View v) {
				// Mirrors the right indicator's click handling: toggle the red blink, mark the tag
				// ON, clear the close flags, then pick a background if indicators are usable.
				runActLeftIndicatorFlash();

				tgbtnLeftIndicator.setTag("ON");
				Log.d("VC_BLE", tgbtnRightIndicator.getTag().toString());

				if (tgbtnRightIndicator.getTag().toString().equals("ON")) {
					MainActivity.setIsRightIndicatorCloseOK(false);
				}
				MainActivity.setIsLeftIndicatorCloseOK(false);
				MainActivity.setIsLeftIndicatorButtonOn(true);
				if (MainActivity.getCanUsingIndicatorFlag()) {
					if (tgbtnLeftIndicator.isChecked()) {
						tgbtnLeftIndicator.setBackground(drLeftIndicatorRed);
						tgbtnRightIndicator.setChecked(!tgbtnLeftIndicator.isChecked());
					} else {
						tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
					}
				}
			}
		});

		tgbtnLeftIndicator.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@SuppressLint("NewApi")
			@TargetApi(16)
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (tgbtnLeftIndicator.isChecked()) {
					tgbtnLeftIndicator.setBackground(drLeftIndicatorRed);
					// Unchecking the right side fires its listener, which only changes the right
					// side's background, so the two listeners do not loop.
					tgbtnRightIndicator.setChecked(false);

				} else {
					tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
				}
			}
		});

		if (btnExit != null) {
			btnExit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The check keeps repeated taps from reopening a dialog that is already
					// showing.
					if (!exitDialog.isShowing())
						exitDialog.show();
				}
			});
		}

		if (btnReset != null) {
			btnReset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only raises the erase request flag; whatever polls MonitorStates acts on it.
					MonitorStates.hasEraseMemoryRequest = true;
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(16)
	public void UpdateTimerValue(final HashMap<Integer, Integer> vdiDatas, final HashMap<Integer, Float> infoDatas) {
		if (!MainActivity.isAppPause) {
			MainActivity.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reads and writes of the maps happen when the runnable runs on the UI thread,
					// not when this method is called.
					synchronized (MainActivity.getLocker()) {

						// Any value above 0 under key 8 shows the camera view and hides the reset
						// button; 0 hides the camera view again. Both have no effect while
						// imgCamView is null.
						if (vdiDatas.containsKey(8)) {
							if (vdiDatas.get(8) > 0) {
								if (!bCamShow) normeLorShow(true);
							} else {
								if (bCamShow) normeLorShow(false);
							}
						}

						if (vdiDatas.containsKey(1)) {
							// Correct the reported vehicle speed
							vssValue = vdiDatas.get(1);
							// Raw speeds up to 30 are scaled by 1.1, higher ones by 1.05: 20 shows
							// 22, 30 shows 33, and 40 shows 42, rounded to a whole number by %.0f.
							if (vssValue <= 30) {
								vssValue = vssValue * 1.1f;
							} else {
								vssValue *= 1.05f;
							}
							tvSpeed.setText(String.format("%.0f", vssValue));
							// At a corrected speed of 3 or more, key 14 is forced to 0, so the HAC
							// step further down shows it off. For example, raw 3 gives 3.3 and
							// forces it, while raw 2 gives 2.2 and leaves key 14 unchanged.
							if (vssValue >= 3) {
								vdiDatas.put(14, 0);
								if (btnHAC.getBackground().equals(drHillStartAssistControlOn)) {

									btnHAC.setBackground(drHillStartAssistControlOff);
								}
							}
						} else {
							tvSpeed.setText("0");
						}

						if (vdiDatas.containsKey(2)) {
							// A missing key drops the gauge to 0, whereas missing lamp keys below
							// leave their last background in place.
							mTPSGaugeView.setTargetValue(vdiDatas.get(2));
						} else {
							mTPSGaugeView.setTargetValue(0);
						}

						// Charge Message
						if (vdiDatas.containsKey(15)) {
							// Key 15 is the charge message; any positive value counts as on.
							if (vdiDatas.get(15) > 0) {
								imgHornArea.setBackground(drChargeOn);
							} else {
								imgHornArea.setBackground(drChargeOff);
							}
						}

						if (vdiDatas.containsKey(3)) {

							// Positive values count as on for park and clutch, while for brake any
							// value other than 0 counts as on, negatives included.
							if (vdiDatas.get(3) > 0) {
								btnPark.setBackground(drParkOn);
							} else {
								btnPark.setBackground(drParkOff);
							}
						}

						if (vdiDatas.containsKey(4)) {

							if (vdiDatas.get(4) == 0) {
								btnBrake.setBackground(drBrakeOff);

							} else {
								btnBrake.setBackground(drBrakeOn);

							}

						}

						if (vdiDatas.containsKey(5)) {
							if (vdiDatas.get(5) > 0) {
								btnClutch.setBackground(drClutchOn);
							} else {
								btnClutch.setBackground(drClutchOff);
							}
						}

						// Hazard lights: treat both indicators as on
						if (vdiDatas.containsKey(13)) {
							// Overwrites keys 6 and 7 in the caller's map, so the checks below see
							// both sides on regardless of what was reported.
							if (vdiDatas.get(13) > 0) {
								vdiDatas.put(6, INDICATOR_ON);
								vdiDatas.put(7, INDICATOR_ON);
							}
						}

						// Set only when the hazard branch has already run this pass, so the
						// single-side and both-on checks below are skipped.
						boolean bEmergencyIndicator = false;

						if (vdiDatas.containsKey(6) && vdiDatas.containsKey(7)) {
							// Hazard active: app-driven blinks are stopped and MainActivity told
							// to close them, both toggles are unchecked, disabled and tagged USER,
							// and MainActivity is told indicators cannot be used.
							if (vdiDatas.containsKey(13) && vdiDatas.get(13) == 1) {
								synchronized (MainActivity.getActHornActiveLocker()) {
									if (tgbtnRightIndicator.getTag().toString().equals("ON")) {

										stopActRightIndicatorFlash();
										MainActivity.getInstance().CloseBleRightIndicatorAct();
									}
									if (tgbtnLeftIndicator.getTag().toString().equals("ON")) {
										stopActLeftIndicatorFlash();
										MainActivity.getInstance().CloseBleLeftIndicatorAct();
									}
									// IndicatorOn stays true until both sides report off, which
									// triggers the cleanup step further down.
									IndicatorOn = true;
									MainActivity.setCanUsingIndicatorFlag(false);
									tgbtnLeftIndicator.setChecked(false);
									tgbtnRightIndicator.setChecked(false);
									tgbtnLeftIndicator.setEnabled(false);
									tgbtnRightIndicator.setEnabled(false);
									tgbtnLeftIndicator.setTag("USER");
									tgbtnRightIndicator.setTag("USER");
									bEmergencyIndicator = true;
									Log.d("BLEWrapper_DEBUG", "tgbtnLeftIndicator.setEnabled(false)  - 645");

								}
							}

							// Reached without a hazard flag of 1. For example, key 13 equal to 2
							// still forces both sides on above, and the next check then rewrites
							// key 13 to 1.
							if (bEmergencyIndicator == false) {
								if (vdiDatas.get(6) == INDICATOR_ON && vdiDatas.get(7) == INDICATOR_ON) {
									// Both sides on without a hazard flag is promoted to a hazard,
									// so the synchronized green blink below handles it.
									vdiDatas.put(13, 1);

									IndicatorOn = true;
									MainActivity.setCanUsingIndicatorFlag(false);
									tgbtnLeftIndicator.setEnabled(false);
									tgbtnRightIndicator.setEnabled(false);
									Log.d("BLEWrapper_DEBUG", "tgbtnLeftIndicator.setEnabled(false)  - 658");
								} // end of if (vdiDatas.get(6) == INDICATOR_ON &&
									// vdiDatas.get(7) == INDICATOR_ON)
								else if (vdiDatas.get(6) == INDICATOR_ON || vdiDatas.get(7) == INDICATOR_ON) {
									// Exactly one side on: the vehicle has taken over, so any app
									// blink is stopped, both toggles are tagged USER, unchecked
									// and disabled, and an existing key 13 is forced to 0 so the
									// per-side blink runs.
									synchronized (MainActivity.getActHornActiveLocker()) {
										if (tgbtnRightIndicator.getTag().toString().equals("ON")) {
											stopActRightIndicatorFlash();

											MainActivity.getInstance().CloseBleRightIndicatorAct();
										}
										if (tgbtnLeftIndicator.getTag().toString().equals("ON")) {

											stopActLeftIndicatorFlash();
											MainActivity.getInstance().CloseBleLeftIndicatorAct();
										}
										MainActivity.setIsLeftIndicatorAct(false);
										MainActivity.setIsRightIndicatorAct(false);
										tgbtnLeftIndicator.setTag("USER");
										tgbtnRightIndicator.setTag("USER");

										tgbtnLeftIndicator.setChecked(false);
										tgbtnRightIndicator.setChecked(false);
										tgbtnLeftIndicator.setEnabled(false);
										tgbtnRightIndicator.setEnabled(false);
										Log.d("BLEWrapper_DEBUG", "tgbtnLeftIndicator.setEnabled(false)  - 682");
									}

									MainActivity.setCanUsingIndicatorFlag(false);
									IndicatorOn = true;
									// Only an existing key is rewritten; a missing key 13 already
									// selects the per-side blink.
									if (vdiDatas.containsKey(13)) vdiDatas.put(13, 0);
								}
							} // end of if (bEmergencyIndicator == false) {
						} // end of if (vdiDatas.containsKey(6) &&
							// vdiDatas.containsKey(7))

						if (vdiDatas.containsKey(13) && vdiDatas.get(13) == 1) {
							// The per-side timers and phases are cleared so a later single-side
							// blink starts fresh with green.
							indicatorLeftTimer.reset();
							indicatorRightTimer.reset();
							bLeftFlashOn = false;
							bRightFlashOn = false;

							// A zero reading marks the start of a hazard blink: both sides begin
							// in the green phase.
							if (indicatorAllTimer.getElapsedTime().getElapsedRealtimeMillis() == 0) {
								bAllFlashOn = true;

								tgbtnLeftIndicator.setBackground(drLeftIndicatorGreen);
								tgbtnRightIndicator.setBackground(drRightIndicatorGreen);
							}

							long blinkingTime = indicatorAllTimer.getElapsedTime().getElapsedRealtimeMillis();
							// Once more than 333 ms have passed, the phase flips and the timer
							// restarts; the new phase is drawn on the next pass, so each phase
							// spans several 100 ms updates.
							if (blinkingTime > blinkingTimeMilliSec) {
								Log.d(ClassName, "All blinkingTime = " + blinkingTime);
								bAllFlashOn = !bAllFlashOn;
								indicatorAllTimer.reset();
							} else if (bAllFlashOn) {
								tgbtnLeftIndicator.setBackground(drLeftIndicatorGreen);
								tgbtnRightIndicator.setBackground(drRightIndicatorGreen);
							} else {
								tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
								tgbtnRightIndicator.setBackground(drRightIndicatorOff);
							}

						} else {
							// Resetting the hazard timer here means the next hazard starts again
							// from its zero reading and its green phase.
							indicatorAllTimer.reset();

							if (vdiDatas.containsKey(6)) {

								if (vdiDatas.get(6) == INDICATOR_ON) {

									// Same phase logic as the hazard blink, but per side, on the
									// static left and right stopwatches.
									if (indicatorLeftTimer.getElapsedTime().getElapsedRealtimeMillis() == 0) {
										bLeftFlashOn = true;
										indicatorLeftTimer.reset();
										tgbtnLeftIndicator.setBackground(drLeftIndicatorGreen);
									}

									long blinkingTime = indicatorLeftTimer.getElapsedTime()
											.getElapsedRealtimeMillis();
									if (blinkingTime > blinkingTimeMilliSec) {
										Log.d(ClassName, "Left blinkingTime = " + blinkingTime);
										bLeftFlashOn = !bLeftFlashOn;
										indicatorLeftTimer.reset();
									} else if (bLeftFlashOn) {
										tgbtnLeftIndicator.setBackground(drLeftIndicatorGreen);

									} else {
										tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
									}

								} else {

									// When this side reports off, its image is cleared only if
									// some blink phase was on. For example, left off while the
									// right blinks green clears the left image and its flag.
									if (bLeftFlashOn || bRightFlashOn) {
										bLeftFlashOn = false;
										tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
									}
								}
							}

							if (vdiDatas.containsKey(7)) {
								if (vdiDatas.get(7) == INDICATOR_ON) {
									// Same scheme for the right side; the zero-reading start does
									// not reset the right stopwatch here.
									if (indicatorRightTimer.getElapsedTime().getElapsedRealtimeMillis() == 0) {
										bRightFlashOn = true;
										tgbtnRightIndicator.setBackground(drRightIndicatorGreen);
									}

									long blinkingTime = indicatorRightTimer.getElapsedTime()
											.getElapsedRealtimeMillis();
									if (blinkingTime > blinkingTimeMilliSec) {
										Log.d(ClassName, "Right blinkingTime = " + blinkingTime);
										bRightFlashOn = !bRightFlashOn;
										indicatorRightTimer.reset();
									} else if (bRightFlashOn) {
										tgbtnRightIndicator.setBackground(drRightIndicatorGreen);

									} else {
										tgbtnRightIndicator.setBackground(drRightIndicatorOff);
									}

								} else {
									if (bLeftFlashOn || bRightFlashOn) {
										bRightFlashOn = false;
										tgbtnRightIndicator.setBackground(drRightIndicatorOff);

									}

								}
							}

						}

						// Runs once per on-to-off change: both images go off, toggles are
						// re-enabled only for passenger cars, and all blink phases are cleared.
						if (vdiDatas.containsKey(6) && vdiDatas.containsKey(7)) {
							if (vdiDatas.get(6) == INDICATOR_OFF && vdiDatas.get(7) == INDICATOR_OFF) {
								if (IndicatorOn) {
									tgbtnRightIndicator.setBackground(drRightIndicatorOff);
									tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);

									if (AppAttributes.CAR_TYPE == AppAttributes.CarType.PASSENGER_CAR) {
										tgbtnLeftIndicator.setEnabled(true);
										tgbtnRightIndicator.setEnabled(true);
									} else {
										tgbtnLeftIndicator.setEnabled(false);
										tgbtnRightIndicator.setEnabled(false);
										Log.d("BLEWrapper_DEBUG", "tgbtnLeftIndicator.setEnabled(false)  - 818");
									}

									IndicatorOn = false;
									bLeftFlashOn = false;
									bRightFlashOn = false;
								}
							}
						}

						if (vdiDatas.containsKey(9)) {
							if (btnSeatBelt != null) {
								// Seat belt: 0 shows off and any other value shows on. The null
								// check allows layouts without this button.
								if (vdiDatas.get(9) == 0) {
									btnSeatBelt.setBackground(drSeatOff);
								} else {
									btnSeatBelt.setBackground(drSeatOn);
								}
							}
						}
						if (btnHAC != null) {
							if (vdiDatas.containsKey(14)) {
								// Reads key 14 after the speed step may have set it to 0, so
								// moving at a corrected speed of 3 or more always shows HAC off.
								if (vdiDatas.get(14) > 0) {
									btnHAC.setBackground(drHillStartAssistControlOn);
								} else {
									btnHAC.setBackground(drHillStartAssistControlOff);
								}
							}
						}

						if (btnHeadLight != null) {
							if (vdiDatas.containsKey(12)) {
								if (vdiDatas.get(12) == 0) {
									btnHeadLight.setBackground(drHightLampOff);

								} else {
									btnHeadLight.setBackground(drHightLampOn);

								}
							}
						}

						// A null infoDatas leaves the trip text as it was, while a map without key
						// 3900 shows 0.0.
						if (infoDatas != null) {
							if (infoDatas.containsKey(3900)) {
								// Rounds to two decimals in US format, then cuts to one: 12.345
								// becomes 12.35 and shows 12.3, and 12.999 becomes 13.00 and shows
								// 13.0.
								trip = String.format(Locale.US, "%.02f", infoDatas.get(3900));
								tvTrip.setText(trip.substring(0, trip.indexOf(".") + 2));
							} else {
								tvTrip.setText("0.0");
							}
						}

						// Publishes the room lamp state to MainActivity on every pass, including
						// whether the layout has the button at all.
						if (btnRoomLamp == null) {
							MainActivity.setBtnRoomLampNullStatus(true);
						} else {
							MainActivity.setBtnRoomLampNullStatus(false);
							MainActivity.setBtnRoomLampIsChecked(btnRoomLamp.isChecked());
						}

						// The toggles' checked states are pushed to MainActivity at the end of
						// each pass, after any unchecking done above.
						MainActivity.setBtnLeftIndicatorIsChecked(tgbtnLeftIndicator.isChecked());
						MainActivity.setBtnRightIndicatorIsChecked(tgbtnRightIndicator.isChecked());
					}
				}
			});
			// Blocks the caller's thread, not the UI thread; this is what spaces the posted
			// repaints about 100 ms apart.
			try {
				Thread.sleep(100);
			}

			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Runs even while paused, so a paused caller still yields for 1 ms per call.
		try {
			Thread.sleep(1);
		}

		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String getCurrentTime() {
		// Formats the current time with sdfDate, for example 09:30.
		return sdfDate.format(new Date());
	}

	public ToggleButton getLeftIndicatorButton() {
		return tgbtnLeftIndicator;
	}

	public ToggleButton getRightIndicatorButton() {
		return tgbtnRightIndicator;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each time the fragment is shown again, info data is requested once more, as in onCreate.
		if (!hidden) {

			synchronized (MonitorStates.LOCKER) {
				MonitorStates.hasInfoDataRequest = true;
			}
		} else {

			synchronized (MonitorStates.LOCKER) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// Ends an app-driven blink, whose runnable would otherwise keep posting itself.
		indicatorActHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Built with no arguments, so it posts to the looper of the thread that constructs the
	 * fragment. Both blink runnables and onDestroy use it.
	 */
	private Handler indicatorActHandler = new Handler();
	/**
	 * A delay of 0 makes each blink runnable repost itself at once, so it runs on every turn of
	 * the looper until removed.
	 */
	private final int timeConstSmall = 0;

	/**
	 * Shared by the left and right red blinks; runAct*Flash always stops the other side before
	 * starting one, so only one runnable uses it at a time.
	 */
	private StopwatchFull actIndicatorFlashTimer = new StopwatchFull();

	private boolean isActLeftIndicatorPressed = false;
	/**
	 * Phase of the red blink; true shows the red image. Each start sets it back to true.
	 */
	private boolean isActLeftIndicatorFlash = true;
	private boolean isActRightIndicatorPressed = false;
	private boolean isActRightIndicatorFlash = true;

	private void startActLeftIndicatorFlash() {
		isActLeftIndicatorPressed = true;
		isActLeftIndicatorFlash = true;
		// The timer is reset before the first post so the new blink begins with a full red phase.
		actIndicatorFlashTimer.reset();

		indicatorActHandler.postDelayed(runActLeftIndicatorFlashThread, 0);
	}

	public void stopActLeftIndicatorFlash() {
		isActLeftIndicatorPressed = false;
		// Removing the callback ends the repost loop; the background is then reset to off on the
		// UI thread.
		indicatorActHandler.removeCallbacks(runActLeftIndicatorFlashThread);
		MainActivity.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);

			}
		});

		actIndicatorFlashTimer.reset();

		// Stopping after the reset leaves the shared timer idle until the next start.
		actIndicatorFlashTimer.stop();
	}

	private void runActLeftIndicatorFlash() {
		// The pressed flag decides between start and stop, so the same tap alternates the blink on
		// and off.
		if (!isActLeftIndicatorPressed) {
			stopActRightIndicatorFlash();
			startActLeftIndicatorFlash();
		} else {
			stopActLeftIndicatorFlash();
		}
	}

	// Blinks the left indicator red while it is activated from the app
	private Runnable runActLeftIndicatorFlashThread = new Runnable() {
		@Override
		public void run() {
			// start is called on every pass; the phase flips once the timer reads more than 333
			// ms, and the reset begins the next phase.
			actIndicatorFlashTimer.start();
			if (actIndicatorFlashTimer.getTimeMillisecs() > blinkingTimeMilliSec) {
				isActLeftIndicatorFlash = !isActLeftIndicatorFlash;
				actIndicatorFlashTimer.reset();
			}

			if (isActLeftIndicatorFlash) {
				tgbtnLeftIndicator.setBackground(drLeftIndicatorRed);
			} else {
				tgbtnLeftIndicator.setBackground(drLeftIndicatorOff);
			}

			// Reposts itself, so the blink runs until stopActLeftIndicatorFlash removes it or
			// onDestroy clears the handler.
			indicatorActHandler.postDelayed(this, timeConstSmall);
		}
	};

	private void startActRightIndicatorFlash() {
		isActRightIndicatorPressed = true;
		isActRightIndicatorFlash = true;
		actIndicatorFlashTimer.reset();
		indicatorActHandler.postDelayed(runActRightIndicatorFlashThread, 0);
	}

	public void stopActRightIndicatorFlash() {

		isActRightIndicatorPressed = false;
		indicatorActHandler.removeCallbacks(runActRightIndicatorFlashThread);
		MainActivity.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				tgbtnRightIndicator.setBackground(drRightIndicatorOff);
			}
		});
		actIndicatorFlashTimer.reset();
		actIndicatorFlashTimer.stop();

	}

	private void runActRightIndicatorFlash() {
		if (!isActRightIndicatorPressed) {
			stopActLeftIndicatorFlash();
			startActRightIndicatorFlash();
		} else {
			stopActRightIndicatorFlash();
		}
	}

	// Blinks the right indicator red while it is activated from the app
	private Runnable runActRightIndicatorFlashThread = new Runnable() {
		@Override
		public void run() {
			actIndicatorFlashTimer.start();
			if (actIndicatorFlashTimer.getTimeMillisecs() > blinkingTimeMilliSec) {
				isActRightIndicatorFlash = !isActRightIndicatorFlash;
				actIndicatorFlashTimer.reset();
			}

			if (isActRightIndicatorFlash) {

					tgbtnRightIndicator.setBackground(drRightIndicatorRed);

			} else {

					tgbtnRightIndicator.setBackground(drRightIndicatorOff);
			}

			indicatorActHandler.postDelayed(this, timeConstSmall);
		}
	};

	/**
	 * Swaps the camera image with the reset button, which share the screen, and records the state
	 * in bCamShow for the key 8 checks in UpdateTimerValue.
	 */
	public void normeLorShow(boolean bShow) {

		if (imgCamView != null) {
			if (bShow) {
				imgCamView.setVisibility(View.VISIBLE);
				btnReset.setVisibility(View.INVISIBLE);
			} else {
				imgCamView.setVisibility(View.INVISIBLE);
				btnReset.setVisibility(View.VISIBLE);
			}
			bCamShow = bShow;
		}

	}

	public void normeLorToggle() {

		// Shows or hides the camera view from bCamShow's value before it is flipped, and leaves
		// the reset button unchanged.
		if (imgCamView != null) {
			if (bCamShow) {
				imgCamView.setVisibility(View.VISIBLE);
			} else {
				imgCamView.setVisibility(View.INVISIBLE);
			}

			bCamShow = !bCamShow;
		}

	}

	/**
	 * bCamShow changes only in normeLorShow and normeLorToggle, and only while imgCamView is set.
	 */
	public boolean normeLorState() {
		return bCamShow;
	}

}
