/*
 * Writes a frame header and then a four-byte code into a ByteBuffer, recording an error code and a
 * code location when space runs out.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferMatcher;

/**
	向缓冲区写入头和整型数值
*/
public class IntValueWriter extends CodecBase implements BufferMatcher {

	/**
		{@inheritDoc}
	*/
	@Override
	public boolean writeFrame(final ByteBuffer buffer,final int streamId,final int frameErrorCode) {
		errorCode = 0;//错误码
		clearCodeLocation();

		if(!writeHeader(buffer,4,3,0,streamId)) {//写入头
			return false;
		}

		if(buffer.remaining() < 4) {//空间不足
			codeLocation = 1010;
			errorCode = -3;
			return false;
		}

		// The code is written big-endian, most significant byte first, so 0x01020304 becomes 01 02
		// 03 04.
		buffer.put((byte)(frameErrorCode >>> 24 & 0xFF));
		buffer.put((byte)(frameErrorCode >>> 16 & 0xFF));
		buffer.put((byte)(frameErrorCode >>> 8 & 0xFF));
		buffer.put((byte)(frameErrorCode & 0xFF));
		return true;
	}

}
