package qhs.sys.jnio.impl;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import qhs.interfaces.SSLEngine;

/**
 * TLS套接字：在非阻塞（或阻塞型，见PlainSocket）的套接字通道上，由javax.net.ssl.SSLEngine握手、加密和解密。
 * <p>
 * 握手在读写时进行：读取不等待，握手未完成或TLS记录不完整时返回0；写出前先完成握手
 * （等待对端，最长为连接上下文的套接字超时时间）。密文经由明文套接字读写。
 * </p>
 */
public class SSLSocketImpl extends PlainSocket
{
	/**
	 * Zero capacity; used for handshake and close wraps, which carry no application data.
	 */
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final javax.net.ssl.SSLEngine sslEngine;
	/** 已收到、尚未解密的密文（写模式）。 */
	private ByteBuffer netIn;
	/** 已加密、尚未写出的密文（写模式）。 */
	private ByteBuffer netOut;
	/** 已解密、尚未读取的数据（读模式）。 */
	private ByteBuffer appIn;
	private boolean inboundDone = false;

	public SSLSocketImpl(SocketChannel socketChannel, Object attachment, SSLContext sslContext, boolean authClient) throws Exception
	{
		super(socketChannel, attachment);
		this.sslEngine = sslContext.createSSLEngine();
		this.sslEngine.setUseClientMode(false);
		//是否验证客户端。
		this.sslEngine.setNeedClientAuth(authClient);
		this.netIn = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
		this.netOut = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
		this.appIn = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());
		// Flipped so appIn starts empty in read mode.
		this.appIn.flip();
	}

	/**
	 * ApplicationProtocolSetter_jdk11经由反射调用，在握手之前设置应用层协议。
	 */
	public SSLEngine getSSLEngine()
	{
		return () -> sslEngine;
	}

	private static ByteBuffer enlarge(ByteBuffer buffer, int size)
	{
		// At least doubles, e.g. capacity 16709 and a need of 16809 gives 33418. The buffer must
		// be in write mode, and the result is in write mode with the old data copied.
		ByteBuffer bigger = ByteBuffer.allocate(Math.max(size, buffer.capacity() * 2));
		buffer.flip();
		bigger.put(buffer);
		return bigger;
	}

	/**
	 * 加密src（握手、关闭时为空）并写出全部密文。
	 * @return 引擎的结果；写出失败时返回null。
	 */
	private SSLEngineResult wrap(ByteBuffer src) throws Exception
	{
		for (;;)
		{
			SSLEngineResult result = sslEngine.wrap(src, netOut);
			if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
			{
				// Grows while keeping ciphertext already in netOut.
				netOut = enlarge(netOut, sslEngine.getSession().getPacketBufferSize() + netOut.position());
				continue;
			}
			netOut.flip();
			int length = netOut.remaining();
			int n = super.write(netOut);
			netOut.clear();
			// A short write counts as failure; netOut is cleared in either case.
			return n == length ? result : null;
		}
	}

	/**
	 * 推进握手，或把已收到的密文解密到appIn；需要时从通道读取密文。
	 * @param wait 为true时，通道暂时没有数据就等待（握手未完成时写出用）。
	 * @return 1 有进展；0 通道暂时没有数据；-1 连接已关闭或出错。
	 */
	private int step(boolean wait) throws Exception
	{
		// Order: delegated tasks first, then handshake output, then unwrapping input.
		HandshakeStatus hs = sslEngine.getHandshakeStatus();
		if (hs == HandshakeStatus.NEED_TASK)
		{
			Runnable task;
			// Delegated tasks run on the calling thread.
			while ((task = sslEngine.getDelegatedTask()) != null)
				task.run();
			return 1;
		}
		if (hs == HandshakeStatus.NEED_WRAP)
		{
			SSLEngineResult result = wrap(EMPTY);
			return result == null || result.getStatus() == SSLEngineResult.Status.CLOSED ? -1 : 1;
		}
		// After close_notify or end of stream, nothing more is unwrapped.
		if (inboundDone)
			return -1;
		// Switches netIn to read mode and appIn to write mode for unwrap; the finally block
		// switches both back even if unwrap throws.
		netIn.flip();
		appIn.compact();
		SSLEngineResult result;
		try
		{
			result = sslEngine.unwrap(netIn, appIn);
		}
		finally
		{
			netIn.compact();
			appIn.flip();
		}
		switch (result.getStatus())
		{
		case OK:
			return 1;
		case BUFFER_OVERFLOW:
			// appIn is back in read mode here; compact to write mode, grow, then flip again.
			appIn.compact();
			appIn = enlarge(appIn, sslEngine.getSession().getApplicationBufferSize() + appIn.position());
			appIn.flip();
			return 1;
		case CLOSED:
			//对端发来关闭通知，回复关闭通知。
			inboundDone = true;
			if (sslEngine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)
				wrap(EMPTY);
			return -1;
		default: //BUFFER_UNDERFLOW：TLS记录不完整。
			// Grow only when full, because the record is larger than the buffer.
			if (!netIn.hasRemaining())
				netIn = enlarge(netIn, sslEngine.getSession().getPacketBufferSize() + netIn.position());
			long timeout = getTimeout();
			long start = System.currentTimeMillis();
			java.nio.channels.Selector readSelector = null;
			try
			{
				for (;;)
				{
					int n = super.read(netIn);
					// Any data or end of stream ends the step; the caller loops to unwrap again.
					if (n != 0)
					{
						if (n < 0)
							inboundDone = true;
						return n < 0 ? -1 : 1;
					}
					// A read never waits; it reports 0 so the caller can try later.
					if (!wait)
						return 0;
					if (System.currentTimeMillis() - start >= timeout)
						return -1;
					if (readSelector == null)
					{
						// A fresh selector for each wait, always closed in the finally block.
						readSelector = java.nio.channels.Selector.open();
						getSocketChannel().register(readSelector, java.nio.channels.SelectionKey.OP_READ);
					}
					readSelector.select(Math.min(100L, timeout));
					readSelector.selectedKeys().clear();
				}
			}
			finally
			{
				if (readSelector != null)
					readSelector.close();
			}
		}
	}

	private boolean isHandshaking()
	{
		HandshakeStatus hs = sslEngine.getHandshakeStatus();
		// FINISHED counts as done, like NOT_HANDSHAKING.
		return hs != HandshakeStatus.NOT_HANDSHAKING && hs != HandshakeStatus.FINISHED;
	}

	/**
	 * 读取已解密的数据，不等待。
	 * @return 读取的字节数；握手未完成、TLS记录不完整或没有数据时返回0；对端关闭或出错时返回-1。
	 */
	@Override
	public synchronized int read(ByteBuffer dst)
	{
		if (isClosed())
			return -1;
		int total = 0;
		try
		{
			for (;;)
			{
				if (appIn.hasRemaining())
				{
					int n = Math.min(appIn.remaining(), dst.remaining());
					// A duplicate limits the copy to what dst holds without touching appIn's
					// limit.
					ByteBuffer part = appIn.duplicate();
					part.limit(part.position() + n);
					dst.put(part);
					appIn.position(appIn.position() + n);
					total += n;
				}
				if (!dst.hasRemaining())
					return total;
				// A read can also advance the handshake.
				int r = step(false);
				if (r == 0)
					return total;
				if (r < 0)
					return total > 0 ? total : -1;
			}
		}
		catch (Throwable e)
		{
			return total > 0 ? total : -1;
		}
	}

	/**
	 * 加密并写出缓冲区中全部剩余的字节；握手未完成时先完成握手。
	 * @return 写出的（明文）字节数；出错或超时时关闭连接，返回-1。
	 */
	@Override
	public synchronized int write(ByteBuffer src)
	{
		if (isClosed())
			return -1;
		try
		{
			// The handshake must complete before application data is encrypted.
			while (isHandshaking())
			{
				if (step(true) < 0)
					throw new Exception("TLS握手失败。");
			}
			int total = 0;
			while (src.hasRemaining())
			{
				int before = src.remaining();
				SSLEngineResult result = wrap(src);
				if (result == null || result.getStatus() == SSLEngineResult.Status.CLOSED)
					throw new Exception("不能写出TLS记录。");
				// Counts plaintext consumed, not ciphertext bytes written.
				total += before - src.remaining();
			}
			return total;
		}
		catch (Throwable e)
		{
			// 写出失败或超时：关闭连接（对方可能已收到不完整的帧）。
			closeSocketChannel();
			return -1;
		}
	}

	/**
	 * 已解密但未读取的数据，或已收到的完整TLS记录。
	 */
	@Override
	public synchronized boolean hasBufferedData()
	{
		if (appIn.hasRemaining())
			return true;
		int p = netIn.position();
		// A TLS record header has 5 bytes, with a big-endian length in bytes 3 and 4; a length of
		// 0x0100 needs 5 + 256 = 261 bytes received. netIn is in write mode, so its position is
		// the number of bytes held.
		return 5 <= p && 5 + (((netIn.get(3) & 0xff) << 8) | (netIn.get(4) & 0xff)) <= p;
	}

	/**
	 * 写出关闭通知，然后关闭通道、通知关闭监听器。
	 */
	@Override
	public void closeSocketChannel()
	{
		synchronized (this)
		{
			// close_notify is tried only while the socket is still open. It is written once,
			// straight to the channel, without waiting; failures are ignored.
			if (!isClosed())
			{
				try
				{
					sslEngine.closeOutbound();
					netOut.clear();
					sslEngine.wrap(EMPTY, netOut);
					netOut.flip();
					getSocketChannel().write(netOut);
				}
				catch (Throwable e)
				{
					;
				}
			}
		}
		// Called outside this lock; the superclass closes the channel and notifies the listener
		// only once.
		super.closeSocketChannel();
	}

	@Override
	public boolean isSSLSocket()
	{
		return true;
	}
}
