package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 写入设置（SETTINGS）帧：ack为true时写入确认帧，否则写入各个id与值。
 */
public interface HeaderEncoder {

	boolean writeFrame(ByteBuffer buffer, boolean ack, int[] ids, int[] values);
}
