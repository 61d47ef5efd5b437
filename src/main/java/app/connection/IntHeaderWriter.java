/*
 * Writes a type-2 frame header for streamId followed by a five-byte body: a big-endian 32-bit
 * stream dependency whose top bit carries the exclusive flag, then one weight byte. It returns
 * false with errorCode set when writeHeader fails or the buffer lacks room for the body.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferFiller;

public class IntHeaderWriter extends CodecBase implements BufferFiller
{
	
	@Override
	public boolean writeFrame(final ByteBuffer bBuffer, final int streamId, final boolean exclusive, int streamDependency, final int weight)
	{
		errorCode = 0;
		clearCodeLocation();
		
		// 写入包头
		if(!writeHeader(bBuffer, Integer.BYTES + Byte.BYTES, 2, 0, streamId))
		{
			return false;
		}
		
		if(bBuffer.remaining() < Integer.BYTES + Byte.BYTES)
		{
			codeLocation = 1010;
			errorCode = -3;
			return false;
		}
		
		// 逐字节写入数据，先写入高位字节
		if(exclusive)
		{
			// exclusive sets bit 31, so with streamDependency 5 and exclusive true the bytes are 80 00 00 05.
			streamDependency |= 1 << 31;
		}
		bBuffer.put((byte) (streamDependency >>> 24 & 0xff));
		bBuffer.put((byte) (streamDependency >>> 16 & 0xff));
		bBuffer.put((byte) (streamDependency >>> 8 & 0xff));
		bBuffer.put((byte) (streamDependency & 0xff));
		// Only the low 8 bits of weight are kept, so a weight of 256 is written as 0.
		bBuffer.put((byte) (weight & 0xff));
		
		return true;
	}
}
