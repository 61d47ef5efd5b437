/*
 * Forwards every Connection call unchanged to a wrapped Connection, so addresses, closing, request
 * counters and keyed lookups all act on the wrapped object.
 */
package qhs.impl.outer;

public class Connection implements qhs.interfaces.Connection {

    /**
     * Target of every delegated call; it is final and set only in the constructor, so a null
     * argument only shows up as an exception when a method is first called.
     */
    private final qhs.interfaces.Connection cn;

    public Connection(qhs.interfaces.Connection cn) {
        this.cn = cn;
    }

    @Override
    public char[] getServerAddress() {
        return cn.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return cn.getServerPort();
    }

    @Override
    public char[] getClientAddress() {
        return cn.getClientAddress();
    }

    @Override
    public void close(boolean clear) {
        cn.close(clear);
    }

    @Override
    public int getRequestedTimes() {
        return cn.getRequestedTimes();
    }

    @Override
    public int getRequestMaxTimes() {
        return cn.getRequestMaxTimes();
    }

    @Override
    public void incRequestMaxTimes(int maxTimes) {
        cn.incRequestMaxTimes(maxTimes);
    }

    @Override
    public Object getObject(char[] key) {
        return cn.getObject(key);
    }

}
