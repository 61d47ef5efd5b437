package qhs.sys;

import qhs.interfaces.ThreadState;

public class ThreadStateImpl implements ThreadState
{

	/**
	 * Both exec methods hold this object's monitor, which wait and notify inside the SyncMethod
	 * implementations require.
	 */
	private static final class Mutex
	{
		
		public synchronized void exec(SyncMethod syncMethod)
		{
			syncMethod.exec(this);
		}

		public synchronized void exec(SyncMethod syncMethod, long timeout)
		{
			syncMethod.exec(this, timeout);
		}

	}

	private final InnerState innerState = new InnerState();
	private final Mutex mutex = new Mutex();

	@Override
	public boolean isRunning()
	{
		return innerState.isRunning();
	}

	@Override
	public boolean isTerminated()
	{
		return innerState.isTerminated();
	}

	@Override
	public void setTerminated()
	{
		// 在互斥对象上设置终止并唤醒等待中的线程，等待方法不会再把终止状态改写为运行或暂停。
		synchronized (mutex)
		{
			innerState.setTerminated();
			mutex.notifyAll();
		}
	}

	@Override
	public boolean isPause()
	{
		return innerState.isPause();
	}

	private static class SyncMethod_toWait implements SyncMethod
	{

		private final InnerState innerState;

		public SyncMethod_toWait(InnerState innerState)
		{
			super();
			this.innerState = innerState;
		}

		@Override
		public void exec(Mutex mutex)
		{
			if (innerState.isTerminated())
			{
				return;
			}
			innerState.setPause();
			// The loop re-checks the state after each wake-up. A spurious or interrupted wake keeps
			// the thread paused until toNotify sets it running or setTerminated ends the wait.
			for (; innerState.isPause();)
			{
				try
				{
					// Interruptions are swallowed, so the only way out is the running or terminated state.
					mutex.wait();
				} catch (Exception e)
				{
					;
				}
			}
		}

		/**
		 * This overload is never reached, since toWait() calls only the single-argument exec.
		 */
		@Override
		public void exec(Mutex mutex, long timeout)
		{
		}

	}

	/**
	 * A single shared instance per state object is used; it holds no per-call data.
	 */
	private final SyncMethod_toWait syncMethod_toWait = new SyncMethod_toWait(innerState);

	@Override
	public void toWait()
	{
		mutex.exec(syncMethod_toWait);
	}

	private static class SyncMethod_toWait_timeout implements SyncMethod
	{

		private final InnerState innerState;

		public SyncMethod_toWait_timeout(InnerState innerState)
		{
			super();
			this.innerState = innerState;
		}

		/**
		 * This overload is never reached, since toWait(long) calls only the two-argument exec.
		 */
		@Override
		public void exec(Mutex mutex)
		{
		}

		@Override
		public void exec(Mutex mutex, long timeout)
		{
			// This variant waits at most timeout milliseconds. The finally block marks the state
			// running even if no notify arrived, unless it was terminated meanwhile.
			if (innerState.isTerminated())
			{
				return;
			}
			innerState.setPause();
			try
			{
				mutex.wait(timeout);
			} catch (Exception e)
			{
				;
			} finally
			{
				if (!innerState.isTerminated())
				{
					innerState.setRunning();
				}
			}
		}

	}

	private final SyncMethod_toWait_timeout syncMethod_toWait_timeout = new SyncMethod_toWait_timeout(innerState);

	@Override
	public void toWait(long timeout)
	{
		mutex.exec(syncMethod_toWait_timeout, timeout);
	}

	private static class SyncMethod_toNotify implements SyncMethod
	{

		private final InnerState innerState;

		public SyncMethod_toNotify(InnerState innerState)
		{
			super();
			this.innerState = innerState;
		}

		@Override
		public void exec(Mutex mutex)
		{
			// notify wakes only one waiting thread. Setting running afterwards is still seen,
			// because the woken thread cannot continue until this monitor is released.
			mutex.notify();
			if (!innerState.isTerminated())
			{
				innerState.setRunning();
			}
		}

		@Override
		public void exec(Mutex mutex, long timeout)
		{
		}

	}

	private final SyncMethod_toNotify syncMethod_toNotify = new SyncMethod_toNotify(innerState);

	@Override
	public void toNotify()
	{
		mutex.exec(syncMethod_toNotify);
	}

	private static interface SyncMethod
	{

		public void exec(Mutex mutex);

		public void exec(Mutex mutex, long timeout);

	}

}
