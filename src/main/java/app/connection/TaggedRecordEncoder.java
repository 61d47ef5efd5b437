package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.DataFrameWriter;

public class TaggedRecordEncoder extends CodecBase implements DataFrameWriter {

	@Override
	public boolean writePaddedFrame(ByteBuffer buffer, boolean suffix, boolean epc,
			int dataType, byte[] dataBuffer, int dataStart, int dataEnd,
			byte[] tagBuffer, int tagStart, int tagEnd) {
		errorCode = 0;
		clearCodeLocation();
		// Range checks run in a fixed order, and each one records its own codeLocation so a
		// failure can be traced to the exact check; errorCode -1 marks bad arguments.
		if (dataStart < 0) {
			codeLocation = 1010;
			this.errorCode = -1;
			return false;
		}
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
		int tagLength = 0;
		if (epc) {
			if (tagBuffer == null) {
				codeLocation = 1060;
				this.errorCode = -1;
				return false;
			}
			if (tagStart < 0) {
				codeLocation = 1070;
				this.errorCode = -1;
				return false;
			}
			if (tagStart >= tagBuffer.length) {
				codeLocation = 1080;
				this.errorCode = -1;
				return false;
			}
			if (tagEnd < 0) {
				codeLocation = 1090;
				this.errorCode = -1;
				return false;
			}
			if (tagEnd > tagBuffer.length) {
				codeLocation = 1100;
				this.errorCode = -1;
				return false;
			}
			// An empty tag (tagEnd == tagStart) is allowed, unlike empty data.
			if (tagEnd < tagStart) {
				codeLocation = 1110;
				this.errorCode = -1;
				return false;
			}
			tagLength = tagEnd - tagStart;
			// The tag length is written as a single byte
			if (255 < tagLength) {
				codeLocation = 1115;
				this.errorCode = -1;
				return false;
			}
		}
		int dataLength = dataEnd - dataStart;
		// With epc set, one extra byte holds the tag length. For example, 10 data bytes and a
		// 16-byte tag give 1 + 10 + 16 = 27.
		int recordLen = (epc == false ? 0 : 1) + dataLength + tagLength;
		int flags = 0;
		if (suffix)
			flags |= 1;
		if (epc)
			flags |= 8;
		if (writeHeader(buffer, recordLen, 0, flags, dataType) == false)
			return false;
		// Checked after the header is written, so on failure the header may already be in the
		// buffer; errorCode -3 marks lack of space.
		if (buffer.remaining() < recordLen) {
			codeLocation = 1120;
			this.errorCode = -3;
			return false;
		}
		if (epc) {
			buffer.put((byte) tagLength);
		}
		buffer.put(dataBuffer, dataStart, dataLength);
		if (epc) {
			buffer.put(tagBuffer, tagStart, tagLength);
		}
		return true;
	}

	@Override
	public boolean writeFrame(ByteBuffer buffer, boolean suffix, int dataType,
			byte[] dataBuffer, int dataStart, int dataEnd) {
		// Plain data record: no tag, so the tag arguments are placeholders that are never read.
		return writePaddedFrame(buffer, suffix, false, dataType, dataBuffer,
				dataStart, dataEnd, null, -1, -1);
	}

	@Override
	public boolean writeEmptyFrame(ByteBuffer buffer, boolean suffix, int dataType) {
		errorCode = 0;
		clearCodeLocation();
		int flags = suffix ? 1 : 0;
		// Writes a header with a zero-length body.
		return writeHeader(buffer, 0, 0, flags, dataType);
	}

	@Override
	public boolean writeEndStream(ByteBuffer buffer, int dataType) {
		return writeEmptyFrame(buffer, true, dataType);
	}

	@Override
	public boolean writeFrameHeader(ByteBuffer buffer, boolean suffix,
			int dataType, int dataLength) {
		errorCode = 0;
		clearCodeLocation();
		int flags = 0;
		if (suffix)
			flags |= 1;
		return writeHeader(buffer, dataLength, 0, flags, dataType);
	}

}
