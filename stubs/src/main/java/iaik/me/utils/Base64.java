/*
 * Stand-in for the Base64 class of the IAIK micro edition utilities, which no registry serves.
 * Only the two members that SmartCardSetupController calls, on top of java.util.Base64.
 */
package iaik.me.utils;

public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getMimeEncoder().encodeToString(data);
	}

	/**
	 * Line breaks in the input are skipped.
	 */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
