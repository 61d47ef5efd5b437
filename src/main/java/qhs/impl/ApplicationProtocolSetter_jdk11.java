/*
 * Makes an SSL socket's engine select "h2" during the TLS handshake.
 */
package qhs.impl;

import java.lang.reflect.Method;

import qhs.interfaces.ApplicationProtocolSetter;
import qhs.interfaces.SSLEngine;
import qhs.interfaces.Socket;

public class ApplicationProtocolSetter_jdk11 implements ApplicationProtocolSetter
{
	@Override
	public void set(Socket socket)
	{
		// Plain sockets return at once and are left unchanged.
		if(socket.isSSLSocket() == false) {
			return;
		}
		/*
		 * 通过反射调用套接字的getSSLEngine方法，失败时忽略。
		 */
		SSLEngine target = null;
		try
		{
			Class<?> cls = socket.getClass();
			Method m = cls.getMethod("getSSLEngine");
			target = (SSLEngine)m.invoke(socket);
			// The selector returns "h2" on every handshake, whatever protocols the client offers.
			target.getInnerSSLEngine().setHandshakeApplicationProtocolSelector((engine, list) -> "h2");
		}
		catch (Exception e)
		{
		}
	}
}
