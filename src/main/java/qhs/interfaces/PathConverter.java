/*
 * Works on a byte path up to a given end: check, reduce, convert and report an error code string.
 */
package qhs.interfaces;

public interface PathConverter {

    boolean check(byte[] path, int contentEnd);

    int reduce(byte[] path, int contentEnd);

    void convert(byte[] path, int length);

    String getErrorCodeString();

}
