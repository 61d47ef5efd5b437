package qhs.sys.jnio.impl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import qhs.interfaces.CloseListener;
import qhs.interfaces.Socket;
import qhs.interfaces.StartTimes;
import qhs.sys.ConnectionContext;

/**
 * 明文套接字：非阻塞的{@link SocketChannel}（ServerSocket的Block为true时是阻塞型的，写出没有超时）。
 * <p>
 * 读取不等待；写出时若通道暂时不可写则等待，最长为连接上下文的套接字超时时间，超时或出错时关闭连接。
 * 读到数据时更新休眠（空闲）开始时间，写出等待期间设置读写开始时间。
 * </p>
 */
public class PlainSocket implements Socket
{
	/**
	 * 附加对象不是连接上下文时的写出（TLS握手）超时（毫秒）。
	 */
	private static final long DEFAULT_TIMEOUT = 30000L;

	/**
	 * Protected so the TLS subclass can use the channel directly.
	 */
	protected final SocketChannel socketChannel;
	private final Object attachment;
	private final String serverAddress;
	private final int serverPort;
	private final String clientAddress;
	/**
	 * Set from other threads and read without the lock.
	 */
	private volatile CloseListener closeListener = null;
	private volatile StartTimes startTimes = null;
	/**
	 * Guarded by this; changes only from false to true.
	 */
	private boolean closed = false;
	private java.nio.channels.Selector writeSelector = null;

	public PlainSocket(SocketChannel socketChannel, Object attachment) throws Exception
	{
		this.socketChannel = socketChannel;
		this.attachment = attachment;
		// 地址在构造时取得，关闭后仍可读取。
		InetSocketAddress local = (InetSocketAddress) socketChannel.getLocalAddress();
		InetSocketAddress remote = (InetSocketAddress) socketChannel.getRemoteAddress();
		this.serverAddress = local.getAddress().getHostAddress();
		this.serverPort = local.getPort();
		this.clientAddress = remote.getAddress().getHostAddress();
	}

	@Override
	public int read(ByteBuffer dst)
	{
		if (isClosed())
			return -1;
		try
		{
			// A non-blocking channel returns 0 when no data is waiting.
			int n = socketChannel.read(dst);
			if (n > 0)
			{
				StartTimes st = startTimes;
				if (st != null)
					st.updateSleepStartTime();
			}
			// End of stream and any other negative count both become -1.
			return n < 0 ? -1 : n;
		}
		catch (Throwable e)
		{
			// A failed read reports -1 but does not close the connection.
			return -1;
		}
	}

	protected long getTimeout()
	{
		if (attachment instanceof ConnectionContext)
			return ((ConnectionContext) attachment).socketTimeout;
		return DEFAULT_TIMEOUT;
	}

	@Override
	public int write(ByteBuffer src)
	{
		if (isClosed())
			return -1;
		StartTimes st = startTimes;
		int total = 0;
		try
		{
			long timeout = getTimeout();
			// Reset on every write that makes progress, so the timeout limits the time without
			// progress, not the total time.
			long last = System.currentTimeMillis();
			while (src.hasRemaining())
			{
				int n = socketChannel.write(src);
				if (n > 0)
				{
					total += n;
					last = System.currentTimeMillis();
					continue;
				}
				// 通道暂时不可写（对端未读取），等待可写。
				if (st != null && st.getReadWriteStartTime() == 0L)
					st.updateReadWriteStartTime();
				// With a timeout of 0, the first write that makes no progress fails.
				if (System.currentTimeMillis() - last >= timeout)
					throw new Exception("写出超时。");
				// Checked under the lock that closeSocketChannel holds, so no selector is opened
				// after close.
				synchronized (this)
				{
					if (closed)
						return -1;
					if (writeSelector == null)
					{
						writeSelector = java.nio.channels.Selector.open();
						// Registered once and kept until the socket closes.
						socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
					}
				}
				// Waits at most 100 ms per round, so the timeout and a close are noticed promptly.
				writeSelector.select(Math.min(100L, timeout));
				// Selected keys must be cleared, or the next select would not report the key
				// again.
				writeSelector.selectedKeys().clear();
			}
			return total;
		}
		catch (Throwable e)
		{
			// 写出失败或超时：关闭连接（对方可能已收到不完整的帧）。
			closeSocketChannel();
			return -1;
		}
		finally
		{
			// The stall time is cleared on every exit, so it is never counted after write returns.
			if (st != null)
				st.clearReadWriteStartTime();
		}
	}

	@Override
	public boolean hasBufferedData()
	{
		return false;
	}

	@Override
	public void closeSocketChannel()
	{
		synchronized (this)
		{
			if (closed)
				return;
			// Only the first call gets past this point, so the channel is closed and the listener
			// notified once.
			closed = true;
			try
			{
				socketChannel.close();
			}
			catch (Throwable e)
			{
				;
			}
			if (writeSelector != null)
			{
				try
				{
					writeSelector.close();
				}
				catch (Throwable e)
				{
					;
				}
			}
		}
		// 最后通知关闭监听器（释放连接槽位）。
		CloseListener cl = closeListener;
		// Called outside the lock, so the listener can call back into this socket.
		if (cl != null)
		{
			try
			{
				cl.closedSocket(this);
			}
			catch (Throwable e)
			{
				;
			}
		}
	}

	@Override
	public synchronized boolean isClosed()
	{
		return closed;
	}

	@Override
	public boolean isSSLSocket()
	{
		return false;
	}

	@Override
	public SocketChannel getSocketChannel()
	{
		return socketChannel;
	}

	@Override
	public Object attachment()
	{
		return attachment;
	}

	@Override
	public void setCloseListener(CloseListener closeListener)
	{
		this.closeListener = closeListener;
	}

	@Override
	public void setStartTimes(StartTimes startTimes)
	{
		this.startTimes = startTimes;
	}

	@Override
	public String getServerAddress()
	{
		return serverAddress;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	@Override
	public String getClientAddress()
	{
		return clientAddress;
	}
}
