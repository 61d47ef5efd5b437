package qhs.sys.jnio.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qhs.TestSupport.KEY_STORE_PASSWORD;
import static qhs.TestSupport.keyStore;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import app.connection.ConfigSourceImpl;
import app.connection.KeyStoreProtocolLoader;
import app.connection.ServerContext;
import app.connection.SslContextConfigurer;
import qhs.TestSupport;
import qhs.codec.KeyStoreConfig;
import qhs.config.interfaces.Base;
import qhs.interfaces.Socket;

/**
 * TLS套接字：由配置的密钥库经KeyStoreProtocolLoader、SslContextConfigurer、SocketCreatorLoader创建；
 * 要求客户端证书时拒绝没有证书的客户端（握手与ALPN h2见LauncherTlsTest）。
 */
public class SSLSocketImplTest
{
	/** 服务器套接字配置与加载后的服务器上下文（套接字创建器已设置）。 */
	private static ServerContext serverContext(String keyStorePath, boolean authClient) throws Exception
	{
		Base.ServerSocket ss = new Base.ServerSocket("127.0.0.1", 0, 10, 10000L, false, 10000L, true,
				keyStorePath, KEY_STORE_PASSWORD, authClient, 4, 100);
		// The single TLS socket yields exactly one key store config.
		KeyStoreConfig[] configs = new KeyStoreProtocolLoader().loadProtocols(System.out::println, TestSupport.base(ss), new ConfigSourceImpl().getConfig());
		assertEquals(1, configs.length);
		SslContextConfigurer sink = new SslContextConfigurer();
		sink.accept(configs);
		ServerContext context = new ServerContext(ss, null);
		ServerContext[] contexts = {context};
		// Drain puts the SSL context into the server context before the socket creator is
		// registered for it.
		assertTrue(sink.drain(System.out::println, contexts));
		SocketCreatorLoader loader = new SocketCreatorLoader();
		loader.loadClasses(SSLSocketImplTest.class.getClassLoader());
		loader.register(contexts);
		return context;
	}

	private static SSLSocket client(int port) throws Exception
	{
		// The client trusts the server's key store but presents no certificate of its own.
		SSLContext ctx = TestSupport.trusting(keyStore(), KEY_STORE_PASSWORD);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
		s.setSoTimeout(10000);
		SSLParameters params = s.getSSLParameters();
		params.setApplicationProtocols(new String[] {"h2", "http/1.1"});
		s.setSSLParameters(params);
		return s;
	}

	/** 读取，直到dst满、对端关闭或超时。 */
	private static int readFully(Socket socket, ByteBuffer dst) throws Exception
	{
		// The channel is non-blocking, so read may return 0; polls until dst is full, the peer
		// closes, or 10 s pass.
		long end = System.currentTimeMillis() + 10000L;
		while (dst.hasRemaining() && System.currentTimeMillis() < end)
		{
			if (socket.read(dst) < 0)
				return -1;
			Thread.sleep(1);
		}
		return dst.position();
	}

	@Test
	public void authClientRefusesClientWithoutCertificate() throws Throwable
	{
		ServerContext context = serverContext(keyStore().getAbsolutePath(), true);
		ExecutorService exec = Executors.newSingleThreadExecutor();
		// The test binds its own channel; the context only supplies the socket creator.
		try (ServerSocketChannel server = ServerSocketChannel.open())
		{
			server.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
			Future<Object> client = exec.submit(() -> {
				try (SSLSocket s = client(port))
				{
					s.startHandshake();
					s.getOutputStream().write(1);
					s.getOutputStream().flush();
					return s.getInputStream().read();
				}
			});
			SocketChannel channel = server.accept();
			channel.configureBlocking(false);
			Socket socket = context.getSocketCreator().createSocket(channel, null);
			// Without a client certificate the handshake fails, so the server sees end of stream
			// (-1) and never the client's byte.
			assertEquals(-1, readFully(socket, ByteBuffer.allocate(1)));
			socket.closeSocketChannel();
			try
			{
				// The client's handshake or read throws, which arrives wrapped in
				// ExecutionException.
				client.get(10, TimeUnit.SECONDS);
				fail("没有证书的客户端被接受了");
			}
			catch (java.util.concurrent.ExecutionException expected)
			{
			}
		}
		finally
		{
			exec.shutdownNow();
		}
	}
}
