/*
 * Last-Modified header set up from a long time value.
 */
package qhs.interfaces;

public interface ResponseHeader_last_modified extends ResponseHeader {

    void setup(long time);

}
