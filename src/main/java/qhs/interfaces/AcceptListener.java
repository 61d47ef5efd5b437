package qhs.interfaces;

import java.nio.channels.SocketChannel;

/**
 * 接受监听器。
 */
public interface AcceptListener
{
	/**
	 * accept方法返回null（没有待处理的连接）。
	 */
	public void acceptMethodReturnedNull(int serverSocketIdx);

	/**
	 * 接受连接时抛出异常。
	 */
	public void throwedException(int serverSocketIdx);

	/**
	 * 已接受的连接被关闭（没有空闲的连接槽位或创建套接字失败）。
	 */
	public void closeAcceptedSocket(SocketChannel socketChannel, int serverSocketIdx);

	/**
	 * Counterpart of the overload above for a connection held as a SocketFD.
	 */
	public void closeAcceptedSocket(SocketFD socketFd, int serverSocketIdx);

	/**
	 * 已创建套接字。
	 * @return 返回false时套接字被关闭。
	 */
	public boolean createdSocket(Socket socket);
}
