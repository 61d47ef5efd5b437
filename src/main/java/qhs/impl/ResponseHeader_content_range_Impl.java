/*
 * Writes a Content-Range header for a byte range, with one instance reused per response: setup
 * stores the first and last byte positions and the full length, and getValue formats them into the
 * caller's buffer. The name and the "bytes " prefix are encoded once in the constructor. Before
 * any setup all three numbers are 0.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_content_range;

public class ResponseHeader_content_range_Impl implements ResponseHeader_content_range
{
	
	private final byte[] name;
	private final byte[] valuePart;

	private long firstBytePosition, lastBytePosition, fileLength;

	public ResponseHeader_content_range_Impl()
	{
		this.name = "content-range".toLowerCase().getBytes();
		this.valuePart = "bytes ".getBytes();
		firstBytePosition = 0;
		lastBytePosition = 0;
		fileLength = 0;
	}

	@Override
	public void setup(long firstBytePosition, long lastBytePosition, long fileLength)
	{
		this.firstBytePosition = firstBytePosition;
		this.lastBytePosition = lastBytePosition;
		this.fileLength = fileLength;
	}

	public boolean isContentTypeHeader()
	{
		return false;
	}

	@Override
	public String getName()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getName(byte [] buffer, int bufferOffset)
	{
		// The caller must leave room for every byte; the result is the index just past the last
		// byte written.
		for (byte b : name)
		{
			buffer[bufferOffset++] = b;
		}
		return bufferOffset;
	}

	@Override
	public String getValue()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getValue(byte [] buffer, int bufferOffset)
	{
		// Produces "bytes first-last/length": setup(0, 499, 1234) writes "bytes 0-499/1234", 16
		// bytes, and returns bufferOffset + 16.
		for (byte b : valuePart)
		{
			buffer[bufferOffset++] = b;
		}
		
		for (byte b : Long.toString(this.firstBytePosition).getBytes())
		{
			buffer[bufferOffset++] =b;
		}
		buffer[bufferOffset++] = '-';
		for (byte b : Long.toString(this.lastBytePosition).getBytes())
		{
			buffer[bufferOffset++] = b;
		}
		buffer[bufferOffset++] ='/';
		for (byte b : Long.toString(this.fileLength).getBytes())
		{
			buffer[bufferOffset++] = b;
		}
		return bufferOffset;
	}

	@Override
	public String getConfigValue()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean getWriteType()
	{
		return false;
	}
}
