package com.normelor.receive;

import java.io.ByteArrayOutputStream;

/**
 * Assembles the camera's JPEG frames from its image datagrams. A datagram has 0x0F at byte 0 and
 * UDP_MODE_IMAGE (0x40) at byte 6, its index in the frame at byte 2, the frame's datagram count at
 * byte 3, and the frame's bytes from byte 8 on. Index 0 starts a frame; a datagram out of order,
 * or of another kind, drops the frame being built.
 */
public class PacketUtilities {

	private static final int HEADER_LENGTH = 8;
	private static final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	/** The index of the datagram that the frame being built needs next, or -1 for none. */
	private static int nextIndex = -1;

	/** A new listen run starts with no frame. */
	public PacketUtilities() {
		synchronized (frame) {
			nextIndex = -1;
		}
	}

	/**
	 * Adds one datagram of the given length. Returns the whole JPEG, in a new array, when its last
	 * datagram arrives, otherwise null.
	 */
	public static byte[] setPacket(byte[] data, int length) {
		synchronized (frame) {
			if (length < HEADER_LENGTH || data[0] != 0x0F || data[6] != 0x40) {
				nextIndex = -1;
				return null;
			}
			int index = data[2] & 0xFF;
			if (index == 0) {
				frame.reset();
				nextIndex = 0;
			}
			if (index != nextIndex) {
				nextIndex = -1;
				return null;
			}
			frame.write(data, HEADER_LENGTH, length - HEADER_LENGTH);
			nextIndex++;
			if (nextIndex == (data[3] & 0xFF)) {
				nextIndex = -1;
				return frame.toByteArray();
			}
			return null;
		}
	}
}
