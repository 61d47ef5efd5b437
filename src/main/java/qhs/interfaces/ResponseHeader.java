/*
 * Response header whose name and value are available as Strings or written into a byte array at an
 * offset, plus a config value and a write type.
 */
package qhs.interfaces;

public interface ResponseHeader {

    String getName();

    int getName(byte[] bytes, int offset);

    String getValue();

    int getValue(byte[] bytes, int offset);

    String getConfigValue();

    boolean getWriteType();

}
