package qhs.interfaces;

/**
 * 服务器套接字通道（包装java.nio的服务器套接字通道、套接字创建器和非活动连接队列）。
 */
public interface ServerSocketChannel
{
	/**
	 * The underlying java.nio channel, for registration with a selector.
	 */
	public java.nio.channels.ServerSocketChannel getServerSocketChannel();

	/**
	 * 接受一个待处理的连接。
	 * @param acceptListener 接受监听器
	 * @param serverSocketIdx 服务器套接字序号
	 * @return 没有待处理的连接时返回false，否则返回true（包括连接被拒绝的情况）。
	 */
	public boolean accept(AcceptListener acceptListener, int serverSocketIdx);
}
