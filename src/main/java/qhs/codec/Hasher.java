package qhs.codec;

public interface Hasher {

	int encode(byte[] bytes, int offset, int length, byte[] output, int outputOffset);

	int hashCompare(byte[] a, byte[] b, int length);

	byte[] hashFinal(byte[] output);

	/**
	 * Negative values keep errors apart from non-negative byte counts.
	 */
	class HasherErrors {

		public static final int ERROR_1 = -1;
		public static final int ERROR_2 = -2;
		public static final int ERROR_3 = -3;
		public static final int ERROR_4 = -4;
	}
}
