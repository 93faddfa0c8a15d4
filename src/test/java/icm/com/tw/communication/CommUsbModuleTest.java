/*
 * Tests CommUsbModule's send-and-read path over the in-memory FT311UARTInterface link, where the
 * static FT311UARTInterface.vehicle function answers each written frame. Every test starts from a
 * new module with the accessory resumed and the pause flag cleared, installs a reply function (or
 * none, for silence), and checks the byte count or boolean result, the buffer, the timing and the
 * pipe-error count. The reply function is static, so close resets it after each test.
 */
package icm.com.tw.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import icm.com.tw.vcble.CommandFactory;
import icm.com.tw.vcble.FT311UARTInterface;
import icm.com.tw.vcble.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommUsbModuleTest {

	/**
	 * The one request frame every send uses: the LIVE_VALUES flag with no payload.
	 */
	private final byte[] request = CommandFactory.build(CommandFactory.LIVE_VALUES);
	private CommUsbModule comm;

	@Before
	public void open() {
		Context context = RuntimeEnvironment.getApplication();
		comm = new CommUsbModule(context, context.getSharedPreferences("UsbAccessory", Context.MODE_PRIVATE),
				new AlertDialog.Builder(context).create());
		// Opens the accessory, so SendData succeeds; the permission test expects hasPermission to
		// be true from here.
		comm.ResumeAccessory();
		// as MainActivity.onResume leaves it
		MainActivity.isAppPause = false;
	}

	@After
	public void close() {
		// The reply function is static; clearing it keeps one test's replies out of the next and
		// leaves the link silent by default.
		FT311UARTInterface.vehicle = null;
	}

	@Test
	public void aReplyIsReadWholeAndKeptInTheBuffer() {
		byte[] reply = CommandFactory.build(CommandFactory.LIVE_VALUES, (byte) 1, (byte) 2, (byte) 3);
		// The same reply is returned for any frame; SendData queues it for ReadData.
		FT311UARTInterface.vehicle = frame -> reply;
		assertEquals(reply.length, comm.sendAndReadData(request, true));
		assertArrayEquals(reply, Arrays.copyOf(comm.getBuffer(), reply.length));
		// frame[2] is where frames carry their flag, so the flag read from this reply is
		// LIVE_VALUES.
		assertEquals(CommandFactory.LIVE_VALUES, comm.getResponseFlag());
	}

	@Test
	public void silenceEndsTheReadAfterAbout100ms() throws InterruptedException {
		// No reply function is set, so nothing ever arrives and only the silence timeout can end
		// the read.
		long start = System.nanoTime();
		comm.sendAndReadData(request, true);
		long millis = (System.nanoTime() - start) / 1000000L;
		assertTrue(millis >= 100 && millis < 1000);

		// Replies cut short of the length that they announce: each of the two sends waits 100 ms
		FT311UARTInterface.vehicle = frame -> Arrays.copyOf(CommandFactory.build(frame[2], new byte[10]), 5);
		// On its own thread, so a read that never ends cannot hang the test; join caps the wait at
		// 1 s.
		Thread read = new Thread(() -> comm.sendAndReadData(request, 2));
		read.start();
		read.join(1000);
		// Taken before the pause flag is set, so the assertion rests on the read ending by itself.
		boolean ended = !read.isAlive();
		// ends a read that would wait on, as a pause does
		MainActivity.isAppPause = true;
		assertTrue(ended);
	}

	@Test
	public void aReplyLongerThanTheBufferIsRefused() {
		// The reply echoes the request's flag from frame[2] but carries a 120-byte payload; the
		// module then reads 0 bytes and returns false.
		FT311UARTInterface.vehicle = frame -> CommandFactory.build(frame[2], new byte[120]);
		assertEquals(0, comm.sendAndReadData(request, true));
		assertFalse(comm.sendAndReadData(request, 2));

		// A 10-byte payload with the same flag is accepted, so the refusal rests on the length
		// alone.
		FT311UARTInterface.vehicle = frame -> CommandFactory.build(frame[2], new byte[10]);
		assertTrue(comm.sendAndReadData(request, 2));
	}

	@Test
	public void permissionAndPipeErrorsFollowTheAccessory() {
		assertTrue(comm.hasPermission());
		comm.DestroyAccessory(true);
		assertFalse(comm.hasPermission());
		// A write on a closed accessory adds one pipe error; a count of exactly 1 means the module
		// attempts only one write.
		comm.sendAndReadData(request, true);
		assertEquals(1, comm.getPipeErrorCount());
	}
}
