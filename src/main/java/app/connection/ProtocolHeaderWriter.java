/*
 * Writes a frame of type 4 in big-endian order: either an empty acknowledgement with flags 1, or a
 * list of id and value pairs taking six bytes each.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.HeaderEncoder;

public class ProtocolHeaderWriter extends CodecBase implements HeaderEncoder {
	//按大端字节序写入
	@Override
	public boolean writeFrame (ByteBuffer buffer, boolean ack, int[] settingIds, int[] settingValues) {
		super.errorCode = 0;
		super.clearCodeLocation ();

		if (ack) {

			// An ACK gets a header with no payload and flags 1.
			if (writeHeader(buffer, 0, 4, 1, 0) == false) {
				return false;
			}

		}else {
			//参数检查
			if (settingIds.length != settingValues.length) {
				// Ids and values are paired by index, so the two arrays must have the same length,
				// and an empty list is refused.
				super.codeLocation = 1010;
				super.errorCode = -1;
				return false;
			}

			if (settingIds.length == 0) {
				super.codeLocation = 1020;
				super.errorCode = -1;
				return false;
			}

			int payloadSize = 6 * settingIds.length;
			if (writeHeader(buffer, payloadSize, 4, 0, 0) == false) {
				return false;
			}

			// This check comes after the header is written, so on a -3 failure the header bytes
			// are already in the buffer.
			if (buffer.remaining() < payloadSize) {
				super.codeLocation = 1030;
				super.errorCode = -3;
				return false;
			}

			for (int i = 0; i < settingIds.length; i++) {
				int id = settingIds[i];
				int value = settingValues[i];

				buffer.put((byte) ((id >>> 8) & 0xFF));
				buffer.put((byte) (id & 0xFF));

				buffer.put((byte) ((value >>> 24) & 0xFF));
				buffer.put((byte) ((value >>> 16) & 0xFF));
				buffer.put((byte) ((value >>> 8) & 0xFF));
				buffer.put((byte) (value & 0xFF));
			}
		}
		return true;
	}
}
