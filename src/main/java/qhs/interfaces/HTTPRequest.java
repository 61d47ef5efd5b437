package qhs.interfaces;

/**
 * 服务模块读取的HTTP请求：请求URI、头域与载荷体。
 */
public interface HTTPRequest {

    /**
     * Request-target parts; forConServer in RequestURI picks raw or pct-decoded bytes.
     */
    RequestURI getRequestURI();

    boolean isGET();

    boolean isPOST();

    int getHeaderCount();

    RequestHeader getHeader(int index);

    /**
     * Payload body length in bytes; getPayloadBody(byte[]) copies the body into the caller's
     * buffer.
     */
    int getPayloadBodyLength();

    /**
     * 把载荷体拷贝到buffer中。
     */
    int getPayloadBody(byte[] buffer);

    byte[] getPayloadBody();

    /**
     * 解析属于application/x-www-form-urlencoded媒体类型的载荷体。
     */
    void parsePayloadBody(UFormDataListener listener, byte[] byteBuffer, char[] charBuffer) throws Exception;

    /**
     * 解析属于multipart/form-data媒体类型的载荷体。
     */
    void parsePayloadBody(MFormDataListener listener, byte[] byteBuffer) throws Exception;

}
