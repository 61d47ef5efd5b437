package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 写入设置（SETTINGS）帧：isNewClient为true时写入确认帧，否则写入各个id与值。
 */
public interface HeaderEncoder {

	boolean encodeHeaders(ByteBuffer buffer, boolean isNewClient, int[] headerIDs, int[] ints);
}
