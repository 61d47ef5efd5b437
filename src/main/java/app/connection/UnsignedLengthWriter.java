package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.Checker;

/**
	向缓冲区写入头和无符号长度
*/
public class UnsignedLengthWriter extends CodecBase implements Checker {

	/**
		{@inheritDoc}
	*/
	@Override
	public boolean writeFrame(final ByteBuffer buffer,final int streamId,final int increment) {
		errorCode = 0;//错误码
		clearCodeLocation();

		// A zero or negative increment is rejected before anything is written.
		if(increment <= 0) {//长度<=0
			codeLocation = 1010;
			errorCode = -1;
			return false;
		}

		if(!writeHeader(buffer,4,8,0,streamId)) {//写入头
			return false;
		}

		if(buffer.remaining() < 4) {//空间不足
			codeLocation = 1020;
			errorCode = -3;
			return false;
		}

		// Shifting left then unsigned right clears the top bit, so the value always fits in 31
		// bits.
		int unsignedLength = increment << 1 >>> 1;//无符号长度

		// Written big-endian, high byte first.
		buffer.put((byte)(unsignedLength >>> 24 & 0xff));
		buffer.put((byte)(unsignedLength >>> 16 & 0xff));
		buffer.put((byte)(unsignedLength >>> 8 & 0xff));
		buffer.put((byte)(unsignedLength & 0xff));
		
		return true;
	}

}
