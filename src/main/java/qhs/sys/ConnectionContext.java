/*
 * Holds the state of one connection. It has fixed settings read once from a table of name/value
 * pairs, counters for requests and queued bytes, the socket, request and response DynamicTables,
 * queue and list nodes, and a pooled buffer. Accessors for the closed flag, request counters,
 * socket and queued bytes are synchronized, while the public mutable fields are read and written
 * directly. clear restores the changeable state to its starting values so the same object can
 * serve a new connection, leaving the final settings as built.
 */
package qhs.sys;

import qhs.codec.ResettableBuffer;
import qhs.connection.DynamicTable;
import qhs.connection.ResettableBufferImpl;
import qhs.impl.ConnectionStatistics;
import qhs.interfaces.ObjectPool;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.Socket;
import qhs.interfaces.StartTimes;
import qhs.utils.DoublyLinkedList;

public class ConnectionContext {

    /**
     * Builds the type-mismatch message for a setting from the expected class's canonical name.
     */
    private static String getErrorMessage(
            Class cls
    )
    {
        return ""
                +"\u5bf9\u8c61\u4e0d\u5c5e\u4e8e\u201c"
                +cls.getCanonicalName()
                +"\u201d\u7c7b\u578b";
    }

    public final boolean block;

    /**
     * Node handles for this context in object queues and doubly linked lists; none of them is set
     * in this class.
     */
    public ObjectQueue.Node<ConnectionContext> inactiveQueueNode = null;

    public ObjectQueue.Node<ConnectionContext> activeQueueNode = null;

    public DoublyLinkedList.Node<ConnectionContext> node_inactive = null;

    public DoublyLinkedList.Node<ConnectionContext> node_active = null;

    public final ConnectionStatistics stats = new ConnectionStatistics();

    public final ObjectPool connectionSpecificObjectPool;

    public final long sleepTime;

    public final long socketTimeout;

    public final int initialRequestMaxTimes;

    public final StartTimes startTimes;

    public final DynamicTable requestDynamicTable;

    public final DynamicTable responseDynamicTable;

    public long lastRequestTime = 0L;

    public int readStartTime = -1;

    public int lastStreamId = -1;

    /**
     * Starts at 16384 and is restored to it by clear.
     */
    public int peerMaxFrameSize = 16384;

    public final ResettableBuffer pooledBuffer = new ResettableBufferImpl();

    public long lastSleepTime = 0L;

    /** 连接在帧层的状态（见ConnectionState.of）。 */
    public final ConnectionState connectionState = new ConnectionState();

    /**
     * Running total that canAddBytes grows and that resetBytesQueued or clear sets back to zero.
     */
    private long bytesQueued = 0L;

    /**
     * Adds a positive count to the total, then reports whether the total is still under 2048; a
     * zero or negative count only checks. A rejected count stays in the total: adding 1500 and
     * then 600 gives 2100, so the second call returns false, and later calls keep returning false
     * until a reset.
     */
    public synchronized boolean canAddBytes(
            long count
    )
    {
        if( 0L < count )
        {
            bytesQueued += count;
        }

        if( bytesQueued >= 2048L )
        {
            return false;
        }

        return true;
    }

    public synchronized void resetBytesQueued()
    {
        bytesQueued = 0L;
    }

    public synchronized long getBytesQueued()
    {
        return bytesQueued;
    }

    private boolean connectionClosed = false;

    private int requestMaxTimes = 0;

    private int requestedTimes = 0;

    private Socket socket = null;

    public boolean reusable = true;

    /**
     * Each non-null row of objects is a pair: an Integer setting name at index 0 and its value at
     * index 1. A row with a non-Integer name or a value of the wrong type throws an Exception, and
     * a row shorter than two elements throws ArrayIndexOutOfBoundsException. Names that match no
     * branch are skipped, and settings not given keep the defaults below.
     */
    public ConnectionContext(
            Object[][] objects
    ) throws Exception
    {
        if( objects == null )
        {
            throw new NullPointerException( "objs == null" );
        }

        Object o;

        boolean blockValue = false;

        ObjectPool connectionSpecificObjectPoolValue = null;

        // Defaults: an initial request limit of 600, 30000 for both sleep time and socket timeout,
        // and 100 buffers of 4096 for both the read and the write table.
        int initialRequestMaxTimesValue = 600;

        long sleepTimeValue = 30000L;

        long socketTimeoutValue = 30000L;

        StartTimes startTimesValue = null;

        int readBufferSizeValue = 4096;

        int readBufferCountValue = 100;

        int writeBufferSizeValue = 4096;

        int writeBufferCountValue = 100;

        // A later row for the same name overwrites an earlier one.
        for( int i = 0; i < objects.length; i ++ )
        {
            if( objects[i] == null )
            {
                continue ;
            }

            o = objects[i][0];

            if( o instanceof Integer == false )
            {
                throw new Exception(
                        "objs[" + i + "][0]"
                            + "\u5143\u7d20\u503c\u4e0d\u5c5e\u4e8ejava.lang.Integer\u7c7b\u578b\u3002"
                );
            }

            int objName = ( (Integer) o ).intValue();

            o = objects[i][1];

            if( objName == ConnectionContext_ObjectNames.BLOCK )
            {
                if( Boolean.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Boolean.class ) );
                }

                blockValue = (Boolean) o;
            }
            else if( objName == ConnectionContext_ObjectNames.CONNECTION_SPECIFIC_OBJECT_POOL )
            {
                if( ObjectPool.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( ObjectPool.class ) );
                }

