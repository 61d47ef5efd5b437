/*
 * Encodes the increment through windowUpdateEncoder for id 0 and, if id is positive, again for
 * that id, logs each when debugging is on, then sends the buffer in one socket write.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferWriter;
import qhs.codec.Checker;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

public class WindowUpdateSender implements BufferWriter {

    private final Checker windowUpdateEncoder = new UnsignedLengthWriter();

    @Override
    public boolean sendWindowUpdate(int id, int increment, Socket socket, ByteBuffer buffer,
            DebugOutputer debug, DebugStringCreater debugString) {
        buffer.clear();
        windowUpdateEncoder.writeFrame(buffer, 0, increment);
        // Zero or negative ids send only the id 0 entry.
        if (0 < id) {
            windowUpdateEncoder.writeFrame(buffer, id, increment);
        }
        if (null != debug.get()) {
            long threadId = Thread.currentThread().getId();
            debug.outputSendingFrame(threadId, debugString.createWINDOW_UPDATEFrameDebugString(0, 0, increment));
            if (0 < id) {
                debug.outputSendingFrame(threadId, debugString.createWINDOW_UPDATEFrameDebugString(0, id, increment));
            }
        }
        // need is read before flip, which sets position 0 and limit need; any shorter socket write
        // returns false without retrying.
        int need = buffer.position();
        buffer.flip();
        if (need != socket.write(buffer)) {
            return false;
        }
        return true;
    }

}
