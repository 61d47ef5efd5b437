package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Writes a RST_STREAM frame.
 */
public interface BufferMatcher {

	boolean writeFrame(ByteBuffer buffer, int streamId, int errorCode);

}
