package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Reads a frame or header into caller arrays bounded by the max arguments.
 */
public interface FrameDecoder {

	boolean decodeFrame(ByteBuffer buffer, boolean masked, boolean flag1, int headerLength, int payloadLength,
			byte[] headerBuf, int headerStart, int headerMax,
			byte[] payloadBuf, int payloadStart, int payloadMax);

	boolean decodePlainFrame(ByteBuffer buffer, boolean masked, int flags, int headerLength,
			byte[] headerBuf, int headerStart, int headerMax);

}
