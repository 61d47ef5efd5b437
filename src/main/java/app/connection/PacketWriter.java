/*
 * Writes a type-7 frame on stream 0 with no flags: a big-endian last stream id with its top bit
 * cleared, a 32-bit error code, then optional debug bytes. The six-argument writeFrame validates
 * the debug range, writes the header with the computed body size, checks the remaining space and
 * copies the data. The three-argument form delegates with no debug data.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferMatcher2;

public class PacketWriter extends CodecBase implements BufferMatcher2
{
	@Override
	public boolean writeFrame(final ByteBuffer bBuffer, final int lastStreamId, final int frameErrorCode, final byte[] debugData, final int offset, final int debugDataEnd)
	{
		errorCode = 0;
		clearCodeLocation();
		
		// Stays 0 when debugData is null, so offset and debugDataEnd are then ignored; the short
		// overload passes -1 for both.
		int debugDataLength = 0;
		if(debugData != null)
		{
			if(offset < 0)
			{
				codeLocation = 1010;
				errorCode = -1;
				return false;
			}
			else if(offset >= debugData.length)
			{
				codeLocation = 1020;
				errorCode = -1;
				return false;
			}
			else if(debugDataEnd < 0)
			{
				codeLocation = 1030;
				errorCode = -1;
				return false;
			}
			else if(debugDataEnd > debugData.length)
			{
				codeLocation = 1040;
				errorCode = -1;
				return false;
			}
			else if((debugDataLength = debugDataEnd - offset) < 0)
			{
				codeLocation = 1050;
				errorCode = -1;
				return false;
			}
		}
		
		// Body size is lastStreamId plus frameErrorCode, 8 bytes, plus the debug data bytes from offset
		// up to but not including debugDataEnd.
		final int bytesSize = Integer.BYTES + Integer.BYTES + debugDataLength;
		
		// 写入包头
		if(!writeHeader(bBuffer, bytesSize, 7, 0, 0))
		{
			return false;
		}
		
		// 判断缓冲区剩余空间是否足够
		if(bBuffer.remaining() < bytesSize)
		{
			codeLocation = 1060;
			errorCode = -3;
			return false;
		}
		
		// 清除最高位
		int value = lastStreamId << 1 >>> 1;
		
		// 逐字节写入数据，先写入高位字节
		bBuffer.put((byte) (value >>> 24 & 0xff));
		bBuffer.put((byte) (value >>> 16 & 0xff));
		bBuffer.put((byte) (value >>> 8 & 0xff));
		bBuffer.put((byte) (value & 0xff));
		
		// 逐字节写入数据，先写入高位字节
		bBuffer.put((byte) (frameErrorCode >>> 24 & 0xff));
		bBuffer.put((byte) (frameErrorCode >>> 16 & 0xff));
		bBuffer.put((byte) (frameErrorCode >>> 8 & 0xff));
		bBuffer.put((byte) (frameErrorCode & 0xff));
		
		// An offset equal to debugDataEnd gives an empty range, and only the eight fixed bytes are
		// written.
		if(debugDataLength != 0)
		{
			for(int i = offset; i < debugDataEnd; i++)
			{
				bBuffer.put(debugData[i]);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean writeFrame(final ByteBuffer bBuffer, final int lastStreamId, final int frameErrorCode)
	{
		// Writes a GOAWAY frame with no debug data.
		return writeFrame(bBuffer, lastStreamId, frameErrorCode, null, -1, -1);
	}
}
