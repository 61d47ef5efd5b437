package qhs.interfaces;

/**
 * Callbacks that report header lines and frames as a response is written.
 */
public interface ResponseDebugListener {

    void wroteHeaderOnHeaderBlock(String name, String value);

    void sendingHEADERFrame(int streamId, boolean endStream, boolean endHeaders, int padding);

    void sendingCONTINUATIONFrame(int streamId, boolean endStream, boolean endHeaders, int padding);

    void sendingDATAFrame(int streamId, boolean endStream, int padding);

}
