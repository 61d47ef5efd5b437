/*
 * Single-method hook that acts on a Socket passed in by the caller.
 */
package qhs.interfaces;

public interface ApplicationProtocolSetter {

    void set(Socket socket);

}
