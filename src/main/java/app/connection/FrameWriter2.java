package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.FrameEncoder;

//帧的生成处理器。

public class FrameWriter2 extends CodecBase implements FrameEncoder {
	@Override
	public boolean encodeFrame (
		ByteBuffer buffer,
		boolean endHeaders,

		boolean endStream,
		boolean padded,
		boolean priority,
		int streamId,

		boolean exclusive,	//置位时设置streamDependency的最高位
		int streamDependency,		//4字节
		int weight,			//1字节

		//有效数据及位置
		byte[] buf,
		int offset,
		int end,

		//扩展数据及位置
		byte[] padding,
		int paddingOffset,
		int paddingEnd		//最大255B
	) {
		super.errorCode = 0;
		super.clearCodeLocation ();

		int headerDataLength = 0;
		int totalDataLength = 0;
		int priorityLength = 0;
		int padLength = 0;
		int headerFlags = 0;

		if (offset < 0) {
			super.codeLocation = 1010;
			super.errorCode = -1;
			return false;
		}

		// An empty payload fails here or at the end <= offset check, so at least one byte is
		// always required.
		if (offset >= buf.length) {
			super.codeLocation = 1020;
			super.errorCode = -1;
			return false;
		}

		if (end < 0) {
			super.codeLocation = 1030;
			super.errorCode = -1;
			return false;
		}

		if (end > buf.length) {
			super.codeLocation = 1040;
			super.errorCode = -1;
			return false;
		}

		if (end <= offset) {
			super.codeLocation = 1050;
			super.errorCode = -1;
			return false;
		}

		if (padded) {
			if (padding == null) {
				super.codeLocation = 1060;
				super.errorCode = -1;
				return false;
			}

			if (paddingOffset < 0) {
				super.codeLocation = 1070;
				super.errorCode = -1;
				return false;
			}

			if (paddingOffset >= padding.length) {
				super.codeLocation = 1080;
				super.errorCode = -1;
				return false;
			}

			if (paddingEnd < 0) {
				super.codeLocation = 1090;
				super.errorCode = -1;
				return false;
			}

			if (paddingEnd > padding.length) {
				super.codeLocation = 1100;
				super.errorCode = -1;
				return false;
			}

			if (paddingEnd < paddingOffset) {
				super.codeLocation = 1110;
				super.errorCode = -1;
				return false;
			}

			// The pad length is sent as a single byte, hence the 255 limit.
			padLength = paddingEnd - paddingOffset;
			if (255 < padLength) {
				super.codeLocation = 1120;
				super.errorCode = -1;
				return false;
			}

		}

		if (priority) {
			// Five priority bytes are four bytes of streamDependency plus one of weight.
			priorityLength = 5;
		}

		headerDataLength = end - offset;
		// For example, 10 payload bytes, 16 padding bytes, the priority and the length byte total
		// 10 + 16 + 5 + 1 = 32.
		totalDataLength = headerDataLength + padLength + priorityLength;
		if (padded) {
			totalDataLength += (1);
		}

		// Flag bits are endStream 0x01, endHeaders 0x04, padded 0x08 and priority 0x20.
		if (endStream) {
			headerFlags |= 0x01;
		}

		if (endHeaders) {
			headerFlags |= 0x04;
		}

		if (priority) {
			headerFlags |= 0x20;
		}

		if (padded) {
			headerFlags |= 0x08;
		}

		if (writeHeader(buffer, totalDataLength, 1, headerFlags, streamId) == false) {
			return false;
		}

		//写入有效载荷缓冲
		if (buffer.remaining() < totalDataLength) {
			super.codeLocation = 1130;
			super.errorCode = -3;
			return false;
		}

		if (padded) {
			// The length byte goes first, but its data is written after the payload.
			buffer.put((byte)padLength);
		}

		if (priority) {
			if (exclusive) {
				// This sets the top bit of the first priority byte, on top of any bit already
				// there.
				streamDependency |= 0x80000000;
			}

			buffer.put ((byte) ((streamDependency >>> 24) & 0xFF));
			buffer.put ((byte) ((streamDependency >>> 16) & 0xFF));
			buffer.put ((byte) ((streamDependency >>> 8) & 0xFF));
			buffer.put ((byte) (streamDependency & 0xFF));

			buffer.put ((byte) (weight & 0xFF));
		}

		buffer.put (buf, offset, headerDataLength);

		if (padded) {
			buffer.put (padding, paddingOffset, padLength);
		}
		return true;
	}



	@Override
	public boolean encodeBasicFrame (
		ByteBuffer buffer, 
		boolean endHeaders,
		boolean endStream, 
		int streamId, 
		byte[] buf,
		int offset,
		int end
	) {
		// Padding and priority are turned off, so the -1 values and the null buffer are never
		// checked or written.
		return this.encodeFrame (
			buffer,
			endHeaders,

			endStream,
			false,
			false,
			streamId,

			false,
			(-1),
			(-1),

			buf,
			offset,
			end,

			null,
			(-1),
			(-1)
		);
	}
}
