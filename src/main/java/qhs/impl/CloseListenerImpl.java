package qhs.impl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.CloseListener;
import qhs.interfaces.Socket;
import qhs.sys.ConnectionContext;

public class CloseListenerImpl implements CloseListener
{
	private final DebugOutputer debugOutputer;
	
	private static void _ReadMe()
	{
	}
	
	public CloseListenerImpl(DebugOutputer debugOutputer)
	{
		this.debugOutputer = debugOutputer;
	}
	
	/**
	 * Writes the message and the stack trace as a single entry for the current thread.
	 */
	public synchronized void outputException(String msg, Throwable e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		debugOutputer.output(Thread.currentThread().getId(),msg + baos.toString());
		ps.close();
	}
	
	@Override
	public synchronized void closedSocket(Socket socket) throws Throwable
	{
		ConnectionContext connectionContext = (ConnectionContext) socket
				.attachment();
		connectionContext.startTimes.clearReadWriteStartTime();
		connectionContext.startTimes.clearSleepStartTime();
		
		/*
		 * 不再保留旧引用。
		 */
		connectionContext.node_inactive = null;
		
		connectionContext.node_active = null;
		
		try
		{
			// Logging runs only while the outputer has a target.
			if(debugOutputer.get() != null) {
				debugOutputer.output(Thread.currentThread().getId(),"关闭网络连接。");
				debugOutputer.output(Thread.currentThread().getId(),"正在清除连接特定对象...");
			}
			// A failure in clear methods is logged and swallowed, so closing always completes
			// with inactiveQueueNode returned.
			connectionContext.connectionSpecificObjectPool.invokeClearMethodOnBufferedObjects();
		}
		catch (Throwable e)
		{
			if(debugOutputer.get() != null) {
				outputException("清除连接特定对象时抛出异常:\r\n", e);
			}
		}
		
		// Puts inactiveQueueNode back on its own object queue last, so the slot is free only after the
		// connection-specific objects are cleared and the context can be reused.
		connectionContext.inactiveQueueNode.getObjectQueue().put(connectionContext.inactiveQueueNode);
	}
	
	public synchronized DebugOutputer getDebugOutputer()
	{
		return debugOutputer;
	}
}
