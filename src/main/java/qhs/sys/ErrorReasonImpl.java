package qhs.sys;

import qhs.interfaces.ErrorReason;

/**
 * 可设置的错误原因。
 */
public class ErrorReasonImpl implements ErrorReason
{
	private String reason = null;

	/**
	 * Synchronized together with get() so a reason set on one thread is visible to readers on
	 * others.
	 */
	public synchronized void set(String reason)
	{
		this.reason = reason;
	}

	@Override
	public synchronized String get()
	{
		return reason;
	}
}
