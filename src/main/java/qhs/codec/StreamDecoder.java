package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 数据帧（DATA）写入器：帧头与载荷写入缓冲区。
 */
public interface StreamDecoder {

	boolean encodeTagged(ByteBuffer buffer, boolean suffix, boolean epc,
			int dataType, byte[] dataBuffer, int dataStart, int dataEnd,
			byte[] tagBuffer, int tagStart, int tagEnd);

	boolean decodeBlock(ByteBuffer buffer, boolean suffix, int dataType,
			byte[] dataBuffer, int dataStart, int dataEnd);

	boolean decodeHeader(ByteBuffer buffer, boolean suffix, int dataType);

	boolean skipBytes(ByteBuffer buffer, int dataType);

	/** 只写帧头，载荷长度为dataLength（载荷由调用者写在帧头之后）。 */
	boolean encodeHeader(ByteBuffer buffer, boolean suffix, int dataType, int dataLength);
}
