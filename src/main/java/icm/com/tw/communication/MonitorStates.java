package icm.com.tw.communication;

/**
 * Requests and states shared between the dashboard and the vehicle link. The link thread reads
 * the requests on every pass and clears them once sent.
 */
public class MonitorStates {

	public static final Object LOCKER = new Object();

	public static volatile boolean isIgOff = false;
	public static volatile boolean hasInfoDataRequest = false;
	public static volatile boolean hasEraseMemoryRequest = false;
}
