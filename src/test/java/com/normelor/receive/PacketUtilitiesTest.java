/*
 * Checks PacketUtilities' frame assembly. A frame of three datagrams comes back whole. A datagram
 * out of order, or one of another kind, drops the frame being built. A later index 0 starts
 * afresh.
 */
package com.normelor.receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {

	@Test
	public void aFrameComesBackWholeAndAMissingDatagramDropsIt() {
		// The constructor resets the static nextIndex, which setPacket shares across every caller
		// and test.
		new PacketUtilities();
		// Each length is the 8-byte header plus 2 or 1 JPEG bytes, so the 4 spare bytes are never
		// read. The third datagram makes nextIndex reach the count of 3, and the five bytes come
		// back.
		assertNull(PacketUtilities.setPacket(datagram(0, 3, 1, 2), 10));
		assertNull(PacketUtilities.setPacket(datagram(1, 3, 3, 4), 10));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, PacketUtilities.setPacket(datagram(2, 3, 5), 9));

		assertNull(PacketUtilities.setPacket(datagram(0, 3, 6), 9));
		// Index 2 arrives while index 1 is needed, so the frame started at 928 is dropped.
		assertNull(PacketUtilities.setPacket(datagram(2, 3, 8), 9));
		assertNull(PacketUtilities.setPacket(datagram(0, 2, 9), 9));
		byte[] heartbeat = datagram(0, 0, 0, 0, 0, 0);
		heartbeat[6] = 0x30;
		// Byte 6 is not 0x40, so this drops the frame begun at 930, and index 1 at 934 finds no
		// frame to join.
		assertNull(PacketUtilities.setPacket(heartbeat, heartbeat.length));
		assertNull(PacketUtilities.setPacket(datagram(1, 2, 10), 9));

		assertNull(PacketUtilities.setPacket(datagram(0, 2, 11), 9));
		// Length 9 takes only one byte after the header, so the 99 in the spare room stays out.
		assertArrayEquals(new byte[] { 11, 12 }, PacketUtilities.setPacket(datagram(1, 2, 12, 99), 9));
	}

	/** An image datagram in a buffer with room to spare, as the listen thread's is. */
	private static byte[] datagram(int index, int count, int... jpeg) {
		byte[] data = new byte[8 + jpeg.length + 4];
		data[0] = 0x0F;
		data[2] = (byte) index;
		data[3] = (byte) count;
		data[6] = 0x40;
		for (int i = 0; i < jpeg.length; i++) {
			data[8 + i] = (byte) jpeg[i];
		}
		return data;
	}
}
