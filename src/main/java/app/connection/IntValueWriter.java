package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.RstStreamFrameWriter;

/**
	向缓冲区写入头和整型数值
*/
public class IntValueWriter extends CodecBase implements RstStreamFrameWriter {

	/**
		{@inheritDoc}
	*/
	@Override
	public boolean writeFrame(final ByteBuffer cache,final int offset,final int wantedValue) {
		errorCode = 0;//错误码
		clearCodeLocation();

		// The header goes first, so a buffer without space for the value already holds the header
		// when this fails.
		if(!writeHeader(cache,4,3,0,offset)) {//写入头
			return false;
		}

		if(cache.remaining() < 4) {//空间不足
			codeLocation = 1010;
			errorCode = -3;
			return false;
		}

		// The four bytes are written high byte first.
		cache.put((byte)(wantedValue >>> 24 & 0xFF));
		cache.put((byte)(wantedValue >>> 16 & 0xFF));
		cache.put((byte)(wantedValue >>> 8 & 0xFF));
		cache.put((byte)(wantedValue & 0xFF));
		return true;
	}

}
