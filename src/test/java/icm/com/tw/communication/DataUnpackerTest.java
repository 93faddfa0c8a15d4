/*
 * Tests DataUnpacker on frames built by CommandFactory, whose payloads here are big-endian floats
 * that end up as truncated ints in maps keyed by id. A live-value id list read by getLvItem has to
 * come first, because a live-value frame's values are matched to those ids by position. The tests
 * also check that a frame is refused for a wrong checksum, a wrong length header, an unknown flag,
 * or more values than ids.
 */
package icm.com.tw.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import icm.com.tw.vcble.CommandFactory;

import org.junit.Test;

import java.nio.ByteBuffer;

public class DataUnpackerTest {

	private final DataUnpacker unpacker = new DataUnpacker();

	@Test
	public void freezeFramesFillTheFreezeMapTruncated() {
		// Runs before the 0x42 freeze frame is unpacked, which then fills the freeze map.
		unpacker.initFreezeItems();
		byte[] frame = CommandFactory.build((byte) 0x42, floats(12.7f, 1f, 2f, 3f));
		assertTrue(unpacker.unpackDatas(frame, frame.length));
		// 12.7 is stored as 12, so values are truncated, not rounded; the four values fill
		// consecutive keys, so the fourth, 3, lands at 0x0C1C + 3 = 0x0C1F.
		assertEquals(12, (int) unpacker.getVdiFreezeDatas().get(0x0C1C));
		assertEquals(3, (int) unpacker.getVdiFreezeDatas().get(0x0C1F));
	}

	@Test
	public void liveValuesGoToTheIdsByPositionAndBadFramesAreRefused() {
		// The payload 00 01 00 02 holds two 16-bit big-endian ids, 1 and 2, so getLvItem counts 2.
		byte[] ids = CommandFactory.build((byte) 0x4C, (byte) 0, (byte) 1, (byte) 0, (byte) 2);
		assertEquals(2, unpacker.getLvItem(ids, ids.length));
		byte[] live = CommandFactory.build(CommandFactory.LIVE_VALUES, floats(30f, 50f));
		assertTrue(unpacker.unpackDatas(live, live.length));
		assertEquals(50, (int) unpacker.getVdiLvDatas().get(2));

		byte[] badSum = live.clone();
		// Only the last byte, the checksum, changes.
		badSum[badSum.length - 1]++;
		assertFalse(unpacker.unpackDatas(badSum, badSum.length));
		byte[] badLength = live.clone();
		// The length header goes up by one and the checksum by the same amount, so only the length
		// is at fault.
		badLength[1]++;
		badLength[badLength.length - 1]++;
		assertFalse(unpacker.unpackDatas(badLength, badLength.length));
		byte[] unknown = CommandFactory.build((byte) 0x11, floats(1f));
		assertFalse(unpacker.unpackDatas(unknown, unknown.length));
		byte[] moreValuesThanIds = CommandFactory.build(CommandFactory.LIVE_VALUES, floats(31f, 51f, 1f));
		assertFalse(unpacker.unpackDatas(moreValuesThanIds, moreValuesThanIds.length));
		assertEquals(51, (int) unpacker.getVdiLvDatas().get(2));
	}

	@Test
	public void idsAndTheLengthHeaderAreReadAsUnsignedBytes() {
		// 32 ids from 0x0C80, so the live frame's length header is 00 82
		ByteBuffer ids = ByteBuffer.allocate(64);
		// Each id's low byte runs from 0x80 to 0x9F, and 32 floats make a 128-byte payload, so
		// both the ids and the 0x82 header would read as negative if taken as signed bytes.
		float[] values = new float[32];
		for (int i = 0; i < 32; i++) {
			ids.putShort((short) (0x0C80 + i));
			values[i] = i;
		}
		byte[] list = CommandFactory.build((byte) 0x4C, ids.array());
		assertEquals(32, unpacker.getLvItem(list, list.length));
		byte[] live = CommandFactory.build(CommandFactory.LIVE_VALUES, floats(values));
		assertTrue(unpacker.unpackDatas(live, live.length));
		// The last id, 0x0C80 + 31 = 0x0C9F, gets the last value, 31.
		assertEquals(31, (int) unpacker.getVdiLvDatas().get(0x0C9F));
	}

	/**
	 * ByteBuffer writes big-endian by default, four bytes per float.
	 */
	private static byte[] floats(float... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		for (float value : values) {
			buffer.putFloat(value);
		}
		return buffer.array();
	}
}
