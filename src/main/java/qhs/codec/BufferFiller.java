package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 写入优先级（PRIORITY）帧。
 */
public interface BufferFiller {

	boolean writeFrame(ByteBuffer buffer, int streamId, boolean exclusive, int streamDependency, int weight);
}
