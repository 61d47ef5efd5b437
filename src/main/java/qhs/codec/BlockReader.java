/*
 * Declares boolean writers into a ByteBuffer: one takes header and stream end flags, a stream id
 * and a data range, and one takes only a stream id.
 */
package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Writes a CONTINUATION frame.
 */
public interface BlockReader {

	boolean writeFrame(ByteBuffer buffer, boolean endHeaders, boolean endStream, int streamId, byte[] data, int start, int end);

	boolean writeEmptyFrame(ByteBuffer buffer, int streamId);

}
