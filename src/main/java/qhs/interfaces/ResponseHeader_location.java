/*
 * Location header whose value is set up from a byte-array path.
 */
package qhs.interfaces;

public interface ResponseHeader_location extends ResponseHeader {

    void setup(byte[] path);

}
