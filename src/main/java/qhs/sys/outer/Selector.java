package qhs.sys.outer;

/**
 * Wraps another Selector and forwards every call to it unchanged.
 */
public class Selector implements qhs.interfaces.Selector
{
	private final qhs.interfaces.Selector selector;

	public Selector(qhs.interfaces.Selector selector)
	{
		this.selector = selector;
	}

	@Override
	public int select(long timeout)
	{
		// Timeout and result pass through unchanged, so the wrapped selector's meaning of each
		// value holds.
		return selector.select(timeout);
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
		selector.close();
	}
}
