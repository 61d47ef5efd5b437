/*
 * Writes a frame with type 6, stream 0 and an ack flag, whose body is eight bytes copied from
 * opaqueData at offset. A bad offset, a failed writeHeader or too little buffer space sets
 * codeLocation and errorCode and returns false.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.spi.Bytes8Writable;

public class Bytes8Writer extends CodecBase implements Bytes8Writable
{
	@Override
	public boolean writeBytes8(final ByteBuffer bBuffer, final boolean ack, final byte[] opaqueData, final int offset)
	{
		errorCode = 0;
		clearCodeLocation();
		
		if(offset < 0)
		{
			codeLocation = 1010;
			errorCode = -1;
			return false;
		}
		else if(offset + Long.BYTES > opaqueData.length)
		{
			codeLocation = 1020;
			errorCode = -1;
			return false;
		}
		
		// 写入包头
		if(!writeHeader(bBuffer, Long.BYTES, 6, ack ? 1 : 0, 0))
		{
			return false;
		}
		
		// 判断缓冲区剩余空间是否足够
		if(bBuffer.remaining() < Long.BYTES)
		{
			codeLocation = 1030;
			errorCode = -3;
			return false;
		}
		
		// Copies exactly opaqueData[offset] to opaqueData[offset + 7]; with a 10-byte array, only
		// offsets 0 to 2 pass the checks above.
		for(int i = 0; i < Long.BYTES; i++)
		{
			bBuffer.put(opaqueData[offset + i]);
		}
		return true;
	}
}
