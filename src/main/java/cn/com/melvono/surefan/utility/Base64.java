/*
 * Wraps Android's Base64 with NO_WRAP in both directions, so encoded text stays on one line and
 * decoding expects the same form.
 */
package cn.com.melvono.surefan.utility;

/**
 * Base64 for the task's "user:password" auth, without line breaks so it fits one header.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
	}
}
