package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.PushPromiseFrameWriter;

/** The length-prefixed encoder class. */
@SuppressWarnings("unused")
public class LengthPrefixedEncoder extends CodecBase
		implements
			PushPromiseFrameWriter {
	
	/** Initializes a new instance of the length-prefixed encoder class. */
	public LengthPrefixedEncoder() {
		
	}

	@Override
	public boolean writePaddedFrame(ByteBuffer buffer, boolean suffix, boolean epc,
			int dataType, int dataLength, byte[] dataBuffer, int dataStart,
			int dataEnd, byte[] tagBuffer, int tagStart, int tagEnd) {
		errorCode = 0;
		clearCodeLocation();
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
			if (tagEnd < tagStart) {
				codeLocation = 1110;
				this.errorCode = -1;
				return false;
			}
			tagLength = tagEnd - tagStart;
			// The tag length is written as a single byte
			if (255 < tagLength) {
				codeLocation = 1120;
				this.errorCode = -1;
				return false;
			}
		}
		int dataArrLength = dataEnd - dataStart;
		// Adds 4 for the big-endian length field. For example, epc with 10 data bytes and a
		// 16-byte tag gives 1 + 4 + 10 + 16 = 31.
		int recLength = (epc == false ? 0 : 1) + 4 + dataArrLength + tagLength;
		int flags = 0;
		if (suffix)
			flags |= 4;
		if (epc)
			flags |= 8;
		if (writeHeader(buffer, recLength, 5, flags, dataType) == false)
			return false;
		// Checked after the header is written, so on failure the header may already be in the
		// buffer.
		if (buffer.remaining() < recLength) {
			codeLocation = 1130;
			this.errorCode = -3;
			return false;
		}
		if (epc) {
			buffer.put((byte) tagLength);
		}
		// The shift left then unsigned shift right clears bit 31, so for example -1 becomes
		// 0x7FFFFFFF.
		int fourByteValue = dataLength << 1 >>> 1;
		// Big endian length with the top bit cleared
		buffer.put((byte) ((fourByteValue >>> 24) & 0xff));
		buffer.put((byte) ((fourByteValue >>> 16) & 0xff));
		buffer.put((byte) ((fourByteValue >>> 8) & 0xff));
		buffer.put((byte) (fourByteValue & 0xff));		
		buffer.put(dataBuffer, dataStart, dataArrLength);
		if (epc) {
			buffer.put(tagBuffer, tagStart, tagLength);
		}
		return true;
	}

	@Override
	public boolean writeFrame(ByteBuffer buffer, boolean suffix, int dataType,
			int dataLength, byte[] dataBuffer, int dataStart, int dataEnd) {
		return writePaddedFrame(buffer, suffix, false, dataType, dataLength,
				dataBuffer, dataStart, dataEnd, null, -1, -1);
	}	
}
