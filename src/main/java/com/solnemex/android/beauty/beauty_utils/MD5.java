/*
 * Hashes a string with MD5 and returns the digest as hex text.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.security.MessageDigest;

/**
 * MD5 of passwords before they are sent.
 */
public class MD5 {

	/** Lower-case hex MD5 of the UTF-8 bytes of str (32 characters). */
	public static String makeMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lower-case hex digits; for example, 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Failures are rethrown unchecked, so callers never receive null.
			throw new RuntimeException(e);
		}
	}
}
