/*
 * Extends HTTPResponse with stream control: a debug listener, starting a stream on a socket with
 * codec, statistics, stream id and send window, sending ByteBuffer data, finishing, state queries
 * and turning push on or off.
 */
package qhs.interfaces;

import java.nio.ByteBuffer;

import qhs.codec.Codec;
import qhs.impl.ConnectionStatistics;

public interface HTTPResponse2 extends HTTPResponse {

    void setDebugListener(ResponseDebugListener listener);

    ResponseDebugListener getDebugListener();

    void startStream(Socket socket, Codec codec, ConnectionStatistics statistics,
                     int streamId, int sendWindowSize);

    void sendData(ByteBuffer buffer, boolean endStream) throws Exception;

    void finishStream() throws Exception;

    boolean isHeaderBlockSent();

    boolean isStreamClosed();

    void setPushEnabled(boolean enabled);

}
