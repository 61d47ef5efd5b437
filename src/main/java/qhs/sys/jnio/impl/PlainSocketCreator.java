package qhs.sys.jnio.impl;

import java.nio.channels.SocketChannel;

import qhs.interfaces.Socket;
import qhs.interfaces.SocketCreator;

/**
 * 明文套接字创建器。
 */
public class PlainSocketCreator implements SocketCreator
{
	@Override
	public Socket createSocket(SocketChannel socketChannel, Object attachment) throws Throwable
	{
		return new PlainSocket(socketChannel, attachment);
	}
}
