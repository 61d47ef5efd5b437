package qhs.codec;

import qhs.config.Objects;
import qhs.sys.ConnectionContext;

/**
 * 连接工厂：创建一个连接上下文。
 */
public interface ConnectionFactory
{
	public ConnectionContext createConnection(Objects.ConnectionSpecificObjectClass[] connectionSpecificObjectClasses,
			boolean block, int initialRequestMaxTimes, long sleepTime, long socketTimeout,
			int readBufferSize, int writeBufferSize) throws Throwable;
}
