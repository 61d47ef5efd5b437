package qhs.codec;

import java.nio.ByteBuffer;

import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

/**
 * Writes a buffer to a socket for a given request and slot.
 */
public interface BufferWriter {

	boolean writeBuffer(int requestId, int index, Socket socket, ByteBuffer buffer, DebugOutputer debug, DebugStringCreater str);

}
