package qhs.sys.jnio.impl;

import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

import qhs.interfaces.AcceptListener;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.Socket;
import qhs.interfaces.SocketCreator;
import qhs.sys.ConnectionContext;

/**
 * 服务器套接字通道：接受连接，从非活动连接队列取出一个空闲的连接上下文，
 * 用套接字创建器创建套接字并交给接受监听器。没有空闲的连接上下文时拒绝（关闭）该连接。
 */
public class ServerSocketChannelImpl implements qhs.interfaces.ServerSocketChannel
{
	private final java.nio.channels.ServerSocketChannel serverSocketChannel;
	private final SocketCreator socketCreator;
	private final ObjectQueue<ConnectionContext> inactiveQueue;

	public ServerSocketChannelImpl(java.nio.channels.ServerSocketChannel serverSocketChannel, SocketCreator socketCreator, ObjectQueue<ConnectionContext> inactiveQueue)
	{
		this.serverSocketChannel = serverSocketChannel;
		this.socketCreator = socketCreator;
		this.inactiveQueue = inactiveQueue;
	}

	@Override
	public java.nio.channels.ServerSocketChannel getServerSocketChannel()
	{
		return serverSocketChannel;
	}

	private static void close(SocketChannel socketChannel)
	{
		try
		{
			socketChannel.close();
		}
		catch (Throwable e)
		{
			;
		}
	}

	/**
	 * Returns true whenever a connection was taken, whether it was handed over or closed. Returns
	 * false only when accept threw or returned null, which a non-blocking channel does when
	 * nothing is pending.
	 */
	@Override
	public boolean accept(AcceptListener acceptListener, int serverSocketIdx)
	{
		SocketChannel socketChannel;
		try
		{
			socketChannel = serverSocketChannel.accept();
		}
		catch (Throwable e)
		{
			acceptListener.throwedException(serverSocketIdx);
			return false;
		}
		if (socketChannel == null)
		{
			acceptListener.acceptMethodReturnedNull(serverSocketIdx);
			return false;
		}
		// 连接数已达到上限：拒绝。
		ObjectQueue.Node<ConnectionContext> node = inactiveQueue.get();
		// No node was taken here, so the connection is closed and nothing goes back to the queue.
		if (node == null)
		{
			close(socketChannel);
			acceptListener.closeAcceptedSocket(socketChannel, serverSocketIdx);
			return true;
		}
		Socket socket = null;
		try
		{
			// 连接上下文的block（ServerSocket的Block属性）：已接收的连接是否为阻塞型。
			socketChannel.configureBlocking(node.getObject().block);
			// Disables Nagle's algorithm on every accepted connection, so small writes go out
			// without waiting to be coalesced.
			socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, Boolean.TRUE);
			socket = socketCreator.createSocket(socketChannel, node.getObject());
			// true means the listener now owns the socket and the slot. On false, or on any
			// exception above, the node is put back below.
			if (acceptListener.createdSocket(socket))
			{
				return true;
			}
		}
		catch (Throwable e)
		{
			;
		}
		// 套接字没有交给连接（未设置关闭监听器），槽位在这里直接放回。
		close(socketChannel);
		inactiveQueue.put(node);
		// Reported after the close, so the listener always receives an already closed channel.
		acceptListener.closeAcceptedSocket(socketChannel, serverSocketIdx);
		return true;
	}
}
