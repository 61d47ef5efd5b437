/*
 * Shutdown hook with an initialize step, a ServerStatus setter, a boolean check and finish.
 */
package qhs.interfaces;

public interface Shutdown {

    void initialize() throws Throwable;

    void setServerStatus(ServerStatus serverStatus);

    boolean check();

    void finish();

}
