package qhs.impl.outer;

import qhs.interfaces.UFormDataListener;

/**
 * Wraps another URIParser and forwards every call to it, passing each argument and exception
 * through unchanged.
 */
public class URIParser implements qhs.interfaces.URIParser {

    /**
     * The only field; the wrapper keeps no results of its own.
     */
    private final qhs.interfaces.URIParser inner;

    /**
     * The wrapped parser is not checked for null; a null value fails only on the first forwarded
     * call.
     */
    public URIParser(qhs.interfaces.URIParser inner) {
        this.inner = inner;
    }

    @Override
    public boolean parse(byte[] scheme, byte[] authority, byte[] path) {
        // parse changes the wrapped parser's state; all getters here read that same state back.
        return inner.parse(scheme, authority, path);
    }

    @Override
    public int getSchemeLength() {
        return inner.getSchemeLength();
    }

    @Override
    public byte[] getScheme() {
        return inner.getScheme();
    }

    @Override
    public int getScheme(byte[] buffer) {
        return inner.getScheme(buffer);
    }

    @Override
    public int getUserinfoLength(boolean forConServer) {
        // forConServer is passed through unchanged; its meaning is the wrapped parser's.
        return inner.getUserinfoLength(forConServer);
    }

    @Override
    public byte[] getUserinfo(boolean forConServer) {
        return inner.getUserinfo(forConServer);
    }

    @Override
    public int getUserinfo(boolean forConServer, byte[] buffer, int bufferOffset) {
        return inner.getUserinfo(forConServer, buffer, bufferOffset);
    }

    @Override
    public boolean isIPv4Address() {
        return inner.isIPv4Address();
    }

    @Override
    public boolean isIPv6Address() {
        return inner.isIPv6Address();
    }

    @Override
    public boolean isRegname() {
        return inner.isRegname();
    }

    @Override
    public int getHostLength(boolean forConServer) {
        return inner.getHostLength(forConServer);
    }

    @Override
    public byte[] getHost(boolean forConServer) {
        return inner.getHost(forConServer);
    }

    @Override
    public int getHost(boolean forConServer, byte[] buffer, int bufferOffset) {
        return inner.getHost(forConServer, buffer, bufferOffset);
    }

    @Override
    public int getPort() {
        // Whatever the wrapped parser uses for "no port" is returned unchanged.
        return inner.getPort();
    }

    @Override
    public int getPathLength(boolean forConServer) {
        return inner.getPathLength(forConServer);
    }

    @Override
    public int getPath(boolean forConServer, byte[] buffer, int bufferOffset) {
        return inner.getPath(forConServer, buffer, bufferOffset);
    }

    @Override
    public byte[] getPath(boolean forConServer) {
        return inner.getPath(forConServer);
    }

    @Override
    public int getQueryLength(boolean forConServer) {
        return inner.getQueryLength(forConServer);
    }

    @Override
    public int getQuery(boolean forConServer, byte[] buffer, int bufferOffset) {
        return inner.getQuery(forConServer, buffer, bufferOffset);
    }

    @Override
    public byte[] getQuery(boolean forConServer) {
        return inner.getQuery(forConServer);
    }

    @Override
    public void parseQuery(UFormDataListener formDataListener, char[] tmpBuffer) throws Exception {
        // Listener and buffer go through unchanged; a null listener is handled by the wrapped
        // parser.
        inner.parseQuery(formDataListener, tmpBuffer);
    }

    @Override
    public int getURILength() {
        return inner.getURILength();
    }

    @Override
    public byte[] getURI() {
        return inner.getURI();
    }

    @Override
    public int getURI(byte[] buffer) {
        return inner.getURI(buffer);
    }

    @Override
    public String toString() {
        // Forwarded too, so the wrapper prints the same text as the wrapped parser.
        return inner.toString();
    }

}
