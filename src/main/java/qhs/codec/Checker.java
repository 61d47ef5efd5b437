package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Writes a WINDOW_UPDATE frame.
 */
public interface Checker {

	boolean writeFrame(ByteBuffer buffer, int streamId, int increment);

}
