package qhs.sys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThreadStateImplTest
{
	private static Thread waiter(final Runnable r)
	{
		Thread t = new Thread(r);
		// Daemon, so a thread stuck in toWait cannot keep the JVM alive after a failed assertion.
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void awaitPause(ThreadStateImpl state) throws InterruptedException
	{
		// Polls up to 500 × 5 ms (about 2.5 s) until the waiter has paused, so the wake-up path is
		// really exercised.
		for (int i = 0; i < 500 && !state.isPause(); i++)
			Thread.sleep(5);
		assertTrue(state.isPause());
	}

	@Test
	public void setTerminatedDuringWaitEndsTheWaitAndStays() throws Exception
	{
		final ThreadStateImpl state = new ThreadStateImpl();
		Thread t = waiter(new Runnable()
		{
			public void run()
			{
				state.toWait();
			}
		});
		awaitPause(state);
		state.setTerminated();
		t.join(2000);
		assertFalse("toWait() 在终止后没有返回", t.isAlive());
		assertTrue(state.isTerminated());

		final ThreadStateImpl timed = new ThreadStateImpl();
		Thread t2 = waiter(new Runnable()
		{
			public void run()
			{
				timed.toWait(60000);
			}
		});
		awaitPause(timed);
		timed.setTerminated();
		t2.join(2000);
		assertFalse("toWait(long) 在终止后没有返回", t2.isAlive());
		assertTrue("终止状态被改写为运行", timed.isTerminated());
		// toNotify after termination must not bring the state back to running.
		timed.toNotify();
		assertTrue(timed.isTerminated());
	}

	@Test
	public void toNotifyResumesAPausedThread() throws Exception
	{
		final ThreadStateImpl state = new ThreadStateImpl();
		Thread t = waiter(new Runnable()
		{
			public void run()
			{
				state.toWait();
			}
		});
		awaitPause(state);
		state.toNotify();
		t.join(2000);
		assertFalse(t.isAlive());
		assertTrue(state.isRunning());
	}
}
