package qhs.codec;

/**
 * Codes are handed out by declaration order starting at 4000, so inserting or reordering a
 * constant shifts every later value.
 */
public class EventCodes {

	/**
	 * Must be declared before the constants, since static initializers run top to bottom and
	 * getIndex reads it.
	 */
	private static int index = 0;

	private static int getIndex() {
		return 4000 + index++;
	}

	/**
	 * The first call returns 4000, so EVENT_4011 becomes 4000 + 11 = 4011, matching each
	 * constant's name.
	 */
	public static final int EVENT_4000 = getIndex();
	public static final int EVENT_4001 = getIndex();
	public static final int EVENT_4002 = getIndex();
	public static final int EVENT_4003 = getIndex();
	public static final int EVENT_4004 = getIndex();
	public static final int EVENT_4005 = getIndex();
	public static final int EVENT_4006 = getIndex();
	public static final int EVENT_4007 = getIndex();
	public static final int EVENT_4008 = getIndex();
	public static final int EVENT_4009 = getIndex();
	public static final int EVENT_4010 = getIndex();
	public static final int EVENT_4011 = getIndex();
}
