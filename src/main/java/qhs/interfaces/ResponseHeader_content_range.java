/*
 * Content-Range header set up from the range start, range end and file length.
 */
package qhs.interfaces;

public interface ResponseHeader_content_range extends ResponseHeader {

    void setup(long startOfRange, long endOfRange, long fileLength);

}