                connectionSpecificObjectPoolValue = (ObjectPool) o;
            }
            else if( objName == ConnectionContext_ObjectNames.INITIAL_REQUEST_MAX_TIMES )
            {
                if( Integer.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Integer.class ) );
                }

                initialRequestMaxTimesValue = (Integer) o;
            }
            else if( objName == ConnectionContext_ObjectNames.READ_BUFFER_COUNT )
            {
                if( Integer.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Integer.class ) );
                }

                readBufferCountValue = (Integer) o;
            }
            else if( objName == ConnectionContext_ObjectNames.WRITE_BUFFER_COUNT )
            {
                if( Integer.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Integer.class ) );
                }

                writeBufferCountValue = (Integer) o;
            }
            else if( objName == ConnectionContext_ObjectNames.READ_BUFFER_SIZE )
            {
                if( Integer.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Integer.class ) );
                }

                readBufferSizeValue = (Integer) o;
            }
            else if( objName == ConnectionContext_ObjectNames.WRITE_BUFFER_SIZE )
            {
                if( Integer.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Integer.class ) );
                }

                writeBufferSizeValue = (Integer) o;
            }
            else if( objName == ConnectionContext_ObjectNames.SLEEP_TIME )
            {
                if( Long.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Long.class ) );
                }

                sleepTimeValue = (Long) o;
            }
            else if( objName == ConnectionContext_ObjectNames.SOCKET_TIMEOUT )
            {
                if( Long.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( Long.class ) );
                }

                socketTimeoutValue = (Long) o;
            }
            else if( objName == ConnectionContext_ObjectNames.START_TIMES )
            {
                if( StartTimes.class.isInstance( o ) == false )
                {
                    throw new Exception( getErrorMessage( StartTimes.class ) );
                }

                startTimesValue = (StartTimes) o;
            }
        }

        this.block = blockValue;

        this.connectionSpecificObjectPool = connectionSpecificObjectPoolValue;

        this.initialRequestMaxTimes = initialRequestMaxTimesValue;

        // The current limit starts at the initial limit and grows only through incRequestMaxTimes.
        this.requestMaxTimes = this.initialRequestMaxTimes;

        this.sleepTime = sleepTimeValue;

        this.socketTimeout = socketTimeoutValue;

        this.startTimes = startTimesValue;

        // The read settings size the request table, and the write settings size the response
        // table.
        this.requestDynamicTable = new DynamicTable(
                readBufferSizeValue,
                readBufferCountValue
        );

        this.responseDynamicTable = new DynamicTable(
                writeBufferSizeValue,
                writeBufferCountValue
        );

        this.readStartTime = -1;

        this.lastStreamId = -1;
    }

    public synchronized Socket getSocket()
    {
        return socket;
    }

    /**
     * A non-null socket is given this context's startTimes, which may be null.
     */
    public synchronized void setSocket(
            Socket socket
    )
    {
        this.socket = socket;

        if( this.socket != null )
        {
            this.socket.setStartTimes( this.startTimes );
        }
    }

    public synchronized boolean getConnectionClosedStatus()
    {
        return connectionClosed;
    }

    public synchronized void setConnectionClosedStatus()
    {
        connectionClosed = true;
    }

    public synchronized int getRequestedTimes()
    {
        return requestedTimes;
    }

    public synchronized void incRequestedTimes()
    {
        this.requestedTimes ++;
    }

    public synchronized int getRequestMaxTimes()
    {
        return this.requestMaxTimes;
    }

    /**
     * Accepts 1 to 1000 per call and caps the sum at 1000; for example 600 plus 500 gives 1100,
     * which is stored as 1000. A value outside that range throws IllegalArgumentException and
     * changes nothing.
     */
    public synchronized void incRequestMaxTimes(
            int times
    )
    {
        if( times <= 0 )
        {
            throw new IllegalArgumentException( "times <= 0" );
        }

        if( times > 1000 ) // the maximum no more than 1000
        {
            throw new IllegalArgumentException( "times > 1000" );
        }

        this.requestMaxTimes += times;

        if( this.requestMaxTimes > 1000 )
        {
            this.requestMaxTimes = 1000;
        }
    }

    /**
     * Resets the request limit to the initial one, zeroes the counters, drops the socket and marks
     * the connection open and reusable. It also calls clear on both tables, reset on the pooled
     * buffer, and clears both start times. Final settings such as block, the timeouts and the
     * object pool stay as built.
     */
    public synchronized void clear()
    {
        this.connectionClosed = false;

        this.requestMaxTimes = this.initialRequestMaxTimes;

        this.requestedTimes = 0;

        this.socket = null;

        this.lastRequestTime = 0L;

        this.readStartTime = -1;

        this.lastStreamId = -1;

        this.peerMaxFrameSize = 16384;

        this.bytesQueued = 0L;

        this.reusable = true;

        this.lastSleepTime = 0L;

        this.requestDynamicTable.clear();

        this.responseDynamicTable.clear();

        this.pooledBuffer.reset();

        if( this.startTimes != null )
        {
            this.startTimes.clearReadWriteStartTime();

            this.startTimes.clearSleepStartTime();
        }
    }
}
