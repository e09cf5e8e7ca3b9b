package net.dorrovo.net;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes a string. Characters above 255 become their UTF-8 bytes, each written as %XX;
 * listed punctuation and values above 128 are escaped as one byte.
 */
public class UrlEncoder {
	
	public static String encode(String s) {
	    StringBuilder sb = new StringBuilder();
	    for (char ch: s.toCharArray()) {
	        if (ch > 255) {
	            for (byte b : String.valueOf(ch).getBytes(StandardCharsets.UTF_8)) {
	                sb.append('%');
	                sb.append(toHexDigit((b & 0xFF) / 16));
	                sb.append(toHexDigit((b & 0xFF) % 16));
	            }
	        } else if (needsEscape(ch)) {
	            sb.append('%');
	            // For example, a space (32) gives 32/16 = 2 and 32%16 = 0, so %20; 233 gives 14
	            // and 9, so %E9.
	            sb.append(toHexDigit(ch / 16));
	            sb.append(toHexDigit(ch % 16));
	        } else {
	        	sb.append(ch);
	        }
	    }
	    return sb.toString();
	}

	private static char toHexDigit(int h) {
	    return (char)(h < 10 ? '0' + h : 'A' + h - 10);
	}

	private static boolean needsEscape(char ch) {
	    return (ch > 128) || (ch < 0) || (" %$&+,:;=?@<>#%".indexOf(ch) >= 0);
	}
}
