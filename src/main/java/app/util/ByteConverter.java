package app.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns characters into bytes, for code that feeds text to byte-oriented functions.
 */
public final class ByteConverter {

	private ByteConverter() {
	}

	/** The UTF-8 bytes of chars. */
	public static byte[] toBytes(char[] chars) {
		return new String(chars).getBytes(StandardCharsets.UTF_8);
	}
}
