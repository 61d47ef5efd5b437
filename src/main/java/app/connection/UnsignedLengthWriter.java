package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.WindowUpdateFrameWriter;

/**
	向缓冲区写入头和无符号长度
*/
public class UnsignedLengthWriter extends CodecBase implements WindowUpdateFrameWriter {

	/**
		{@inheritDoc}
	*/
	@Override
	public boolean writeFrame(final ByteBuffer cache,final int offset,final int length) {
		errorCode = 0;//错误码
		clearCodeLocation();

		// A zero or negative length is rejected before anything is written.
		if(length <= 0) {//长度<=0
			codeLocation = 1010;
			errorCode = -1;
			return false;
		}

		if(!writeHeader(cache,4,8,0,offset)) {//写入头
			return false;
		}

		if(cache.remaining() < 4) {//空间不足
			codeLocation = 1020;
			errorCode = -3;
			return false;
		}

		// Shifting left then unsigned right clears the top bit, so the value always fits in 31
		// bits.
		int unsignedLength = length << 1 >>> 1;//无符号长度

		// Written big-endian, high byte first.
		cache.put((byte)(unsignedLength >>> 24 & 0xff));
		cache.put((byte)(unsignedLength >>> 16 & 0xff));
		cache.put((byte)(unsignedLength >>> 8 & 0xff));
		cache.put((byte)(unsignedLength & 0xff));
		
		return true;
	}

}
