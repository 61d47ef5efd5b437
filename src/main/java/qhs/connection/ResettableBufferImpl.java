package qhs.connection;

import java.nio.ByteBuffer;

import qhs.codec.ResettableBuffer;

/**
 * 可重置的缓冲区持有者。
 */
public class ResettableBufferImpl implements ResettableBuffer
{
	private ByteBuffer buffer = null;

	@Override
	public synchronized ByteBuffer getBuffer()
	{
		return buffer;
	}

	@Override
	public synchronized void setBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	@Override
	public synchronized void reset()
	{
		buffer = null;
	}
}
