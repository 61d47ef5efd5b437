/*
 * Exposes the parts of a request URI by forwarding every call, arguments unchanged, to the
 * URIParser given at construction. It holds no state of its own, so each answer reflects the
 * parser's state at the moment of the call, and the forConServer flag, the buffer-filling
 * overloads and their int results keep whatever meaning the parser gives them. Several instances
 * built on one parser therefore all report the same URI.
 */
package qhs.impl;

import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.URIParser;

public class RequestURIImpl implements RequestURI
{
	
	/**
	 * Set once and never replaced; the constructor stores whatever it is given, so a null parser
	 * shows up as a NullPointerException on the first forwarded call.
	 */
	private final URIParser uriParser;

	public RequestURIImpl(URIParser uriParser)
	{
		this.uriParser = uriParser;
	}

	@Override
	public int getSchemeLength()
	{
		return uriParser.getSchemeLength();
	}

	@Override
	public byte[] getScheme()
	{
		return uriParser.getScheme();
	}

	@Override
	public int getScheme(byte[] buffer)
	{
		// Buffer-filling overloads pass the caller's buffer straight through, so the parser
		// decides how much is written and what the int result means.
		return uriParser.getScheme(buffer);
	}

	@Override
	public int getUserinfoLength(boolean forConServer)
	{
		return uriParser.getUserinfoLength(forConServer);
	}

	@Override
	public byte[] getUserinfo(boolean forConServer)
	{
		return uriParser.getUserinfo(forConServer);
	}

	@Override
	public int getUserinfo(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return uriParser.getUserinfo(forConServer, buffer, bufferOffset);
	}

	@Override
	public boolean isIPv4Address()
	{
		return uriParser.isIPv4Address();
	}

	@Override
	public boolean isIPv6Address()
	{
		return uriParser.isIPv6Address();
	}

	@Override
	public boolean isRegname()
	{
		return uriParser.isRegname();
	}

	@Override
	public int getHostLength(boolean forConServer)
	{
		return uriParser.getHostLength(forConServer);
	}

	@Override
	public byte[] getHost(boolean forConServer)
	{
		return uriParser.getHost(forConServer);
	}

	@Override
	public int getHost(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return uriParser.getHost(forConServer, buffer, bufferOffset);
	}

	@Override
	public int getPort()
	{
		return uriParser.getPort();
	}

	@Override
	public int getPathLength(boolean forConServer)
	{
		return uriParser.getPathLength(forConServer);
	}

	@Override
	public int getPath(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return uriParser.getPath(forConServer, buffer, bufferOffset);
	}

	@Override
	public byte[] getPath(boolean forConServer)
	{
		return uriParser.getPath(forConServer);
	}

	@Override
	public int getQueryLength(boolean forConServer)
	{
		return uriParser.getQueryLength(forConServer);
	}

	@Override
	public int getQuery(boolean forConServer, byte[] buffer, int bufferOffset)
	{
		return uriParser.getQuery(forConServer, buffer, bufferOffset);
	}

	@Override
	public byte[] getQuery(boolean forConServer)
	{
		return uriParser.getQuery(forConServer);
	}

	@Override
	public void parseQuery(UFormDataListener formDataListener, char[] tmpBuffer) throws Exception
	{
		// Passes the listener and the scratch char buffer straight through; any exception from the
		// parser reaches the caller unchanged.
		uriParser.parseQuery(formDataListener, tmpBuffer);
	}

	@Override
	public int getURILength()
	{
		return uriParser.getURILength();
	}

	@Override
	public byte[] getURI()
	{
		return uriParser.getURI();
	}

	@Override
	public int getURI(byte[] buffer)
	{
		return uriParser.getURI(buffer);
	}

	@Override
	public String toString()
	{
		// Also delegated, so the text is whatever the parser produces.
		return uriParser.toString();
	}

}
