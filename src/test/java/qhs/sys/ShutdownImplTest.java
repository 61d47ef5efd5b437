package qhs.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class ShutdownImplTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Sends one password line on its own connection and polls check() until the server has read
	 * and answered it.
	 */
	private static boolean send(ShutdownImpl shutdown, int port, String line) throws Exception
	{
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			OutputStream out = client.getOutputStream();
			out.write(line.getBytes(StandardCharsets.UTF_8));
			out.flush();
			long end = System.currentTimeMillis() + 5000;
			boolean result = false;
			while (System.currentTimeMillis() < end)
			{
				result = shutdown.check();
				if (result || shutdown.getCodeLocation() == 1040)
					break;
				Thread.sleep(10);
			}
			InputStream in = client.getInputStream();
			client.setSoTimeout(5000);
			byte[] b = new byte[256];
			assertTrue("没有收到应答", in.read(b) > 0);
			return result;
		}
	}

	@Test
	public void servesAWrongThenARightPasswordOnTwoConnections() throws Throwable
	{
		int port = freePort();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("secret\n".getBytes(StandardCharsets.UTF_8));
		ShutdownImpl shutdown = new ShutdownImpl(port, digest);
		final boolean[] exiting = { false };
		shutdown.setServerStatus(new qhs.interfaces.ServerStatus()
		{
			public void setExiting()
			{
				exiting[0] = true;
			}

			public boolean isExiting()
			{
				return exiting[0];
			}
		});
		shutdown.initialize();
		try
		{
			assertFalse(send(shutdown, port, "wrong\r\n"));
			assertEquals(1040, shutdown.getCodeLocation());
			assertFalse(exiting[0]);
			assertTrue(send(shutdown, port, "secret\r\n"));
			assertTrue(exiting[0]);
		}
		finally
		{
			shutdown.finish();
		}
	}
}
