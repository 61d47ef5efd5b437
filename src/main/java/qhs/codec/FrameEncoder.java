/*
 * Declares two boolean frame writers into a ByteBuffer: a full form with five flags, type, size,
 * parameter, mask and payload range, and a shorter two-flag form.
 */
package qhs.codec;

import java.nio.ByteBuffer;

public interface FrameEncoder {

	boolean encodeFrame(ByteBuffer buffer, boolean flag1, boolean flag2, boolean flag3, boolean flag4,
			int type, boolean flag5,
			int size, int parameter, byte[] mask, int maskOffset,
			int headerSize, byte[] data, int dataOffset, int dataSize);

	boolean encodeBasicFrame(ByteBuffer buffer, boolean flag1, boolean flag2, int type, byte[] data, int dataOffset, int dataLength);
}
