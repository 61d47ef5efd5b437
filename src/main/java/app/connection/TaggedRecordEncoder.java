/*
 * Writes frames of type 0 into a ByteBuffer. Frames can be padded, have a payload, be empty, or be
 * a bare header whose payload the caller writes. writePaddedFrame checks the ranges, sets an
 * errorCode of -1 with a codeLocation on bad input, then writes the header and the payload. Every
 * public method first resets errorCode and codeLocation, then goes through the inherited
 * writeHeader. Flag bit 1 marks the end of the stream.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.StreamDecoder;

public class TaggedRecordEncoder extends CodecBase implements StreamDecoder {

	@Override
	public boolean writePaddedFrame(ByteBuffer buffer, boolean endStream, boolean padded,
			int streamId, byte[] dataBuffer, int dataStart, int dataEnd,
			byte[] padding, int paddingStart, int paddingEnd) {
		errorCode = 0;
		clearCodeLocation();
		if (dataStart < 0) {
			codeLocation = 1010;
			this.errorCode = -1;
			return false;
		}
		// The data range is half-open and must hold at least one byte. dataEnd may equal
		// dataBuffer.length.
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
			// paddingStart must index inside the array even when the padding is empty.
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
			// Empty padding (paddingEnd == paddingStart) is allowed, unlike empty data.
			if (paddingEnd < paddingStart) {
				codeLocation = 1110;
				this.errorCode = -1;
				return false;
			}
			padLength = paddingEnd - paddingStart;
			// The pad length is written as a single byte
			if (255 < padLength) {
				// This uses codeLocation 1115, not the 1120 used below for lack of buffer space.
				codeLocation = 1115;
				this.errorCode = -1;
				return false;
			}
		}
		int dataLength = dataEnd - dataStart;
		// With padded set, one extra byte holds the pad length. For example, 10 data bytes and
		// 16 padding bytes give 1 + 10 + 16 = 27.
		int frameLength = (padded == false ? 0 : 1) + dataLength + padLength;
		int flags = 0;
		if (endStream)
			flags |= 1;
		// Flag bit 8 marks padding, which means a pad-length byte comes first.
		if (padded)
			flags |= 8;
		if (writeHeader(buffer, frameLength, 0, flags, streamId) == false)
			return false;
		// Space is checked only after the header is written. A failure here leaves the header
		// bytes in the buffer and sets errorCode -3.
		if (buffer.remaining() < frameLength) {
			codeLocation = 1120;
			this.errorCode = -3;
			return false;
		}
		if (padded) {
			buffer.put((byte) padLength);
		}
		buffer.put(dataBuffer, dataStart, dataLength);
		if (padded) {
			buffer.put(padding, paddingStart, padLength);
		}
		return true;
	}

	@Override
	public boolean writeFrame(ByteBuffer buffer, boolean endStream, int streamId,
			byte[] dataBuffer, int dataStart, int dataEnd) {
		// Unpadded DATA frame: the padding arguments are placeholders that are never read.
		return writePaddedFrame(buffer, endStream, false, streamId, dataBuffer,
				dataStart, dataEnd, null, -1, -1);
	}

	@Override
	public boolean writeEmptyFrame(ByteBuffer buffer, boolean endStream, int streamId) {
		errorCode = 0;
		clearCodeLocation();
		// A zero-length frame carries only the header, with flag 1 set if the stream ends.
		int flags = endStream ? 1 : 0;
		return writeHeader(buffer, 0, 0, flags, streamId);
	}

	@Override
	public boolean writeEndStream(ByteBuffer buffer, int streamId) {
		// Ends the stream with an empty frame, so no payload follows.
		return writeEmptyFrame(buffer, true, streamId);
	}

	@Override
	public boolean writeFrameHeader(ByteBuffer buffer, boolean endStream,
			int streamId, int dataLength) {
		errorCode = 0;
		clearCodeLocation();
		int flags = 0;
		if (endStream)
			flags |= 1;
		// dataLength is not checked here. The caller must then write exactly that many payload
		// bytes.
		return writeHeader(buffer, dataLength, 0, flags, streamId);
	}

}
