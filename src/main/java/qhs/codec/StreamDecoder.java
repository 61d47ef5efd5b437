package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 数据帧（DATA）写入器：帧头与载荷写入缓冲区。
 */
public interface StreamDecoder {

	boolean writePaddedFrame(ByteBuffer buffer, boolean endStream, boolean padded,
			int streamId, byte[] dataBuffer, int dataStart, int dataEnd,
			byte[] paddingBuffer, int paddingStart, int paddingEnd);

	boolean writeFrame(ByteBuffer buffer, boolean endStream, int streamId,
			byte[] dataBuffer, int dataStart, int dataEnd);

	boolean writeEmptyFrame(ByteBuffer buffer, boolean endStream, int streamId);

	boolean writeEndStream(ByteBuffer buffer, int streamId);

	/** 只写帧头，载荷长度为dataLength（载荷由调用者写在帧头之后）。 */
	boolean writeFrameHeader(ByteBuffer buffer, boolean endStream, int streamId, int dataLength);
}
