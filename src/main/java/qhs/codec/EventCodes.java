/*
 * Hands out consecutive event numbers starting at 4000 through a static counter, then gives the
 * same numbers a second set of names.
 */
package qhs.codec;

public class EventCodes {

	/**
	 * Counter read and bumped by getIndex while the class initializes, so each constant takes the
	 * next number in declaration order.
	 */
	private static int index = 0;

	/**
	 * Returns 4000 plus the counter and then increments it: the first call yields 4000, the second
	 * 4001 and the twelfth 4011.
	 */
	private static int getIndex() {
		return 4000 + index++;
	}

	/**
	 * Reordering or inserting lines here shifts every later value, since each number depends only
	 * on how many getIndex calls ran before.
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

	// 线程上下文工厂读取的名称，依次与上面的常量同值（不调用getIndex()）.
	public static final int CLASS_LOADER_LISTENER_PROVIDER = EVENT_4000;
	public static final int STATUS_PAGE_PROVIDER = EVENT_4001;
	public static final int BYTE_BUFFER_POOL = EVENT_4002;
	public static final int RETRIEVER_PROVIDER = EVENT_4003;
	public static final int VALUE_PROVIDER = EVENT_4004;
	public static final int SCANNER = EVENT_4005;
	public static final int MODULE_POOL_PROVIDER = EVENT_4006;
	public static final int THREAD_SPECIFIC_OBJECT_CLASSES = EVENT_4007;
	public static final int LOG_FILE_WRITER = EVENT_4008;
	public static final int HEADER_BLOCK_PROVIDER = EVENT_4009;
	public static final int LOADER_LISTENER_PROVIDER = EVENT_4010;
	public static final int URI_RESOLVER = EVENT_4011;
}
