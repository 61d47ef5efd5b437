package qhs.interfaces;

/**
 * 线程状态：运行、暂停、终止。
 */
public interface ThreadState
{
	public boolean isRunning();

	public boolean isTerminated();

	public void setTerminated();

	public boolean isPause();

	public void toWait();

	/**
	 * Like toWait() but gives up after timeout; toNotify() wakes the waiting thread.
	 */
	public void toWait(long timeout);

	public void toNotify();
}
