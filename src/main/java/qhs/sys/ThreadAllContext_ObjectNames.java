package qhs.sys;

/**
 * <p>
 * 编号从2000开始依次递增.
 * </p>
 */
public final class ThreadAllContext_ObjectNames
{
	/**
	 * The private constructor prevents instantiation; the class only holds constants.
	 */
	private ThreadAllContext_ObjectNames()
	{

	}

	/**
	 * index must be declared before the constants. Static initialisers run in textual order, and
	 * each constant takes the next value from it.
	 */
	private static int index = 0;

	private static int getIndex()
	{
		// Values are assigned by declaration order, starting at 2000. DOCUMENT_ROOT is 2000, BASE
		// is 2001, and so on.
		return 2000 + index++;
	}

	// 文档根所在目录.
	public static final int DOCUMENT_ROOT = getIndex();

	// 提供各种转换功能的辅助名称.
	public static final int BASE = getIndex();

	/**
	 * Inserting, removing or reordering a constant shifts the numbers of every constant after it.
	 * Any stored or compared value would then change meaning.
	 */
	public static final int RJM3CZWHAAWRZQ8M3VJN = getIndex();

	public static final int VJDDEEWNKLOJAA87LSOG = getIndex();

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
}
