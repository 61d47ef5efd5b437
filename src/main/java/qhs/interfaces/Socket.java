package qhs.interfaces;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 已接受的客户端套接字（明文或TLS）。
 * <p>
 * 底层通道为非阻塞的{@link SocketChannel}。{@link #closeSocketChannel()}是释放连接槽位的唯一途径：
 * 它关闭通道后调用{@link CloseListener#closedSocket(Socket)}一次。
 * </p>
 */
public interface Socket
{
	/**
	 * 读取数据，不等待。
	 * @return 读取的字节数；没有可读数据时返回0；对端关闭或出错时返回-1。
	 */
	public int read(ByteBuffer dst);

	/**
	 * 写出缓冲区中全部剩余的字节（必要时等待通道可写，最长为连接的套接字超时时间）。
	 * @return 写出的字节数；出错时返回-1（此时套接字已关闭）。
	 */
	public int write(ByteBuffer src);

	/**
	 * 套接字内部是否还有已读入但未交给调用者的数据（TLS解密后的数据）。明文套接字总是返回false。
	 */
	public boolean hasBufferedData();

	/**
	 * 关闭套接字通道，然后通知关闭监听器；重复调用不起作用。
	 */
	public void closeSocketChannel();

	/**
	 * True once closeSocketChannel() has run; a failed write() also leaves the socket closed.
	 */
	public boolean isClosed();

	public boolean isSSLSocket();

	/**
	 * 底层通道，供可读数据检测器注册到自己的选择器上。
	 */
	public SocketChannel getSocketChannel();

	/**
	 * 附加对象（连接上下文）。
	 */
	public Object attachment();

	/**
	 * Set before the socket can be closed: closeSocketChannel() notifies the listener only once.
	 */
	public void setCloseListener(CloseListener closeListener);

	public void setStartTimes(StartTimes startTimes);

	public String getServerAddress();

	public int getServerPort();

	/**
	 * Address of the connected client, as text.
	 */
	public String getClientAddress();
}
