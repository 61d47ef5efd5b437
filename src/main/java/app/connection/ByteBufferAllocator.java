/*
 * Hands out byte buffers of the requested size, either on the Java heap or as direct off-heap
 * memory, depending on a flag fixed at construction.
 */
package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.BufferPool;

public class ByteBufferAllocator implements BufferPool {
    private final boolean heapBuffers;

    public ByteBufferAllocator(boolean heapBuffers) {
        this.heapBuffers = heapBuffers;
    }

    @Override
    public ByteBuffer acquire(int size) {
        return heapBuffers ? ByteBuffer.allocate(size) : ByteBuffer.allocateDirect(size);
    }
}
