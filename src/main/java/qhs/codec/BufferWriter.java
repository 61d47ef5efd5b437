package qhs.codec;

import java.nio.ByteBuffer;

import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

/**
 * Sends a WINDOW_UPDATE for the connection and, for a positive stream id, one for that stream.
 */
public interface BufferWriter {

	boolean sendWindowUpdate(int streamId, int increment, Socket socket, ByteBuffer buffer, DebugOutputer debug, DebugStringCreater str);

}
