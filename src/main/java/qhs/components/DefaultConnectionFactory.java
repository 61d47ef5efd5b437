/*
 * Creates a ConnectionContext on each call from name/value pairs, passing the caller's block flag,
 * initialRequestMaxTimes, sleepTime, socketTimeout and read/write buffer sizes through unchanged.
 */
package qhs.components;

import qhs.config.Objects;
import qhs.codec.ConnectionFactory;
import qhs.impl.ObjectPoolImpl;
import qhs.sys.ConnectionContext;
import qhs.sys.ConnectionContext_ObjectNames;
import qhs.sys.CurrentTimeImpl;
import qhs.sys.StartTimesImpl;

public class DefaultConnectionFactory implements ConnectionFactory {
    @Override
    public ConnectionContext createConnection(Objects.ConnectionSpecificObjectClass[] connectionSpecificObjectClasses, boolean block, int initialRequestMaxTimes, long sleepTime, long socketTimeout, int readBufferSize, int writeBufferSize) throws Throwable {
        // Each context gets its own ObjectPoolImpl built from the given classes and its own
        // StartTimesImpl on a new CurrentTimeImpl. The read and write buffer counts are fixed at
        // 200 whatever the arguments are.
        return new ConnectionContext(
            new Object[][]
                {
                    {ConnectionContext_ObjectNames.BLOCK, block},
                    {ConnectionContext_ObjectNames.CONNECTION_SPECIFIC_OBJECT_POOL, new ObjectPoolImpl(connectionSpecificObjectClasses)},
                    {ConnectionContext_ObjectNames.INITIAL_REQUEST_MAX_TIMES, initialRequestMaxTimes},
                    {ConnectionContext_ObjectNames.SLEEP_TIME, sleepTime},
                    {ConnectionContext_ObjectNames.SOCKET_TIMEOUT, socketTimeout},
                    {ConnectionContext_ObjectNames.START_TIMES, new StartTimesImpl(new CurrentTimeImpl())},
                    {ConnectionContext_ObjectNames.READ_BUFFER_COUNT, 200},
                    {ConnectionContext_ObjectNames.READ_BUFFER_SIZE, readBufferSize},
                    {ConnectionContext_ObjectNames.WRITE_BUFFER_COUNT, 200},
                    {ConnectionContext_ObjectNames.WRITE_BUFFER_SIZE, writeBufferSize}
                }
        );
    }
}
