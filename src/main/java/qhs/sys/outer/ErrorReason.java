package qhs.sys.outer;

/**
 * 包装另一个ErrorReason并转发调用（交给外部代码的对象）。
 */
public class ErrorReason implements qhs.interfaces.ErrorReason
{
	private final qhs.interfaces.ErrorReason reason;

	public ErrorReason(qhs.interfaces.ErrorReason reason)
	{
		this.reason = reason;
	}

	@Override
	public String get()
	{
		// Returns exactly what the wrapped reason returns, including null.
		return reason.get();
	}
}
