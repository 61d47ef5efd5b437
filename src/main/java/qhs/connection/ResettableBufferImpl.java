package qhs.connection;

import qhs.codec.ResettableBuffer;

/**
 * 可重置的缓冲区持有者；连接上下文只调用reset()，不在其中存放缓冲区，所以reset()什么也不做。
 */
public class ResettableBufferImpl implements ResettableBuffer
{
	/**
	 * Must stay a no-op: no buffer is ever stored in this object.
	 */
	@Override
	public void reset()
	{
	}
}
