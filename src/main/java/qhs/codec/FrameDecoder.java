package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Writes a PUSH_PROMISE frame: the promised stream id, then the header block.
 */
public interface FrameDecoder {

	boolean writePaddedFrame(ByteBuffer buffer, boolean endHeaders, boolean padded, int streamId, int promisedStreamId,
			byte[] headerBlock, int blockStart, int blockEnd,
			byte[] padding, int paddingStart, int paddingEnd);

	boolean writeFrame(ByteBuffer buffer, boolean endHeaders, int streamId, int promisedStreamId,
			byte[] headerBlock, int blockStart, int blockEnd);

}
