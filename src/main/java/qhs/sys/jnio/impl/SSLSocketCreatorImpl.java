package qhs.sys.jnio.impl;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

import qhs.interfaces.Socket;
import qhs.interfaces.SocketCreator;

/**
 * TLS套接字创建器：以服务器套接字的SSL上下文和是否验证客户端创建TLS套接字。
 */
public class SSLSocketCreatorImpl implements SocketCreator
{
	private final SSLContext sslContext;
	private final boolean authClient;

	public SSLSocketCreatorImpl(SSLContext sslContext, boolean authClient)
	{
		this.sslContext = sslContext;
		this.authClient = authClient;
	}

	@Override
	public Socket createSocket(SocketChannel socketChannel, Object attachment) throws Throwable
	{
		return new SSLSocketImpl(socketChannel, attachment, sslContext, authClient);
	}
}
