/*
 * Handles one frame held in buffer b for a socket, identified by request and buffer IDs, with
 * debug helpers passed in.
 */
package qhs.codec;

import java.nio.ByteBuffer;

import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

public interface FrameHandler
{
	public void handleFrame(int requestID,int bufferID,Socket socket,ByteBuffer b,
			DebugOutputer debugOutputer,DebugStringCreater stringCreater);
}
