/*
 * ETag header set up from the last-modified time and the file length.
 */
package qhs.interfaces;

public interface ResponseHeader_etag extends ResponseHeader {

    void setup(long lastModified, long fileLength);

}
