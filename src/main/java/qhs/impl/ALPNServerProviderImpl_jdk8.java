/*
 * Answers ALPN negotiation for one SSLEngine through Jetty's ALPN API, choosing HTTP/2.
 */
package qhs.impl;

import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.eclipse.jetty.alpn.ALPN;

public class ALPNServerProviderImpl_jdk8 implements ALPN.ServerProvider
{
	private SSLEngine engine = null;
	
	public ALPNServerProviderImpl_jdk8(SSLEngine engine)
	{
		this.engine = engine;
	}
	
	@Override
	public void unsupported()
	{
		ALPN.remove(engine);
	}
	
	@Override
	public String select(List<String> list) throws SSLException
	{
		// Drops this engine's provider registration before answering, then returns "h2" whatever
		// the list holds, even if the client did not offer it.
		ALPN.remove(engine);
		return "h2";
	}
}
