/*
 * Sec-WebSocket-Protocol header set up from a byte array of protocols.
 */
package qhs.interfaces;

public interface ResponseHeader_sec_websocket_protocol extends ResponseHeader {

    void setup(byte[] protocols);

}
