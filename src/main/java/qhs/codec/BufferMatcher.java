package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Tests whether a slice of the buffer matches.
 */
public interface BufferMatcher {

	boolean matches(ByteBuffer buffer, int position, int length);

}
