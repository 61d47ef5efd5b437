package qhs.interfaces;

/**
 * 请求URI的各部件。
 * <br>forConServer为true时返回收到的原始字节（未解码pct-encoded）；为false时返回pct-decoded之后的字节。
 * <br>带(byte[] buffer, int bufferOffset)参数的方法把部件拷贝到buffer的bufferOffset处，返回拷贝之后的下一个索引；
 * 缓存区太小时返回负数。
 */
public interface RequestURI {

    /**
     * Scheme length in bytes; the scheme has no raw/decoded variant.
     */
    int getSchemeLength();

    byte[] getScheme();

    /**
     * @return 拷贝的字节数；缓存区太小时返回负数
     */
    int getScheme(byte[] buffer);

    /**
     * forConServer selects raw or pct-decoded bytes, so the two lengths can differ for the same
     * URI.
     */
    int getUserinfoLength(boolean forConServer);

    byte[] getUserinfo(boolean forConServer);

    int getUserinfo(boolean forConServer, byte[] buffer, int bufferOffset);

    boolean isIPv4Address();

    boolean isIPv6Address();

    boolean isRegname();

    /**
     * IPv6地址不包括'['和']'。
     */
    int getHostLength(boolean forConServer);

    byte[] getHost(boolean forConServer);

    /**
     * Returns the next free index in buffer, or a negative value when buffer is too small.
     */
    int getHost(boolean forConServer, byte[] buffer, int bufferOffset);

    /**
     * @return 端口号；URI不包含端口时返回-1
     */
    int getPort();

    int getPathLength(boolean forConServer);

    int getPath(boolean forConServer, byte[] buffer, int bufferOffset);

    byte[] getPath(boolean forConServer);

    int getQueryLength(boolean forConServer);

    int getQuery(boolean forConServer, byte[] buffer, int bufferOffset);

    byte[] getQuery(boolean forConServer);

    /**
     * 以application/x-www-form-urlencoded格式解析查询部件。
     */
    void parseQuery(UFormDataListener formDataListener, char[] tmpBuffer) throws Exception;

    /**
     * 原始请求URI（:path头域值）的长度。
     */
    int getURILength();

    /**
     * The URI exactly as received in the :path header value.
     */
    byte[] getURI();

    /**
     * @return 拷贝的字节数；缓存区太小时返回负数
     */
    int getURI(byte[] buffer);

}
