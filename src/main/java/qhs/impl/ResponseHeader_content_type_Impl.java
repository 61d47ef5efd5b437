/*
 * Writes a Content-Type header whose value comes from a file path through the MediaTypes table.
 * setup resets the stored length and lets MediaTypes copy the media type into a fixed 200-byte
 * array; getValue then copies only that many bytes into the caller's buffer. Both buffer writes
 * return the index just past the last byte.
 */
package qhs.impl;

import qhs.config.MediaTypes;
import qhs.interfaces.ResponseHeader_content_type;

public class ResponseHeader_content_type_Impl implements ResponseHeader_content_type
{
	
	private final byte[] name;
	private final byte[] mediaType;
	private final MediaTypes mt;
	private int mediaTypeLength;

	public ResponseHeader_content_type_Impl(MediaTypes mt)
	{
		this.name = "content-type".toLowerCase().getBytes();
		this.mediaType = new byte[200];
		mediaTypeLength = 0;
		// The table is the only collaborator, so it is required here; a null table throws before
		// the object can be used.
		if (mt == null) throw new NullPointerException("mt == null");
		this.mt = mt;
	}

	@Override
	public void setup(byte[] filepath, int filepathOffset, int filepathLength)
	{
		mediaTypeLength = 0;
		int n = mt.copyMediaType(filepath, filepathOffset, filepathLength, mediaType, 0);
		// A result of 0 or less leaves mediaTypeLength at 0, so the header value is then written
		// empty.
		if (0 < n) mediaTypeLength = n;
	}

	public boolean isContentTypeHeader()
	{
		throw new UnsupportedOperationException("Not supported yet.");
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
		// Copies only the first mediaTypeLength bytes, so stale bytes from an earlier, longer type
		// never appear.
		while (i < mediaTypeLength)
		{
			buffer[bufferOffset ++] = mediaType[i ++];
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
