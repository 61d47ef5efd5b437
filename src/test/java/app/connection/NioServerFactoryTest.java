package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import qhs.TestSupport;
import qhs.codec.KeyStoreConfig;
import qhs.codec.ServerInfo;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.Socket;
import qhs.sys.ConnectionContext;
import qhs.sys.jnio.impl.SocketCreatorLoader;

public class NioServerFactoryTest
{
	/**
	 * 连接特定对象：clear()记下此时非活动连接队列中的空闲槽位数。
	 */
	public static class Recorder
	{
		/**
		 * These fields are static and volatile because the framework creates Recorder instances
		 * itself. The test writes the server, and clear() runs from the framework.
		 */
		static volatile ServerInfo server;
		/**
		 * Stays -1 until clear() runs.
		 */
		static volatile int freeSlotsAtClear = -1;

		public void clear()
		{
			freeSlotsAtClear = server.getInactiveQueue().size();
		}
	}

	private static int selectOne(qhs.interfaces.Selector selector)
	{
		int n = 0;
		// Polls for up to 50 × 100 ms, about 5 s.
		for (int i = 0; i < 50 && n == 0; i++)
			n = selector.select(100);
		return n;
	}

	/** 对端关闭后read返回-1。 */
	private static boolean closedByServer(java.net.Socket client) throws Exception
	{
		client.setSoTimeout(5000);
		try
		{
			return client.getInputStream().read() == -1;
		}
		catch (SocketTimeoutException e)
		{
			// A timeout means the server still holds the connection open.
			return false;
		}
		catch (java.io.IOException e)
		{
			return true; // connection reset
		}
	}

	@Test
	public void acceptsUpToConnectionMaxCountAndClosingFreesTheSlot() throws Exception
	{
		int port = TestSupport.freePort();
		Base.ServerSocket cfg = new Base.ServerSocket("127.0.0.1", port, 50, 5000L, false, 30000L, false,
				null, null, false, 1, 100);
		ServerContext server = new ServerContext(cfg, null);
		ServerInfo[] servers = { server };
		Recorder.server = server;

		ServerContextCreator creator = new ServerContextCreator();
		creator.dispatch(s -> {});
		assertTrue(creator.submit(null, servers, 4096, 4096,
				new Objects.ConnectionSpecificObjectClass[] { new Objects.ConnectionSpecificObjectClass(Recorder.class, "rec") }));

		SslContextConfigurer sink = new SslContextConfigurer();
		sink.accept(new KeyStoreConfig[0]);
		SocketCreatorLoader loader = new SocketCreatorLoader();
		loader.setEnabled(false);
		loader.loadClasses(getClass().getClassLoader());
		NioServerFactory factory = new NioServerFactory(getClass().getClassLoader());
		qhs.sys.outer.Selector selector = factory.createSelector(null, new DebugOutputer(), sink, loader, servers);
		assertNotNull(selector);
		try
		{
			ConnectionContext cc = server.getConnections()[0];
			// One free slot, so the server has room for a single connection.
			assertEquals(1, server.getInactiveQueue().size());

			try (java.net.Socket client = new java.net.Socket(InetAddress.getLoopbackAddress(), port))
			{
				assertEquals(1, selectOne(selector));
				Socket socket = cc.getSocket();
				assertNotNull(socket);
				assertSame(cc, socket.attachment());
				assertFalse(socket.isSSLSocket());
				assertEquals("127.0.0.1", socket.getClientAddress());
				assertEquals(port, socket.getServerPort());
				// Accepting the client took the only slot.
				assertEquals(0, server.getInactiveQueue().size());

				// 数据双向传送。
				client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
				ByteBuffer in = ByteBuffer.allocate(16);
				// Up to 500 reads 5 ms apart, until the 4 bytes have arrived.
				for (int i = 0; i < 500 && in.position() < 4; i++)
				{
					assertTrue(socket.read(in) >= 0);
					Thread.sleep(5);
				}
				assertEquals("ping", new String(in.array(), 0, in.position(), StandardCharsets.US_ASCII));
				ByteBuffer big = ByteBuffer.allocate(1 << 20);
				// This thread drains the 1 MiB on the client side. Without it the send buffers
				// fill up and the write cannot complete.
				Thread reader = new Thread(() -> {
					try
					{
						InputStream is = client.getInputStream();
						byte[] b = new byte[65536];
						int total = 0;
						while (total < (1 << 20))
						{
							int n = is.read(b);
							if (n < 0)
								break;
							total += n;
						}
					}
					catch (Exception e)
					{
					}
				});
				reader.start();
				assertEquals(1 << 20, socket.write(big));
				reader.join(5000);
				// Fetching "rec" puts a Recorder on the connection, so closing it has a clear() to
				// call.
				cc.connectionSpecificObjectPool.get("rec".toCharArray());

				// 超过connectionMaxCount的连接被拒绝。
				try (java.net.Socket extra = new java.net.Socket(InetAddress.getLoopbackAddress(), port))
				{
					assertEquals(1, selectOne(selector));
					assertTrue("多出的连接没有被拒绝", closedByServer(extra));
					// The rejected connection leaves the accepted socket in place.
					assertSame(socket, cc.getSocket());
				}

				// 关闭套接字：先清除连接特定对象，再释放槽位。
				socket.closeSocketChannel();
				assertTrue(socket.isClosed());
				// clear() saw zero free slots, so it ran before the slot was returned.
				assertEquals(0, Recorder.freeSlotsAtClear);
				assertEquals(1, server.getInactiveQueue().size());
				assertTrue(closedByServer(client));
				socket.closeSocketChannel();
				// Closing a second time does not free the slot again.
				assertEquals(1, server.getInactiveQueue().size());

				// 槽位可再次使用。
				try (java.net.Socket again = new java.net.Socket(InetAddress.getLoopbackAddress(), port))
				{
					assertEquals(1, selectOne(selector));
					assertNotSame(socket, cc.getSocket());
					assertFalse(cc.getSocket().isClosed());
					cc.getSocket().closeSocketChannel();
				}
			}
		}
		finally
		{
			// Closes the selector even when an assertion has failed.
			new SelectorCloser(selector, factory).flush();
		}
		assertFalse(selector.isOpen());
	}
}
