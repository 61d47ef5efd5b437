package qhs.sys;

/**
 * <p>
 * 连接上下文的对象名称，编号从3000开始依次递增.
 * </p>
 */
public final class ConnectionContext_ObjectNames
{
	/**
	 * Constants only; never instantiated.
	 */
	private ConnectionContext_ObjectNames()
	{

	}

	/**
	 * index必须在常量之前声明；各常量按声明顺序取值。
	 */
	private static int index = 0;

	private static int getIndex()
	{
		// First constant gets 3000, the next 3001, and so on. Reordering or inserting a constant
		// shifts every later value, so stored ids must be used only through these names.
		return 3000 + index++;
	}

	// 是否阻塞(Boolean).
	public static final int BLOCK = getIndex();

	// 连接特定对象池(qhs.interfaces.ObjectPool).
	public static final int CONNECTION_SPECIFIC_OBJECT_POOL = getIndex();

	// 初始的最大请求次数(Integer).
	public static final int INITIAL_REQUEST_MAX_TIMES = getIndex();

	// 读缓存的大小(Integer).
	public static final int READ_BUFFER_SIZE = getIndex();

	// 读缓存的个数(Integer).
	public static final int READ_BUFFER_COUNT = getIndex();

	// 写缓存的大小(Integer).
	public static final int WRITE_BUFFER_SIZE = getIndex();

	// 写缓存的个数(Integer).
	public static final int WRITE_BUFFER_COUNT = getIndex();

	// 休眠时间(Long，毫秒).
	public static final int SLEEP_TIME = getIndex();

	// 套接字超时(Long，毫秒).
	public static final int SOCKET_TIMEOUT = getIndex();

	// 开始时间(qhs.interfaces.StartTimes).
	public static final int START_TIMES = getIndex();
}
