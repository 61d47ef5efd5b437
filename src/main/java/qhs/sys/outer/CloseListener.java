package qhs.sys.outer;

import qhs.interfaces.Socket;

/**
 * Wraps another CloseListener and forwards every call to it unchanged.
 */
public class CloseListener implements qhs.interfaces.CloseListener
{
	private final qhs.interfaces.CloseListener closeListener;

	public CloseListener(qhs.interfaces.CloseListener closeListener)
	{
		this.closeListener = closeListener;
	}

	@Override
	public void closedSocket(Socket socket) throws Throwable
	{
		// Any Throwable from the wrapped listener propagates to the caller unchanged.
		closeListener.closedSocket(socket);
	}
}
