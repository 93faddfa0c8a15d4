package icm.com.tw.vcble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;

/**
 * STAND-IN, not the real driver: FTDI's FT311D USB accessory driver with the vehicle behind it is
 * a device, so this is an in-memory link with just the members that CommUsbModule calls. The
 * accessory is open from ResumeAccessory to DestroyAccessory; a write while it is closed fails
 * and counts as a pipe error. The device side reads what SendData wrote from {@link #sent}, and
 * what it queues with {@link #reply} is what ReadData returns. When {@link #vehicle} is set, it
 * answers each frame as it is written.
 */
public class FT311UARTInterface {

	/** Device side: the frames that the app wrote, oldest first. */
	public static final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	/** Device side: answers a written frame, or gives null to answer nothing. */
	public static volatile Function<byte[], byte[]> vehicle;

	private static final ArrayDeque<Byte> toApp = new ArrayDeque<Byte>();

	private boolean accessoryOpen = false;
	private int pipeErrorCount = 0;

	public FT311UARTInterface(Context context, SharedPreferences sharedPreferences, AlertDialog pipeEventAlertDialog) {
	}

	/** Device side: queues bytes for ReadData. */
	public static void reply(byte[] bytes) {
		synchronized (toApp) {
			for (byte b : bytes) {
				toApp.add(b);
			}
		}
	}

	public boolean hasUsbPermission() {
		return accessoryOpen;
	}

	public void ResumeAccessory() {
		accessoryOpen = true;
	}

	public void DestroyAccessory(boolean bConfiged) {
		accessoryOpen = false;
		// The pipe closes, and what the device had queued for the app goes with it.
		synchronized (toApp) {
			toApp.clear();
		}
	}

	public int getPipeErrorCount() {
		return pipeErrorCount;
	}

	/** Writes the first numBytes of buffer; 0 on success. */
	public int SendData(int numBytes, byte[] buffer) {
		if (!accessoryOpen) {
			pipeErrorCount++;
			return 1;
		}
		byte[] frame = Arrays.copyOf(buffer, numBytes);
		sent.add(frame);
		Function<byte[], byte[]> answer = vehicle;
		if (answer != null) {
			byte[] reply = answer.apply(frame);
			if (reply != null) {
				reply(reply);
			}
		}
		return 0;
	}

	/** Moves up to numBytes of the queued bytes into buffer and their count into actualNumBytes[0]. */
	public int ReadData(int numBytes, byte[] buffer, int[] actualNumBytes) {
		synchronized (toApp) {
			int n = 0;
			while (n < numBytes && !toApp.isEmpty()) {
				buffer[n++] = toApp.poll();
			}
			actualNumBytes[0] = n;
		}
		return 0;
	}
}
