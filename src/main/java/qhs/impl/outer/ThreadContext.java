/*
 * Delegates every ThreadContext call to a wrapped context and returns its connection, request,
 * response, keyed objects, push results and temporary buffers unchanged. The Connection and
 * HTTPResponse objects it returns come straight from the wrapped context and are not wrapped again
 * here, so callers reach those inner objects directly.
 */
package qhs.impl.outer;

import qhs.interfaces.ServerStatus;
import qhs.sys.PushResult;

public class ThreadContext implements qhs.interfaces.ThreadContext {

    private final qhs.interfaces.ThreadContext tc;

    public ThreadContext(qhs.interfaces.ThreadContext tc) {
        this.tc = tc;
    }

    @Override
    public qhs.interfaces.Connection getConnection() {
        return tc.getConnection();
    }

    @Override
    public Object getGlobalObject(char[] key) {
        return tc.getGlobalObject(key);
    }

    @Override
    public Object getThreadSpecificObject(char[] key) {
        return tc.getThreadSpecificObject(key);
    }

    @Override
    public qhs.interfaces.HTTPRequest getRequest() {
        return tc.getRequest();
    }

    @Override
    public qhs.interfaces.HTTPResponse getResponse() {
        return tc.getResponse();
    }

    @Override
    public qhs.interfaces.HTTPResponse getPushedResponse() {
        return tc.getPushedResponse();
    }

    /**
     * The push is done by the wrapped context, and its PushResult is returned as is; isPushing
     * reads the same wrapped state.
     */
    @Override
    public PushResult push(byte[] path) {
        return tc.push(path);
    }

    @Override
    public boolean isPushing() {
        return tc.isPushing();
    }

    @Override
    public ServerStatus getServerStatus() {
        return tc.getServerStatus();
    }

    @Override
    public byte[] getTempByteBuffer() {
        return tc.getTempByteBuffer();
    }

    @Override
    public char[] getTempCharBuffer() {
        return tc.getTempCharBuffer();
    }

}
