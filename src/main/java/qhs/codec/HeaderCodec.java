package qhs.codec;

import qhs.interfaces.ResponseHeader;

/**
 * Header side of a message codec. The int returns of writeBodyTo, setHeaders and setBodyChunks
 * are counts or status codes defined by implementations.
 */
public interface HeaderCodec
{
	public byte[] getHeaderBytes();
	public int writeBodyTo(byte[] d,int offset);
	public int getHeaderCount();
	public ResponseHeader[] getHeaders();
	public int setHeaders(ResponseHeader[] headers);
	public int getBodyLength();
	public byte[][] getBodyChunks();
	public int setBodyChunks(byte[][] bodyChunks);
	public boolean isKeepAlive();
	public boolean isComplete();
	public boolean isChunked();
}
