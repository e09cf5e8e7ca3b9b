/*
 * Turns a byte array into lower-case hex text, two characters per byte, high nibble first.
 */
package net.talrolor.utils;

/**
 * Byte encodings.
 */
public class CodecUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/** Two lower-case hex digits per byte. */
	public static String bytesToHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops the sign bits: byte 0xAB gives indexes 10 and 11, so
			// "ab".
			out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
