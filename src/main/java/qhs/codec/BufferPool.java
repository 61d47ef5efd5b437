/*
 * Declares a pool that hands out a ByteBuffer for a requested size.
 */
package qhs.codec;

import java.nio.ByteBuffer;

public interface BufferPool {

	ByteBuffer acquire(int bufferSize);

}
