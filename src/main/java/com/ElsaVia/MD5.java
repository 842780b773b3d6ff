package com.ElsaVia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a password before it is stored or sent: the MD5 digest as 32 lowercase hex digits.
 */
public class MD5 {

	public static String hash(String text) {
		try {
			// UTF-8 bytes are hashed, so the result does not depend on the device's default
			// charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
