/*
 * Wraps another HTTPResponse and passes each call straight through, with arguments and return
 * values untouched, so the status, header list and payload sending all act on the wrapped
 * response. No method catches anything, so exceptions thrown by the wrapped response reach the
 * caller as they are.
 */
package qhs.impl.outer;

import qhs.interfaces.ResponseHeader;

public class HTTPResponse implements qhs.interfaces.HTTPResponse {

    /**
     * Receives every delegated call; it is final and set only by the constructor.
     */
    private final qhs.interfaces.HTTPResponse inner;

    public HTTPResponse(qhs.interfaces.HTTPResponse inner) {
        this.inner = inner;
    }

    @Override
    public void setStatusCode(int statusCode) throws Exception {
        inner.setStatusCode(statusCode);
    }

    @Override
    public int getStatusCode() {
        return inner.getStatusCode();
    }

    @Override
    public int getHeaderCount() {
        return inner.getHeaderCount();
    }

    @Override
    public void addHeader(ResponseHeader header) throws Exception {
        inner.addHeader(header);
    }

    @Override
    public ResponseHeader getHeader(int index) {
        return inner.getHeader(index);
    }

    @Override
    public void deleteHeader(int index) {
        inner.deleteHeader(index);
    }

    @Override
    public void clearHeaders() {
        inner.clearHeaders();
    }

    @Override
    public void tryToSendHeaderBlock(boolean noPayload) throws Exception {
        inner.tryToSendHeaderBlock(noPayload);
    }

    /**
     * The fourth argument is handed on by position, so it has whatever meaning the wrapped
     * response gives that parameter.
     */
    @Override
    public void tryToSendPartOfPayloadBody(byte[] bytes, int offset, int length, boolean finish) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes, offset, length, finish);
    }

    @Override
    public void tryToSendPartOfPayloadBody(byte[] bytes, int offset, int length) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes, offset, length);
    }

    @Override
    public void tryToSendPartOfPayloadBody(byte[] bytes, boolean finish) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes, finish);
    }

    @Override
    public void tryToSendPartOfPayloadBody(byte[] bytes) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes);
    }

    /**
     * In the array-of-arrays form, the whole set of arrays is passed on as one argument and is not
     * split or copied here.
     */
    @Override
    public void tryToSendPartOfPayloadBody(byte[][] bytes, boolean finish) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes, finish);
    }

    @Override
    public void tryToSendPartOfPayloadBody(byte[][] bytes) throws Exception {
        inner.tryToSendPartOfPayloadBody(bytes);
    }

    /**
     * Reports the wrapped response's state, so it also reflects sends made directly on the wrapped
     * object and not through this wrapper.
     */
    @Override
    public boolean isEnded() {
        return inner.isEnded();
    }

}
