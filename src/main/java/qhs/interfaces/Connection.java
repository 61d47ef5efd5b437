/*
 * Contract for one connection: its addresses, server port, closing, request counters and keyed
 * object lookup.
 */
package qhs.interfaces;

public interface Connection {

    char[] getServerAddress();

    int getServerPort();

    char[] getClientAddress();

    void close(boolean clear);

    int getRequestedTimes();

    int getRequestMaxTimes();

    void incRequestMaxTimes(int times);

    Object getObject(char[] key);

}
