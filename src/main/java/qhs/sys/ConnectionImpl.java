/*
 * Exposes a ConnectionContext through the Connection interface. Addresses and the port come from
 * the context's socket, while the request counters and the object lookup are passed on to the
 * context. close either sends a frame through a GoAwayHandler or only marks the context closed.
 * setup must run first, since every other method reads the context it stores.
 */
package qhs.sys;

import java.nio.ByteBuffer;

import qhs.codec.FrameHandler;
import app.connection.GoAwayHandler;
import qhs.interfaces.Connection;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.DebugStringCreater;

public class ConnectionImpl implements Connection {

    /**
     * One handler per instance, reused by every close that sends a frame.
     */
    private final FrameHandler closer = new GoAwayHandler();

    private ConnectionContext context = null;

    private ByteBuffer buffer = null;

    private DebugOutputer debugOutputer = null;

    private DebugStringCreater debugStringCreater = null;

    public synchronized void setup(
            ConnectionContext context,
            ByteBuffer buffer,
            DebugOutputer debugOutputer,
            DebugStringCreater debugStringCreater
    )
    {
        this.context = context;

        this.buffer = buffer;

        this.debugOutputer = debugOutputer;

        this.debugStringCreater = debugStringCreater;
    }

    @Override
    public synchronized char[] getServerAddress()
    {
        // Each call builds a new char array from the socket's address string.
        return context.getSocket().getServerAddress().toCharArray();
    }

    @Override
    public synchronized int getServerPort()
    {
        return context.getSocket().getServerPort();
    }

    @Override
    public synchronized char[] getClientAddress()
    {
        return context.getSocket().getClientAddress().toCharArray();
    }

    @Override
    public synchronized void close(
            boolean sendCloseFrame
    )
    {
        // With a close frame the handler is given lastStreamId and zero; otherwise the connection is
        // only marked closed.
        if( sendCloseFrame == true )
        {
            closer.handleFrame(
                    context.lastStreamId,
                    0,
                    context.getSocket(),
                    buffer,
                    debugOutputer,
                    debugStringCreater
            );
        }
        else
        {
            context.setConnectionClosedStatus();
        }
    }

    @Override
    public synchronized int getRequestedTimes()
    {
        return context.getRequestedTimes();
    }

    @Override
    public synchronized int getRequestMaxTimes()
    {
        return context.getRequestMaxTimes();
    }

    @Override
    public synchronized void incRequestMaxTimes(int times)
    {
        context.incRequestMaxTimes(times);
    }

    @Override
    public synchronized Object getObject(char[] name)
    {
        // Requires that the context was built with a connection-specific object pool; otherwise
        // the field is null and this throws NullPointerException.
        return context.connectionSpecificObjectPool.get(name);
    }
}
