package qhs.sys.outer;

import java.nio.channels.SocketChannel;

import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;

/**
 * Wraps another AcceptListener and forwards every call to it unchanged.
 */
public class AcceptListener implements qhs.interfaces.AcceptListener
{
	private final qhs.interfaces.AcceptListener acceptListener;

	/**
	 * The wrapped listener is not checked here. A null one fails with NullPointerException on the
	 * first forwarded call.
	 */
	public AcceptListener(qhs.interfaces.AcceptListener acceptListener)
	{
		this.acceptListener = acceptListener;
	}

	@Override
	public void acceptMethodReturnedNull(int serverSocketIdx)
	{
		acceptListener.acceptMethodReturnedNull(serverSocketIdx);
	}

	@Override
	public void throwedException(int serverSocketIdx)
	{
		acceptListener.throwedException(serverSocketIdx);
	}

	@Override
	public void closeAcceptedSocket(SocketChannel socketChannel, int serverSocketIdx)
	{
		// Each overload, one for SocketChannel and one for SocketFD, forwards to the matching
		// overload of the wrapped listener.
		acceptListener.closeAcceptedSocket(socketChannel, serverSocketIdx);
	}

	@Override
	public void closeAcceptedSocket(SocketFD socketFd, int serverSocketIdx)
	{
		acceptListener.closeAcceptedSocket(socketFd, serverSocketIdx);
	}

	@Override
	public boolean createdSocket(Socket socket)
	{
		return acceptListener.createdSocket(socket);
	}
}
