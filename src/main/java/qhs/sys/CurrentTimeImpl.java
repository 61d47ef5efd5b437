package qhs.sys;

import qhs.interfaces.CurrentTime;

/**
 * 当前时间：System.currentTimeMillis()。
 */
public class CurrentTimeImpl implements CurrentTime
{
	@Override
	public long time()
	{
		// Wall-clock milliseconds; the value jumps if the system clock is changed.
		return System.currentTimeMillis();
	}
}
