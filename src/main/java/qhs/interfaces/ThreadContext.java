/*
 * Context that gives access to the connection, the request and response, the pushed response and
 * push control, global and thread-specific objects by key, the server status and temporary
 * buffers.
 */
package qhs.interfaces;

import qhs.sys.PushResult;

public interface ThreadContext {

    Connection getConnection();

    Object getGlobalObject(char[] key);

    Object getThreadSpecificObject(char[] key);

    HTTPRequest getRequest();

    HTTPResponse getResponse();

    HTTPResponse getPushedResponse();

    PushResult push(byte[] path);

    boolean isPushing();

    ServerStatus getServerStatus();

    byte[] getTempByteBuffer();

    char[] getTempCharBuffer();

}
