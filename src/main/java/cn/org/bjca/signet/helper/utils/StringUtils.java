package cn.org.bjca.signet.helper.utils;

import android.util.Base64;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Standard alphabet, padded, no line breaks; null gives "". */
	public static String base64Encode(byte[] b) {
		return b == null ? "" : Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/** Ignores whitespace and missing padding; null or "" gives an empty array. */
	public static byte[] base64Decode(String s) {
		// Malformed Base64 throws IllegalArgumentException.
		return isEmpty(s) ? new byte[0] : Base64.decode(s, Base64.DEFAULT);
	}

	/** True when every character is a CJK ideograph. */
	public static boolean isChinese(String s) {
		// Only U+4E00..U+9FA5 counts. Null and "" both give false, since + needs at least one
		// character.
		return s != null && s.matches("[\\u4e00-\\u9fa5]+");
	}

	public static boolean isCardID(String s) {
		return FormatCheckUtils.isCardID(s);
	}
}
