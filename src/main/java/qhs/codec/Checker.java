package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Validates a slice of the buffer.
 */
public interface Checker {

	boolean check(ByteBuffer buffer, int position, int length);

}
