/*
 * Content-Type header set up from a slice of a byte file path.
 */
package qhs.interfaces;

public interface ResponseHeader_content_type extends ResponseHeader {

    void setup(byte[] bytes, int filePathOffset, int filePathEnd);

}
