package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferFiller;

public class IntHeaderWriter extends CodecBase implements BufferFiller
{
	
	@Override
	public boolean fill(final ByteBuffer bBuffer, final int bodySize, final boolean ext, int valueMsb31, final int ext1or2Byte)
	{
		errorCode = 0;
		clearCodeLocation();
		
		// 写入包头
		if(!writeHeader(bBuffer, Integer.BYTES + Byte.BYTES, 2, 0, bodySize))
		{
			return false;
		}
		
		// The body is 5 bytes, a 4-byte int then one extra byte; the check comes after the header
		// is written.
		if(bBuffer.remaining() < Integer.BYTES + Byte.BYTES)
		{
			codeLocation = 1010;
			errorCode = -3;
			return false;
		}
		
		// 逐字节写入数据，先写入高位字节
		if(ext)
		{
			// ext sets bit 31, so with valueMsb31 5 and ext true the bytes are 80 00 00 05.
			valueMsb31 |= 1 << 31;
		}
		bBuffer.put((byte) (valueMsb31 >>> 24 & 0xff));
		bBuffer.put((byte) (valueMsb31 >>> 16 & 0xff));
		bBuffer.put((byte) (valueMsb31 >>> 8 & 0xff));
		bBuffer.put((byte) (valueMsb31 & 0xff));
		bBuffer.put((byte) (ext1or2Byte & 0xff));
		
		return true;
	}
}
