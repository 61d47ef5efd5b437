package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.FrameEncoder;

//帧的生成处理器。

public class FrameWriter2 extends CodecBase implements FrameEncoder {
	@Override
	public boolean encodeFrame (
		ByteBuffer buffer,
		boolean isNewClient,

		boolean fin,
		boolean isMasked,
		boolean isInfiniteExt,
		int opcode,

		boolean extensionHighBit,	//置位时设置extensionReserved的最高位
		int extensionReserved,		//4字节
		int extFrameLenP1,			//1字节

		//有效数据及位置
		byte[] buf,
		int offset,
		int end,

		//扩展数据及位置
		byte[] extensionBuffer,
		int extensionOffset,
		int extensionEnd		//最大255B
	) {
		super.errorCode = 0;
		super.clearCodeLocation ();

		// Payload bytes come straight from buf; no copy is made.
		byte[] headerBuf = buf;

		int headerDataLength = 0;
		int totalDataLength = 0;
		int extensionDataLength = 0;
		int aeadDataLength = 0;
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

		if (isMasked) {
			if (extensionBuffer == null) {
				super.codeLocation = 1060;
				super.errorCode = -1;
				return false;
			}

			if (extensionOffset < 0) {
				super.codeLocation = 1070;
				super.errorCode = -1;
				return false;
			}

			if (extensionOffset >= extensionBuffer.length) {
				super.codeLocation = 1080;
				super.errorCode = -1;
				return false;
			}

			if (extensionEnd < 0) {
				super.codeLocation = 1090;
				super.errorCode = -1;
				return false;
			}

			if (extensionEnd > extensionBuffer.length) {
				super.codeLocation = 1100;
				super.errorCode = -1;
				return false;
			}

			if (extensionEnd < extensionOffset) {
				super.codeLocation = 1110;
				super.errorCode = -1;
				return false;
			}

			// The masked length is sent as a single byte, hence the 255 limit.
			aeadDataLength = extensionEnd - extensionOffset;
			if (255 < aeadDataLength) {
				super.codeLocation = 1120;
				super.errorCode = -1;
				return false;
			}

		}

		if (isInfiniteExt) {
			// Five extension bytes are four bytes of extensionReserved plus one of extFrameLenP1.
			extensionDataLength = 5;
		}

		headerDataLength = end - offset;
		// For example, 10 payload bytes, 16 masked bytes, an extension and the length byte total
		// 10 + 16 + 5 + 1 = 32.
		totalDataLength = headerDataLength + aeadDataLength + extensionDataLength;
		if (isMasked) {
			totalDataLength += (1);
		}

		// Flag bits are fin 0x01, new client 0x04, masked 0x08 and extension 0x20.
		if (fin) {
			headerFlags |= 0x01;
		}

		if (isNewClient) {
			headerFlags |= 0x04;
		}

		if (isInfiniteExt) {
			headerFlags |= 0x20;
		}

		if (isMasked) {
			headerFlags |= 0x08;
		}

		if (writeHeader(buffer, totalDataLength, 1, headerFlags, opcode) == false) {
			return false;
		}

		//写入有效载荷缓冲
		if (buffer.remaining() < totalDataLength) {
			super.codeLocation = 1130;
			super.errorCode = -3;
			return false;
		}

		if (isMasked) {
			// The length byte goes first, but its data is written after the payload.
			buffer.put((byte)aeadDataLength);
		}

		if (isInfiniteExt) {
			if (extensionHighBit) {
				// This sets the top bit of the first extension byte, on top of any bit already
				// there.
				extensionReserved |= 0x80000000;
			}

			buffer.put ((byte) ((extensionReserved >>> 24) & 0xFF));
			buffer.put ((byte) ((extensionReserved >>> 16) & 0xFF));
			buffer.put ((byte) ((extensionReserved >>> 8) & 0xFF));
			buffer.put ((byte) (extensionReserved & 0xFF));

			buffer.put ((byte) (extFrameLenP1 & 0xFF));
		}

		buffer.put (headerBuf, offset, headerDataLength);

		if (isMasked) {
			buffer.put (extensionBuffer, extensionOffset, aeadDataLength);
		}
		return true;
	}



	@Override
	public boolean encodeBasicFrame (
		ByteBuffer buffer, 
		boolean isNewClient,
		boolean fin, 
		int opcode, 
		byte[] buf,
		int offset,
		int end
	) {
		// Masking and extension are turned off, so the -1 values and the null buffer are never
		// checked or written.
		return this.encodeFrame (
			buffer,
			isNewClient,

			fin,
			false,
			false,
			opcode,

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
