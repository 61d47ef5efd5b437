package qhs.sys;

import qhs.interfaces.CurrentTime;
import qhs.interfaces.StartTimes;

/**
 * 连接的开始时间，时间取自给定的当前时间对象；0表示未设置。
 */
public class StartTimesImpl implements StartTimes
{
	private final CurrentTime currentTime;
	/**
	 * Both times are read and written under the object lock, so a reader always sees a whole long
	 * value.
	 */
	private long readWriteStartTime = 0L;
	private long sleepStartTime = 0L;

	public StartTimesImpl(CurrentTime currentTime)
	{
		this.currentTime = currentTime;
	}

	/**
	 * Only one thread at a time sets or reads a time.
	 */
	@Override
	public synchronized void updateReadWriteStartTime()
	{
		// The time comes from the given clock object, not from the system.
		readWriteStartTime = currentTime.time();
	}

	@Override
	public synchronized void clearReadWriteStartTime()
	{
		readWriteStartTime = 0L;
	}

	@Override
	public synchronized long getReadWriteStartTime()
	{
		return readWriteStartTime;
	}

	@Override
	public synchronized void updateSleepStartTime()
	{
		sleepStartTime = currentTime.time();
	}

	@Override
	public synchronized void clearSleepStartTime()
	{
		sleepStartTime = 0L;
	}

	@Override
	public synchronized long getSleepStartTime()
	{
		return sleepStartTime;
	}
}
