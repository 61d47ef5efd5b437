/*
 * Declares encoding a byte range into an output array at an offset, plus whole-array forms;
 * HasherErrors holds four negative codes.
 */
package qhs.codec;

public interface Hasher {

	int encode(byte[] input, int start, int end, byte[] output, int outputOffset);

	int encodeAll(byte[] input, byte[] output, int outputOffset);

	byte[] encodeAll(byte[] input);

	class HasherErrors {

		public static final int ERROR_1 = -1;
		public static final int ERROR_2 = -2;
		public static final int ERROR_3 = -3;
		public static final int ERROR_4 = -4;
	}
}
