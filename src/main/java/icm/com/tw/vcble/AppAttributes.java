package icm.com.tw.vcble;

/**
 * The vehicle and the tablet that the app runs for. MainActivity sets TABLET_TYPE from the screen.
 */
public class AppAttributes {

	public enum CarType {
		PASSENGER_CAR, TRUCK
	}

	public enum TabletType {
		ASUS1280X800, ASUS1024X600
	}

	public static CarType CAR_TYPE = CarType.PASSENGER_CAR;
	public static TabletType TABLET_TYPE = TabletType.ASUS1280X800;
}
