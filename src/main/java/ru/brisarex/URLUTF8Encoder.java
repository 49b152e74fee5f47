/*
 * Stateless encoder that works byte by byte on the UTF-8 form of a string.
 */
package ru.brisarex;

import java.nio.charset.Charset;

/**
 * Percent-encodes a path segment: the UTF-8 bytes of everything except A-Z a-z 0-9 - _ . ! ~ * ' ( )
 * are written as %XX, so "/" becomes %2F and a space %20.
 */
public final class URLUTF8Encoder {
	private static final String HEX = "0123456789ABCDEF";

	public static String encode(String s) {
		final StringBuilder b = new StringBuilder(s.length() + 16);
		for (byte x : s.getBytes(Charset.forName("UTF-8"))) {
			// Masking keeps non-ASCII bytes above 127, so they never match the allowed set and are
			// always escaped: "é" gives %C3%A9.
			final char c = (char) (x & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) != -1) {
				b.append(c);
			} else {
				// x >> 4 sign-extends negative bytes, but & 0xf keeps only the high nibble.
				b.append('%').append(HEX.charAt((x >> 4) & 0xf)).append(HEX.charAt(x & 0xf));
			}
		}
		return b.toString();
	}
}
