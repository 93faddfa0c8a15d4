package icm.com.tw.util;

public class BytesTool {

	/**
	 * The first length bytes in hex, separated by spaces, e.g. "00 02 6A 6C".
	 */
	public static String bytesToHex(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}
}
