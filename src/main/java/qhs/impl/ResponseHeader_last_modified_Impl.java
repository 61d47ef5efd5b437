/*
 * Writes a Last-Modified response header: setup turns a millisecond time into text in a 29-byte
 * buffer via DateParser.Date and records the length it reports, and getValue copies that many
 * bytes into the caller's buffer. All buffers are allocated once in the constructor.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_last_modified;
import qhs.utils.DateParser;

public class ResponseHeader_last_modified_Impl implements ResponseHeader_last_modified
{
	
	private final byte[] name;
	private final DateParser.Date date;
	private final byte[] dateBuffer;
	
	private int valueLength;

	public ResponseHeader_last_modified_Impl()
	{
		name = "last-modified".toLowerCase().getBytes();
		date = new DateParser.Date();
		dateBuffer = new byte[29];
		valueLength = 0;
	}

	@Override
	public void setup(long milliseconds)
	{
		date.setMilliseconds(milliseconds);
		// Calling setup again overwrites the buffer and length, so one instance can serve one file
		// after another.
		valueLength = date.getDate(dateBuffer, 0);
	}

	@Override
	public String getName()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getName(byte[] buffer, int bufferOffset)
	{
		// Writes the 13 bytes of "last-modified" and returns bufferOffset + 13.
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
		int i = 0;
		// Before any setup valueLength is 0, so the value is empty.
		while (i < valueLength)
		{
			buffer[bufferOffset ++] = dateBuffer[i ++];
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
