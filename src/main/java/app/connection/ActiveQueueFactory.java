/*
 * Implements QueueFactory by wrapping the given connection context array in a new
 * ActiveConnectionQueue.
 */
package app.connection;

import qhs.codec.QueueFactory;
import qhs.sys.ActiveConnectionQueue;
import qhs.sys.ConnectionContext;

/**
 * 创建新的连接索引队列
 *
 */
public class ActiveQueueFactory implements QueueFactory {
    @Override
    public ActiveConnectionQueue createQueue(ConnectionContext[] contexts) {
        return new ActiveConnectionQueue(contexts);
    }
}
