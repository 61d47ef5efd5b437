package qhs.spi;

import java.nio.ByteBuffer;

/**
 * 写入带8字节载荷的（PING）帧。
 */
public interface Bytes8Writable {

	/**
	 * Writes 8 bytes from bytes8 at offset; FrameParserListenerImpl passes ext as true when
	 * answering a PING.
	 */
	boolean writeBytes8(ByteBuffer bBuffer, boolean ext, byte[] bytes8, int offset);
}
