package qhs.impl.outer;

import qhs.interfaces.MFormDataListener;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;

/**
 * Wraps another HTTPRequest and forwards every call to it, passing each argument and exception
 * through unchanged.
 */
public class HTTPRequest implements qhs.interfaces.HTTPRequest {

    /**
     * The only field; the wrapper keeps no state of its own.
     */
    private final qhs.interfaces.HTTPRequest inner;

    /**
     * The wrapped request is not checked for null; a null value fails only on the first forwarded
     * call.
     */
    public HTTPRequest(qhs.interfaces.HTTPRequest inner) {
        // Stored as given; every result comes from this object, including null results.
        this.inner = inner;
    }

    @Override
    public RequestURI getRequestURI() {
        return inner.getRequestURI();
    }

    @Override
    public boolean isGET() {
        return inner.isGET();
    }

    @Override
    public boolean isPOST() {
        return inner.isPOST();
    }

    @Override
    public int getHeaderCount() {
        return inner.getHeaderCount();
    }

    @Override
    public RequestHeader getHeader(int index) {
        return inner.getHeader(index);
    }

    @Override
    public int getPayloadBodyLength() {
        return inner.getPayloadBodyLength();
    }

    @Override
    public int getPayloadBody(byte[] buffer) {
        // Return values such as lengths or error codes follow the wrapped request's conventions.
        return inner.getPayloadBody(buffer);
    }

    @Override
    public byte[] getPayloadBody() {
        return inner.getPayloadBody();
    }

    @Override
    public void parsePayloadBody(UFormDataListener listener, byte[] byteBuffer, char[] charBuffer) throws Exception {
        // The buffers are passed on, so the wrapped request may write into them.
        inner.parsePayloadBody(listener, byteBuffer, charBuffer);
    }

    @Override
    public void parsePayloadBody(MFormDataListener listener, byte[] byteBuffer) throws Exception {
        inner.parsePayloadBody(listener, byteBuffer);
    }

}
