package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 写入优先级（PRIORITY）帧。
 */
public interface BufferFiller {

	boolean fill(ByteBuffer bBuffer, int bodySize, boolean ext, int valueMsb31, int ext1or2Byte);
}
