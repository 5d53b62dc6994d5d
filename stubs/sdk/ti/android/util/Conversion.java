// Stand-in for the TI BLE sample's ti.android.util.Conversion (vendor sample code, not available here):
// only the byte helpers the app calls.
package ti.android.util;

public class Conversion {

	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(short v) {
		return (byte) ((v >> 8) & 0xFF);
	}

	/**
	 * The cast to short drops hi's sign-extended high bits.
	 */
	public static short buildUint16(byte hi, byte lo) {
		return (short) ((hi << 8) | (lo & 0xFF));
	}
}
