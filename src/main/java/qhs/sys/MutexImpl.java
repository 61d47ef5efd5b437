package qhs.sys;

import qhs.interfaces.Mutex;

/**
 * 互斥实现：同一对象上的exec依次执行，代码抛出的异常原样抛出。
 */
public class MutexImpl implements Mutex
{
	/**
	 * Locks this object, so exec calls on the same instance never overlap.
	 */
	@Override
	public synchronized void exec(SyncCode code) throws Throwable
	{
		// The lock is released even when the code throws.
		code.exec();
	}
}
