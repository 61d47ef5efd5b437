package qhs.sys.jnio.impl;

import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;

import qhs.interfaces.AcceptListener;
import qhs.interfaces.ServerSocketChannel;
import qhs.sys.TempIterator;

/**
 * 选择器：服务器套接字通道以非阻塞方式注册到java.nio选择器上（附加对象为通道序号），
 * {@link #select(long)}接受到达的连接。
 */
public class SelectorImpl implements qhs.interfaces.Selector
{
	private final java.nio.channels.Selector selector;
	private final ServerSocketChannel[] serverSocketChannels;
	private final Object selectLock = new Object();
	/** 已选择键集合的迭代器（取出的键同时被删除），在selectLock内使用。 */
	private final TempIterator<SelectionKey> selectedKeys = new TempIterator<SelectionKey>();
	/**
	 * Set it before the first select(), because every accept outcome is reported to this listener.
	 */
	private AcceptListener acceptListener = null;

	public SelectorImpl(java.nio.channels.Selector selector, ServerSocketChannel[] serverSocketChannels) throws Exception
	{
		this.selector = selector;
		// The array is copied, so a later change to the caller's array cannot shift the indexes
		// stored as key attachments.
		this.serverSocketChannels = serverSocketChannels.clone();
		for (int i = 0; i < this.serverSocketChannels.length; i++)
		{
			java.nio.channels.ServerSocketChannel channel = this.serverSocketChannels[i].getServerSocketChannel();
			channel.configureBlocking(false);
			// The attachment is the channel's index in serverSocketChannels. select() uses it to
			// find the channel and passes it on to the listener. Non-blocking mode must be set
			// before register, or register throws IllegalBlockingModeException.
			channel.register(selector, SelectionKey.OP_ACCEPT, Integer.valueOf(i));
		}
	}

	public void setAcceptListener(AcceptListener acceptListener)
	{
		this.acceptListener = acceptListener;
	}

	@Override
	public int select(long timeout)
	{
		// 同一时刻只有一个线程处理已选择键集合。
		synchronized (selectLock)
		{
			try
			{
				// A zero or negative timeout polls without waiting, since Selector.select(0) would
				// block until woken.
				if (timeout > 0)
					selector.select(timeout);
				else
					selector.selectNow();
				int accepted = 0;
				selectedKeys.setIterator(selector.selectedKeys().iterator());
				while (selectedKeys.hasNext())
				{
					SelectionKey key = selectedKeys.next();
					// Cancelled keys, and keys that are not ready to accept, are skipped.
					if (!key.isValid() || !key.isAcceptable())
						continue;
					int idx = ((Integer) key.attachment()).intValue();
					if (serverSocketChannels[idx].accept(acceptListener, idx))
						accepted++;
				}
				// Rejected connections count as well, because accept returns true whenever a
				// connection was taken from the channel.
				return accepted;
			}
			catch (ClosedSelectorException e)
			{
				return -1;
			}
			catch (Throwable e)
			{
				// -1 means the selector is closed. 0 means nothing was accepted this round and
				// select can be called again.
				return selector.isOpen() ? 0 : -1;
			}
		}
	}

	@Override
	public void wakeup()
	{
		selector.wakeup();
	}

	@Override
	public boolean isOpen()
	{
		return selector.isOpen();
	}

	@Override
	public void close()
	{
		try
		{
			selector.close();
		}
		catch (Throwable e)
		{
			;
		}
	}
}
