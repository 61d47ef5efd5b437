package qhs.interfaces;

import java.nio.channels.SocketChannel;

/**
 * 套接字创建器：把已接受的非阻塞通道包装为{@link Socket}（明文或TLS）。
 */
public interface SocketCreator
{
	/**
	 * @param socketChannel 已接受的非阻塞套接字通道
	 * @param attachment 附加对象（连接上下文）
	 */
	public Socket createSocket(SocketChannel socketChannel, Object attachment) throws Throwable;
}
