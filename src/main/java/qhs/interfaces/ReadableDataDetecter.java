/*
 * Detects readable data on a Socket within a timeout, and can be closed.
 */
package qhs.interfaces;

public interface ReadableDataDetecter {

    boolean detect(Socket socket, long timeout);

    void close();

    boolean isClosed();

}
