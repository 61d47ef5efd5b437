/*
 * Declares a table of name/value entries with a byte capacity, a size, an entry count and a
 * separate header buffer. Insert adds an entry built from byte ranges, find matches name and
 * value, findName matches the name alone, and getEntry fetches by index. Clear, clearFreeEntries
 * and resetState empty the table or its state, and failures are read back through getErrorCode and
 * getErrorMessage. Each entry is a Transform exposing its bytes, lengths, copy helpers and
 * equality checks.
 */
package qhs.codec;

public interface Codec {

	int getBufferSize();

	int getMaxSize();

	void setHeaderBuffer(byte[] headerBuffer);

	byte[] getHeaderBuffer();

	Transform getEntry(int index);

	void resetState();

	Transform insert(byte[] name, int nameStart, int nameEnd, byte[] value, int valueStart, int valueEnd);

	int getCapacity();

	boolean setCapacity(int capacity);

	int getEntryCount();

	void clear();

	void clearFreeEntries();

	int getErrorCode();

	Transform find(byte[] name, int nameStart, int nameEnd, byte[] value, int valueStart, int valueEnd);

	Transform findName(byte[] name, int nameStart, int nameEnd);

	int getSize();

	int getMaxEntryCount();

	String getErrorMessage();

	/**
	 * An entry of the table: a header name and its value.
	 */
	interface Transform {

		int getIndex();

		byte[] getName();

		int copyName(byte[] output, int offset);

		int getSize();

		boolean nameEquals(byte[] expected);

		boolean isInHeaderBuffer();

		byte[] getValue();

		int copyValue(byte[] output, int offset);

		int getValueLength();

		boolean valueEquals(byte[] expected);

		int getNameLength();

		boolean hasValue();
	}

	/**
	 * Every code other than RESULT_OK is negative, from -1 to -8, so a sign test separates failure
	 * from success.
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
