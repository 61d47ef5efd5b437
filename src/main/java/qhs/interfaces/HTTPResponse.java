/*
 * Response contract: a status code, an indexed header list, sending the header block, and sending
 * the payload in parts from a whole array, a slice or an array of arrays, plus a check for whether
 * the response has ended.
 */
package qhs.interfaces;

public interface HTTPResponse {

    void setStatusCode(int statusCode) throws Exception;

    int getStatusCode();

    int getHeaderCount();

    void addHeader(ResponseHeader header) throws Exception;

    /**
     * getHeader and deleteHeader take positions in the list whose size getHeaderCount reports.
     */
    ResponseHeader getHeader(int index);

    void deleteHeader(int index);

    void clearHeaders();

    void tryToSendHeaderBlock(boolean noPayload) throws Exception;

    void tryToSendPartOfPayloadBody(byte[] bytes, int offset, int length, boolean padded) throws Exception;

    void tryToSendPartOfPayloadBody(byte[] bytes, int offset, int length) throws Exception;

    void tryToSendPartOfPayloadBody(byte[] bytes, boolean padded) throws Exception;

    void tryToSendPartOfPayloadBody(byte[] bytes) throws Exception;

    void tryToSendPartOfPayloadBody(byte[][] bytes, boolean padded) throws Exception;

    void tryToSendPartOfPayloadBody(byte[][] bytes) throws Exception;

    boolean isEnded();

}
