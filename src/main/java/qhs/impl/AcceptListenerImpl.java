/*
 * Prepares the ConnectionContext of each newly accepted socket and attaches the shared close
 * listener. The accept failure and close callbacks do nothing. Every method synchronizes on the
 * instance.
 */
package qhs.impl;

import java.nio.channels.SocketChannel;

import qhs.interfaces.AcceptListener;
import qhs.interfaces.Socket;
import qhs.interfaces.SocketFD;
import qhs.sys.ConnectionContext;
import qhs.sys.outer.CloseListener;

public class AcceptListenerImpl implements AcceptListener
{
	private final CloseListener closeListener;
	
	public AcceptListenerImpl(CloseListener closeListener)
	{
		this.closeListener = closeListener;
	}
	
	@Override
	public synchronized void acceptMethodReturnedNull(int serverSocketIdx)
	{
		
	}
	
	@Override
	public synchronized void throwedException(int serverSocketIdx)
	{
		
	}
	
	@Override
	public synchronized void closeAcceptedSocket(SocketChannel socketChannel,int serverSocketIdx)
	{
		
	}
	
	@Override
	public synchronized void closeAcceptedSocket(SocketFD socketFd,int serverSocketIdx)
	{
		
	}
	
	@Override
	public synchronized boolean createdSocket(Socket socket)
	{
		// The socket's attachment must be a ConnectionContext; any other attachment makes the cast
		// throw ClassCastException.
		ConnectionContext connectionContext = (ConnectionContext) socket
				.attachment();
		// Resets the context and both timers before binding the new socket, so no state from a
		// previous connection carries over. The sleep timer is started last, so the socket counts
		// as idle from this point.
		connectionContext.clear();
		connectionContext.startTimes.clearReadWriteStartTime();
		connectionContext.startTimes.clearSleepStartTime();
		socket.setCloseListener(closeListener);
		connectionContext.setSocket(socket);
		connectionContext.startTimes.updateSleepStartTime();
		return true;
	}
	
	public synchronized CloseListener getCloseListener()
	{
		return closeListener;
	}
}
