package qhs.codec;

import java.nio.ByteBuffer;

/**
 * Reads a block or skips a given number of bytes.
 */
public interface BlockReader {

	boolean writeData(ByteBuffer buffer, boolean flag1, boolean flag2, int offset, byte[] data, int dataOffset, int dataLength);

	boolean skipBlock(ByteBuffer buffer, int size);

}
