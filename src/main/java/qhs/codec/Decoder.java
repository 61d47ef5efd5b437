/*
 * Declares a decode step over a key array that returns an int, with negative need-more and error
 * codes.
 */
package qhs.codec;

public interface Decoder {

	int decode(byte[] key, int leftover, int count, int offset);

	int getRemaining();

	class DecodeResult {

		public static final int RESULT_NEED_MORE = -1;
		public static final int RESULT_ERROR = -2;

	}

}
