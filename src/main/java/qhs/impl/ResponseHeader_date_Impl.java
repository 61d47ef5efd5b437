/*
 * Writes a Date response header: setup formats a millisecond time through DateParser.Date into a
 * 29-byte buffer, and getValue copies the number of bytes it reported into the caller's buffer.
 * The name and both buffers are allocated once, so an instance is reused by calling setup again.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader_date;
import qhs.utils.DateParser;

public class ResponseHeader_date_Impl implements ResponseHeader_date
{
	
	private final byte[] name;
	private final DateParser.Date date;
	private final byte[] dateBuffer;
	
	private int valueLength;

	public ResponseHeader_date_Impl()
	{
		name = "date".toLowerCase().getBytes();
		date = new DateParser.Date();
		// setup relies on getDate writing no more than these 29 bytes.
		dateBuffer = new byte[29];
		valueLength = 0;
	}

	@Override
	public void setup(long milliseconds)
	{
		date.setMilliseconds(milliseconds);
		// valueLength is taken from getDate's result, so getValue writes exactly what was produced
		// and an instance never set up writes nothing.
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
		while (i < valueLength)
		{
			buffer[bufferOffset ++] = dateBuffer[i ++];
		}
		return  bufferOffset;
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
