package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferMatcher;
import qhs.codec.FrameHandler;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;
import qhs.interfaces.Socket;

/**
 * 每个线程的帧处理器（ThreadAllContext的FRAME_HANDLER）：发送一个RST_STREAM帧，连接保持打开。
 * handleFrame的两个整数为流ID和错误码。
 */
public class HrtContextHolder implements FrameHandler
{
    private final BufferMatcher rstStreamEncoder = new IntValueWriter();

    @Override
    public void handleFrame(
        final int streamId,
        final int errorCode,
        final Socket socket,
        final ByteBuffer packetBuf,
        final DebugOutputer outputer,
        final DebugStringCreater strCreater
    )
    {
        // Anything left in the buffer is discarded before the frame is written.
        packetBuf.clear();

        // If the encoder cannot write the frame, nothing is logged or sent.
        if (!rstStreamEncoder.writeFrame(packetBuf, streamId, errorCode))
            return;

        if (outputer.get() != null)
            outputer.outputSendingFrame
            (
                Thread.currentThread().getId(),
                strCreater.createRST_STREAMFrameDebugString(streamId, errorCode)
            );

        // Flipping sets the limit to the end of the written frame, so write sends exactly that
        // frame.
        packetBuf.flip();
        socket.write(packetBuf);
    }
}
