/*
 * Builds an ETag value of the form "hexTime-hexSize" in double quotes from a file's last-modified
 * time and size. setup writes it into a reusable buffer and records its length, and getValue
 * copies those bytes into the caller's buffer, returning the index just past them.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_etag;

public class ResponseHeader_etag_Impl implements ResponseHeader_etag
{
	
	private final byte[] name;
	private final byte[] tagBuffer;
	
	private int tagLength;

	public ResponseHeader_etag_Impl()
	{
		this.name = "etag".toLowerCase().getBytes();
		// Capacity is three times the 19 digits of a near-maximum long, 57 bytes; the largest tag
		// is two 16-digit hex numbers, a '-' and two quotes, 35 bytes.
		int capacity = Long.toString(9223372036854775806L).getBytes().length * 3;
		this.tagBuffer = new byte[capacity];
		this.tagLength = 0;
	}

	@Override
	public void setup(long lastModified, long fileSize)
	{
		this.tagLength = 0;
		this.tagBuffer[this.tagLength++] = '\"';
		// Hex keeps the tag short: lastModified 1000 and fileSize 255 give "3e8-ff" in quotes, a
		// tagLength of 8. A negative value prints as its 16-digit two's-complement hex.
		for (byte b : Long.toHexString(lastModified).getBytes())
		{
			this.tagBuffer[this.tagLength++] = b;
		}
		this.tagBuffer[this.tagLength++] = '-';
		for (byte b : Long.toHexString(fileSize).getBytes())
		{
			this.tagBuffer[this.tagLength++] = b;
		}
		this.tagBuffer[this.tagLength++] = '\"';
	}

	@Override
	public String getName()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getName(byte[] buffer, int bufferOffset)
	{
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
	public int getValue(byte[] buffer, int bufferOffset)
	{
		// Copies tagLength bytes; before any setup that is 0 and nothing is written.
		for (int i = 0; i < this.tagLength; i++)
		{
			buffer[bufferOffset ++] = this.tagBuffer[i];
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
