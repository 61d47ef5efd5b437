package qhs.interfaces;

/**
 * 连接的开始时间：读写开始时间和休眠（空闲）开始时间，0表示未设置。
 */
public interface StartTimes
{
	/**
	 * Stamps the current time; a getter returning 0 means the time is not set.
	 */
	public void updateReadWriteStartTime();

	public void clearReadWriteStartTime();

	public long getReadWriteStartTime();

	public void updateSleepStartTime();

	public void clearSleepStartTime();

	public long getSleepStartTime();
}
