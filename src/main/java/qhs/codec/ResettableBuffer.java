package qhs.codec;

import java.nio.ByteBuffer;

/**
 * 可重置的缓冲区持有者：连接在两次读取之间保存未处理完的数据。
 */
public interface ResettableBuffer
{
	public ByteBuffer getBuffer();

	public void setBuffer(ByteBuffer buffer);

	/**
	 * 丢弃持有的缓冲区。
	 */
	public void reset();
}
