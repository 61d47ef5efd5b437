/*
 * Debug callbacks for outgoing responses: one for each header written into the header block, and
 * one for each HEADERS, CONTINUATION or DATA frame sent, with its stream id, end flags and length.
 */
package qhs.interfaces;

public interface ResponseDebugListener {

    void wroteHeaderOnHeaderBlock(String name, String value);

    void sendingHEADERFrame(int streamId, boolean endHeaders, boolean endStream, int length);

    void sendingCONTINUATIONFrame(int streamId, boolean endHeaders, boolean endStream, int length);

    void sendingDATAFrame(int streamId, boolean endStream, int length);

}
