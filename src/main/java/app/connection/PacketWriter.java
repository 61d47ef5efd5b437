package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.GoAwayFrameWriter;

public class PacketWriter extends CodecBase implements GoAwayFrameWriter
{
	@Override
	public boolean writeFrame(final ByteBuffer bBuffer, final int objectId, final int key, final byte[] bytes, final int offset, final int bytesEnd)
	{
		errorCode = 0;
		clearCodeLocation();
		
		int userBytesSize = 0;
		if(bytes != null)
		{
			if(offset < 0)
			{
				codeLocation = 1010;
				errorCode = -1;
				return false;
			}
			else if(offset >= bytes.length)
			{
				codeLocation = 1020;
				errorCode = -1;
				return false;
			}
			else if(bytesEnd < 0)
			{
				codeLocation = 1030;
				errorCode = -1;
				return false;
			}
			else if(bytesEnd > bytes.length)
			{
				codeLocation = 1040;
				errorCode = -1;
				return false;
			}
			else if((userBytesSize = bytesEnd - offset) < 0)
			{
				codeLocation = 1050;
				errorCode = -1;
				return false;
			}
		}
		
		// Body size is objectId plus key, 8 bytes, plus the payload bytes in the range from offset
		// up to but not including bytesEnd.
		final int bytesSize = Integer.BYTES + Integer.BYTES + userBytesSize;
		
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
		int value = objectId << 1 >>> 1;
		
		// 逐字节写入数据，先写入高位字节
		bBuffer.put((byte) (value >>> 24 & 0xff));
		bBuffer.put((byte) (value >>> 16 & 0xff));
		bBuffer.put((byte) (value >>> 8 & 0xff));
		bBuffer.put((byte) (value & 0xff));
		
		// 逐字节写入数据，先写入高位字节
		bBuffer.put((byte) (key >>> 24 & 0xff));
		bBuffer.put((byte) (key >>> 16 & 0xff));
		bBuffer.put((byte) (key >>> 8 & 0xff));
		bBuffer.put((byte) (key & 0xff));
		
		if(userBytesSize != 0)
		{
			for(int i = offset; i < bytesEnd; i++)
			{
				bBuffer.put(bytes[i]);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean writeFrame(final ByteBuffer bBuffer, final int header, final int valueMsb31)
	{
		// Writes header as the object id and valueMsb31 as the key, with no payload.
		return writeFrame(bBuffer, header, valueMsb31, null, -1, -1);
	}
}
