package qhs.codec;

/**
 * 可重置的缓冲区持有者：连接上下文清除时重置。
 */
public interface ResettableBuffer
{
	/**
	 * 丢弃持有的缓冲区。
	 */
	public void reset();
}
