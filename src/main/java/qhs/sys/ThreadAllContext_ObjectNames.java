/*
 * Hands out a distinct int key to each named context entry, counting up from 2000 in declaration
 * order, then gives further names to some of those keys. Static initializers run top to bottom, so
 * DOCUMENT_ROOT gets 2000, BASE 2001, and TEMP_BYTE_BUFFER_SIZE, the 34th call, gets 2033. The
 * aliases at the end copy an existing value without advancing the counter.
 */
package qhs.sys;

/**
 * <p>
 * 编号从2000开始依次递增.
 * </p>
 */
public final class ThreadAllContext_ObjectNames
{
	/**
	 * All members are static, and the private constructor stops instances.
	 */
	private ThreadAllContext_ObjectNames()
	{

	}

	/**
	 * Declared before the constants so its initializer runs before any getIndex call; the counter
	 * stands at 34 once the class is initialized.
	 */
	private static int index = 0;

	private static int getIndex()
	{
		// Post-increment returns the current offset and then advances it: the first call yields
		// 2000, the second 2001.
		return 2000 + index++;
	}

	// 文档根所在目录.
	public static final int DOCUMENT_ROOT = getIndex();

	// 提供各种转换功能的辅助名称.
	public static final int BASE = getIndex();

	/**
	 * Third number handed out, 2002; CLASS_LOADER_LISTENER and SESSION_LISTENER below both equal
	 * it.
	 */
	public static final int RJM3CZWHAAWRZQ8M3VJN = getIndex();

	public static final int VJDDEEWNKLOJAA87LSOG = getIndex();

	/**
	 * Inserting or reordering a getIndex constant shifts the number of every constant after it;
	 * CURRENT_TIME is 2004 only because four calls come before it.
	 */
	public static final int CURRENT_TIME = getIndex();

	// 代表正在使用的HttpResponce对象的类名.
	public static final int HTTP_RESPONSE = getIndex();

	// 代表正在使用的PushedResponse对象的类名.
	public static final int PUSHED_RESPONSE = getIndex();

	public static final int WBMWO68XK8H61KCWHWMS = getIndex();

	public static final int BD1WOESHLALSSPCHFZWP = getIndex();

	public static final int RZYYDI18ZZSVN2GUMF8I = getIndex();

	public static final int E42IJ84XE5XH6PZRY9YH = getIndex();

	public static final int MA07EWOUD3ZKFO9TXYK3 = getIndex();

	public static final int O3BU68C5LCJBKBEUFTHF = getIndex();

	public static final int FILE_RETRIEVER = getIndex();

	public static final int MEDIA_TYPES = getIndex();

	public static final int V4QLXKAC7LMPGI73TKN8 = getIndex();

	public static final int GLOBAL_OBJECT_POOL = getIndex();

	public static final int THREAD_SPECIFIC_OBJECT_POOL = getIndex();

	public static final int TIME_ZONE_OFFSET = getIndex();

	public static final int PATH_CONVERTER = getIndex();

	public static final int SERVER_STATUS = getIndex();

	// URI解析器.
	public static final int URIPARSER = getIndex();

	public static final int URIPARSER_PUSH = getIndex();

	public static final int MUYIW2LCVBQYYXHITAOL = getIndex();

	// 读取就绪检测器.
	public static final int READABLE_DATA_DETECTER = getIndex();

	// Service Module池.
	public static final int SERVICE_MODULE_POOL = getIndex();

	public static final int OKGQ0H5O9ERXAKAFUIBE = getIndex();

	public static final int Y2IZNIKEUUWIZJ8HVMEH = getIndex();

	public static final int WSDLNGDZU5C0ERVY9UEV = getIndex();

	// 互斥.
	public static final int MUTEX = getIndex();

	// 调试功能外部接口.
	public static final int DEBUG_OUTPUTER_OUTER = getIndex();

	public static final int HRTCWB9YCTVHSLW2U8H2 = getIndex();

	// 临时字符缓存的大小(用于解析的缓存不在此列).
	public static final int TEMP_CHAR_BUFFER_SIZE = getIndex();

	// 临时字节缓存的大小(用于解析的缓存不在此列).
	public static final int TEMP_BYTE_BUFFER_SIZE = getIndex();

	// 以下是调用方使用的名称，与上面的常量同值（不调用getIndex()，不改变编号）.
	public static final int CLASS_LOADER_LISTENER = RJM3CZWHAAWRZQ8M3VJN;
	/**
	 * Two aliases with the same value cannot be told apart by code that looks entries up by
	 * number.
	 */
	public static final int SESSION_LISTENER = RJM3CZWHAAWRZQ8M3VJN;

	public static final int STATUS_PAGE = VJDDEEWNKLOJAA87LSOG;
	public static final int PUSH_HANDLER = VJDDEEWNKLOJAA87LSOG;

	/**
	 * FRAME_MAX_SIZE and FRAME_BUFFER_SIZE both equal 2007, so they name one entry.
	 */
	public static final int FRAME_MAX_SIZE = WBMWO68XK8H61KCWHWMS;
	public static final int FRAME_BUFFER_SIZE = WBMWO68XK8H61KCWHWMS;

	public static final int HPACK_DECODER = BD1WOESHLALSSPCHFZWP;
	public static final int STREAM_HANDLER = BD1WOESHLALSSPCHFZWP;

	public static final int PUSH_PROMISE_WRITER = RZYYDI18ZZSVN2GUMF8I;
	public static final int SESSION_HANDLER = RZYYDI18ZZSVN2GUMF8I;

	public static final int FRAME_PARSER_LISTENER = E42IJ84XE5XH6PZRY9YH;

	/**
	 * Both buffer names here share 2011, and the BUFFER2 pair below shares 2012.
	 */
	public static final int BUFFER1 = MA07EWOUD3ZKFO9TXYK3;
	public static final int PRIMARY_BUFFER = MA07EWOUD3ZKFO9TXYK3;

	public static final int BUFFER2 = O3BU68C5LCJBKBEUFTHF;
	public static final int SECONDARY_BUFFER = O3BU68C5LCJBKBEUFTHF;

	public static final int VALUE_OBJECT = V4QLXKAC7LMPGI73TKN8;
	public static final int PROXY_HANDLER = V4QLXKAC7LMPGI73TKN8;

	public static final int RESOURCE_STORE = MUYIW2LCVBQYYXHITAOL;
	public static final int EXTENSION_HANDLER = MUYIW2LCVBQYYXHITAOL;

	public static final int STREAM_BUFFER_POOL = OKGQ0H5O9ERXAKAFUIBE;
	public static final int ROUTE_HANDLER = OKGQ0H5O9ERXAKAFUIBE;

	public static final int STATIC_TABLE = Y2IZNIKEUUWIZJ8HVMEH;
	public static final int TRANSPORT_HANDLER = Y2IZNIKEUUWIZJ8HVMEH;

	public static final int ERROR_PAGE_SENDER = WSDLNGDZU5C0ERVY9UEV;
	public static final int SERVICE_HANDLER = WSDLNGDZU5C0ERVY9UEV;

	/**
	 * Both names equal 2031.
	 */
	public static final int HRT_CONTEXT_HOLDER = HRTCWB9YCTVHSLW2U8H2;
	public static final int FRAME_HANDLER = HRTCWB9YCTVHSLW2U8H2;
}
