/*
 * Date header whose value is set up from a long time value.
 */
package qhs.interfaces;

public interface ResponseHeader_date extends ResponseHeader {

    void setup(long time);

}
