/*
 * Link header whose value is built by appending path parts and can be cleared.
 */
package qhs.interfaces;

public interface ResponseHeader_link extends ResponseHeader {

    void appendValuePart(byte[] path);

    void clearValue();

}
