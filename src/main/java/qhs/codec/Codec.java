package qhs.codec;

public interface Codec {

	int getInputSize();

	int getMaxSize();

	void setKey(byte[] key);

	byte[] getKey();

	Transform createTransform(int mode);

	void resetState();

	Transform encrypt(byte[] input, int inOffset, int inLength, byte[] output, int outOffset, int outLength);

	int getBlockSize();

	boolean isSupported(int param);

	int getMode();

	void finish();

	void rewind();

	int getPadding();

	Transform encryptBlock(byte[] buffer, int offset, int length, byte[] key, int keyOffset, int keyLength);

	Transform decryptBlock(byte[] buffer, int offset, int length);

	int getIvSize();

	int getTagSize();

	String getName();

	/**
	 * Result of one codec operation, holding output bytes and, where used, a tag.
	 */
	interface Transform {

		int getStatus();

		byte[] getOutput();

		int copyOutput(byte[] output, int offset);

		int getAvailable();

		boolean outputEquals(byte[] expected);

		boolean isComplete();

		byte[] takeOutput();

		int fill(byte[] output, int offset);

		int getRemaining();

		boolean accepts(byte[] expected);

		int getConsumed();

		boolean hasRemaining();
	}

	/**
	 * Zero means success and every failure is a distinct negative value, so callers can test the
	 * sign.
	 */
	class Result {

		public static final int RESULT_OK = 0;

		public static final int RESULT_1 = -1;
		public static final int RESULT_2 = -2;
		public static final int RESULT_3 = -3;
		public static final int RESULT_4 = -4;
		public static final int RESULT_5 = -5;
		public static final int RESULT_6 = -6;
		public static final int RESULT_7 = -7;
		public static final int RESULT_8 = -8;
	}
}
