/*
 * Sec-WebSocket-Version header type that adds no members to ResponseHeader.
 */
package qhs.interfaces;

public interface ResponseHeader_sec_websocket_version extends ResponseHeader {
}
