package icm.com.tw.vcble;

/**
 * Frames on the vehicle link, both ways: len_hi len_lo flag payload... sum. The length counts the
 * bytes after itself, and sum is computeChecksum over the bytes before it, e.g. 00 02 6A 6C.
 */
public class CommandFactory {

	public static final byte LV_ITEM_LIST = 0x4C;
	public static final byte INFO_DATA = 0x49;
	public static final byte ERASE_MEMORY = 0x45;
	public static final byte HORN = 0x48;
	public static final byte INDICATOR = 0x54;
	public static final byte ROOM_LAMP = 0x52;
	public static final byte LIVE_VALUES = 0x6A;

	/** Indicator payload: the side, then 1 on or 0 off. */
	public static final byte INDICATOR_LEFT = 1;
	public static final byte INDICATOR_RIGHT = 2;

	/**
	 * The low byte of the sum of the first length bytes, or of all of them when there are fewer.
	 */
	public static int computeChecksum(byte[] frame, int length) {
		int sum = 0;
		for (int i = 0; i < length && i < frame.length; i++) {
			sum += frame[i];
		}
		return sum & 0xFF;
	}

	/**
	 * A frame with the given flag and payload.
	 */
	public static byte[] build(byte flag, byte... payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) ((frame.length - 2) >> 8);
		frame[1] = (byte) (frame.length - 2);
		frame[2] = flag;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = (byte) computeChecksum(frame, frame.length - 1);
		return frame;
	}
}
