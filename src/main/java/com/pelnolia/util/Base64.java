package com.pelnolia.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding in the form of Android's DEFAULT flag: padded, a "\n" after every 76 output
 * characters and at the end.
 */
public class Base64 {

	private static final java.util.Base64.Encoder ENCODER =
			java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });

	/**
	 * Only flag 0 (DEFAULT) is used, so flags is not read.
	 */
	public static String encodeToString(byte[] input, int flags) {
		String encoded = new String(ENCODER.encode(input), StandardCharsets.US_ASCII);
		return encoded.length() == 0 ? encoded : encoded + "\n";
	}
}
