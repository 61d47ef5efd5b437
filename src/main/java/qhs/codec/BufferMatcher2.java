package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Writes a GOAWAY frame, with or without debug data.
 */
public interface BufferMatcher2
{
	public boolean writeFrame(ByteBuffer buffer,int lastStreamId,int errorCode,
			byte[] debugData,int debugDataStart,int debugDataEnd);
	
	public boolean writeFrame(ByteBuffer buffer,int lastStreamId,int errorCode);
}
