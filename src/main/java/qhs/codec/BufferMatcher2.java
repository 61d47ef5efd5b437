package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Compares a region of a ByteBuffer with target bytes without copying them out.
 */
public interface BufferMatcher2
{
	public boolean matchBytes(ByteBuffer s,int start,int len,
			byte[] targetBytes,int targetStart,int targetLength);
	
	public boolean matchBuffer(ByteBuffer s,int start,int len);
}
