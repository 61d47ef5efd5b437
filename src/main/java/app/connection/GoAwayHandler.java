/*
 * Encodes a GOAWAY frame with the given last stream id and error code into the caller's buffer,
 * logs it when the outputer has a target, then writes the frame to the socket and closes the
 * socket channel. One encoder is built per handler and reused on every call.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferMatcher2;
import qhs.codec.FrameHandler;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

public class GoAwayHandler implements FrameHandler
{
    
    private final BufferMatcher2 goAwayEncoder;
    
    public GoAwayHandler()
    {
        super();
        
        goAwayEncoder = new PacketWriter();
    }

    @Override
    public void handleFrame(
        final int lastStreamId, 
        final int errorCode, 
        final Socket socket, 
        final ByteBuffer packetBuf, 
        final DebugOutputer outputer,
        final DebugStringCreater strCreater
    )
    {
        // Clearing starts the frame at index zero of the shared buffer.
        packetBuf.clear();
        
        goAwayEncoder.writeFrame
        (
            packetBuf, 
            lastStreamId, 
            errorCode
        );
        
        if (outputer.get() != null)
            outputer.outputSendingFrame
            (
                Thread.currentThread().getId(),
                strCreater.createGOAWAYFrameDebugString
                (
                    0,
                    0, 
                    lastStreamId, 
                    errorCode, 
                    0
                )
            );
        
        // Flip caps the limit at the bytes just written, so only this frame is sent.
        packetBuf.flip();
        socket.write(packetBuf);
        socket.closeSocketChannel();
    }
}
