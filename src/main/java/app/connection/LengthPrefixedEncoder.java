/*
 * Writes a frame of type 5 into a ByteBuffer. The frame carries a promised stream id and a data
 * block, with optional padding. Both entry points go through writePaddedFrame, which validates the
 * ranges. On bad input it records a codeLocation and an errorCode of -1 and returns false.
 * Otherwise it writes the header through the inherited writeHeader, then the payload in order: the
 * optional pad-length byte, the four-byte promised id, the data and the padding. errorCode and
 * codeLocation are reset at the start of each call.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.FrameDecoder;

/** The length-prefixed encoder class. */
@SuppressWarnings("unused")
public class LengthPrefixedEncoder extends CodecBase
		implements
			FrameDecoder {
	
	/** Initializes a new instance of the length-prefixed encoder class. */
	public LengthPrefixedEncoder() {
		
	}

	@Override
	public boolean writePaddedFrame(ByteBuffer buffer, boolean endHeaders, boolean padded,
			int streamId, int promisedStreamId, byte[] dataBuffer, int dataStart,
			int dataEnd, byte[] padding, int paddingStart, int paddingEnd) {
		errorCode = 0;
		clearCodeLocation();
		if (dataStart < 0) {
			codeLocation = 1010;
			this.errorCode = -1;
			return false;
		}
		// The data range is half-open [dataStart, dataEnd) and must be non-empty. dataEnd may
		// equal dataBuffer.length.
		if (dataStart >= dataBuffer.length) {
			codeLocation = 1020;
			this.errorCode = -1;
			return false;
		}
		if (dataEnd < 0) {
			codeLocation = 1030;
			this.errorCode = -1;
			return false;
		}
		if (dataEnd > dataBuffer.length) {
			codeLocation = 1040;
			this.errorCode = -1;
			return false;
		}
		if (dataEnd <= dataStart) {
			codeLocation = 1050;
			this.errorCode = -1;
			return false;
		}
		int padLength = 0;
		if (padded) {
			if (padding == null) {
				codeLocation = 1060;
				this.errorCode = -1;
				return false;
			}
			if (paddingStart < 0) {
				codeLocation = 1070;
				this.errorCode = -1;
				return false;
			}
			// paddingStart must lie inside the array, while paddingEnd may equal paddingStart to
			// give empty padding.
			if (paddingStart >= padding.length) {
				codeLocation = 1080;
				this.errorCode = -1;
				return false;
			}
			if (paddingEnd < 0) {
				codeLocation = 1090;
				this.errorCode = -1;
				return false;
			}
			if (paddingEnd > padding.length) {
				codeLocation = 1100;
				this.errorCode = -1;
				return false;
			}
			if (paddingEnd < paddingStart) {
				codeLocation = 1110;
				this.errorCode = -1;
				return false;
			}
			padLength = paddingEnd - paddingStart;
			// The pad length is written as a single byte
			if (255 < padLength) {
				codeLocation = 1120;
				this.errorCode = -1;
				return false;
			}
		}
		int dataArrLength = dataEnd - dataStart;
		// Adds 4 for the big-endian promised stream id. For example, padded with 10 data bytes and
		// 16 padding bytes gives 1 + 4 + 10 + 16 = 31.
		int frameLength = (padded == false ? 0 : 1) + 4 + dataArrLength + padLength;
		// Flag bit 4 marks endHeaders and bit 8 marks padding.
		int flags = 0;
		if (endHeaders)
			flags |= 4;
		if (padded)
			flags |= 8;
		// On a writeHeader failure this returns false without setting its own error state.
		if (writeHeader(buffer, frameLength, 5, flags, streamId) == false)
			return false;
		// This check runs after the header is written, so on failure the header bytes are already
		// in the buffer.
		if (buffer.remaining() < frameLength) {
			codeLocation = 1130;
			this.errorCode = -3;
			return false;
		}
		if (padded) {
			buffer.put((byte) padLength);
		}
		// The left shift followed by an unsigned right shift clears bit 31. For example,
		// 0x80000003 becomes 3.
		int fourByteValue = promisedStreamId << 1 >>> 1;
		// Big endian promised stream id with the top bit cleared
		buffer.put((byte) ((fourByteValue >>> 24) & 0xff));
		buffer.put((byte) ((fourByteValue >>> 16) & 0xff));
		buffer.put((byte) ((fourByteValue >>> 8) & 0xff));
		buffer.put((byte) (fourByteValue & 0xff));		
		buffer.put(dataBuffer, dataStart, dataArrLength);
		if (padded) {
			buffer.put(padding, paddingStart, padLength);
		}
		return true;
	}

	@Override
	public boolean writeFrame(ByteBuffer buffer, boolean endHeaders, int streamId,
			int promisedStreamId, byte[] dataBuffer, int dataStart, int dataEnd) {
		// With padded false, the null padding and -1 bounds are never read.
		return writePaddedFrame(buffer, endHeaders, false, streamId, promisedStreamId,
				dataBuffer, dataStart, dataEnd, null, -1, -1);
	}	
}
