/*
 * Holds a response header fixed at construction: the name is stored as its UTF-8 bytes, the value
 * as the byte array passed in, and both can be read as Strings or copied into a caller's buffer.
 * configValue and writeType are only stored and returned.
 */
package qhs.impl;

import qhs.interfaces.ResponseHeader;

public class ResponseHeaderImpl implements ResponseHeader
{

	private final byte[] name;
	private final String configValue;
	private final byte[] value;
	private final boolean writeType;

	public ResponseHeaderImpl(String name, String configValue, byte[] value, boolean writeType) throws Exception
	{
		// A null or empty name and a null value are each rejected with NullPointerException;
		// configValue may be null.
		if (name == null) throw new NullPointerException("name == null");
		if (name.length() == 0) throw new NullPointerException("name.length() == 0");
		if (value == null) throw new NullPointerException("value == null");
		this.name = name.getBytes("utf-8");
		this.configValue = configValue;
		// The value array is kept by reference, not copied.
		this.value = value;
		this.writeType = writeType;
	}

	@Override
	public String getName()
	{
		return new String(name);
	}

	@Override
	public int getName(byte[] buffer, int startIndex)
	{
		if (buffer == null) throw new NullPointerException("buffer == null");
		if (startIndex < 0) throw new NullPointerException("startIndex < 0");
		// Returns -1 without writing when the name does not fit; otherwise copies it and returns
		// the index just past it, so a 4-byte name at startIndex 10 returns 14.
		if (startIndex + name.length > buffer.length) return -1;
		int j = startIndex;
		for (int i = 0; i < name.length; i++)
		{
			buffer[j++] = name[i];
		}
		return j;
	}

	@Override
	public String getValue()
	{
		return new String(value);
	}

	@Override
	public int getValue(byte[] buffer, int startIndex)
	{
		if (buffer == null) throw new NullPointerException("buffer == null");
		if (startIndex < 0) throw new NullPointerException("startIndex < 0");
		// Same contract as the name copy, applied to the value bytes.
		if (startIndex + value.length > buffer.length) return -1;
		int j = startIndex;
		for (int i = 0; i < value.length; i++)
		{
			buffer[j++] = value[i];
		}
		return j;
	}

	@Override
	public String getConfigValue()
	{
		return configValue;
	}

	@Override
	public boolean getWriteType()
	{
		return writeType;
	}

}
