package app.connection;

import qhs.interfaces.LogFileWriter;
import qhs.interfaces.Socket;
import qhs.sys.ConnectionContext;
import qhs.sys.ExceptionOutputer;

/**
 * 连接池：一个工作者负责的连接上下文；服务器停止时关闭其中仍打开的套接字
 * （经由{@link Socket#closeSocketChannel()}，从而释放槽位并清除连接特定对象）。
 */
public class ConnectionSpecificPool
{
	private final LogFileWriter logFileWriter;
	private ConnectionContext[] connections = new ConnectionContext[0];

	public ConnectionSpecificPool(final LogFileWriter logFileWriter)
	{
		this.logFileWriter = logFileWriter;
	}

	public synchronized void setConnections(final ConnectionContext[] connections)
	{
		// The array is copied, so later changes by the caller to its own array do not change which
		// contexts closeAll walks.
		this.connections = connections.clone();
	}

	/**
	 * 关闭所有仍打开的套接字。
	 */
	public synchronized void closeAll()
	{
		for(final ConnectionContext cc : connections)
		{
			final Socket socket = cc.getSocket();
			if(socket == null || socket.isClosed())
			{
				continue;
			}
			// A socket that fails to close is logged and skipped, so the remaining sockets are
			// still closed.
			try
			{
				socket.closeSocketChannel();
			}
			catch(final Throwable e)
			{
				if(logFileWriter != null)
				{
					logFileWriter.write("错误：尝试关闭套接字时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(e));
				}
			}
		}
	}
}
