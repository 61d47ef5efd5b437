/*
 * Builds a selector over one bound listening channel per ServerInfo entry. createSelector runs the
 * sink's drain step and the loader's register step, then opens and binds the channels and wraps
 * them in a selector. The channel and selector implementations are loaded by name through the
 * supplied class loader and built reflectively. The raw JDK channels are kept in a field so
 * shutdown can close them later, and failures surface as a null return rather than an exception.
 */
package app.connection;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;

import qhs.config.interfaces.Base;
import qhs.codec.ServerInfo;
import qhs.codec.SelectorFactory;
import qhs.codec.Loader;
import qhs.codec.Sink;
import qhs.impl.AcceptListenerImpl;
import qhs.impl.CloseListenerImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.Selector;
import qhs.interfaces.SocketCreator;
import qhs.sys.ExceptionOutputer;
import qhs.sys.InactiveConnectionQueue;
import qhs.sys.outer.AcceptListener;
import qhs.sys.outer.CloseListener;

public class NioServerFactory implements SelectorFactory
{
	/**
	 * Raw JDK channels from the latest openServerChannels call, closed by shutdown; null until
	 * then, and slots beyond a failed entry stay null.
	 */
	private ServerSocketChannel[] serverChannels = null;
	private final ClassLoader classLoader;
	
	public NioServerFactory(final ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}
	
	private CloseListenerImpl newCloseListenerImpl(final DebugOutputer debugOutputer)
	{
		return new CloseListenerImpl(debugOutputer);
	}
	
	private CloseListener newCloseListener(final DebugOutputer debugOutputer)
	{
		return new CloseListener(newCloseListenerImpl(debugOutputer));
	}
	
	private AcceptListenerImpl newAcceptListenerImpl(final CloseListener closeListener)
	{
		return new AcceptListenerImpl(closeListener);
	}
	
	/**
	 * Chains the listeners: the accept listener wraps an implementation holding a close listener,
	 * which in turn wraps one holding debugOutputer.
	 */
	private AcceptListener newAcceptListener(final DebugOutputer debugOutputer)
	{
		return new AcceptListener(newAcceptListenerImpl(newCloseListener(debugOutputer)));
	}
	
	/**
	 * Returns wrapper channels in the same order as connectionSets, or null when any step throws,
	 * logging the exception only if logFileWriter is non-null.
	 */
	private qhs.interfaces.ServerSocketChannel[] openServerChannels(final LogFileWriter logFileWriter, final ServerInfo[] connectionSets)
	{
		final qhs.interfaces.ServerSocketChannel[] serverChannels = new qhs.interfaces.ServerSocketChannel[connectionSets.length];
		
		this.serverChannels = new java.nio.channels.ServerSocketChannel[connectionSets.length];
		
		try
		{
			// The implementation is constructed with the JDK channel, the entry's socket creator
			// and its inactive queue, in that parameter order.
			final Class c = classLoader.loadClass("qhs.sys.jnio.impl.ServerSocketChannelImpl");
			final Constructor constructor = c.getConstructor(java.nio.channels.ServerSocketChannel.class, SocketCreator.class, ObjectQueue.class);
			for(int i = 0; i < serverChannels.length; i++)
			{
				// The inactive queue must be set here, since getInactiveQueue on the next line
				// passes it into the wrapper's constructor.
				connectionSets[i].setInactiveQueue(new InactiveConnectionQueue(connectionSets[i].getConnections()));
				final java.nio.channels.ServerSocketChannel nioServerSocketChannel;
				final qhs.interfaces.ServerSocketChannel serverChannel = (qhs.interfaces.ServerSocketChannel) constructor.newInstance(nioServerSocketChannel = java.nio.channels.ServerSocketChannel.open(), connectionSets[i].getSocketCreator(), connectionSets[i].getInactiveQueue());
				// SO_REUSEADDR is set before bind, because it only affects the binding that
				// follows.
				nioServerSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE);
				final Base.ServerSocket config = connectionSets[i].getServerSocket();
				final InetSocketAddress bindAddress = new InetSocketAddress(InetAddress.getByName(config.address()), config.port());
				// Stored before bind so shutdown can still close this channel if bind throws.
				this.serverChannels[i] = nioServerSocketChannel;
				nioServerSocketChannel.bind(bindAddress, config.backlog());
				serverChannels[i] = serverChannel;
			}
			
			return serverChannels;
		}
		catch(final Throwable e)
		{
			if(logFileWriter != null)
			{
				logFileWriter.write("错误：尝试创建服务器套接字通道时抛出异常：\r\n"+ExceptionOutputer.getExceptionString(e));
			}
			// Channels opened earlier in the loop remain open here; only shutdown closes them.
			return null;
		}
	}
	
	/**
	 * Any exception from loading or constructing the selector implementation gives null without
	 * logging, unlike openServerChannels.
	 */
	private Selector buildSelector(final LogFileWriter logFileWriter, final DebugOutputer debugOutputer, final ServerInfo[] connectionSets)
	{
		try
		{
			final qhs.interfaces.ServerSocketChannel[] serverChannels = openServerChannels(logFileWriter, connectionSets);
			if(serverChannels == null)
			{
				return null;
			}
			
			final Class c = classLoader.loadClass("qhs.sys.jnio.impl.SelectorImpl");
			// The constructor is looked up with the array's own runtime class, so its second
			// parameter must be the wrapper-channel array type.
			final Selector selector = (Selector) c.getConstructor(java.nio.channels.Selector.class, serverChannels.getClass()).newInstance(java.nio.channels.Selector.open(), serverChannels);
			// getDeclaredMethod finds only methods declared on SelectorImpl itself, not inherited
			// ones.
			c.getDeclaredMethod("setAcceptListener", qhs.interfaces.AcceptListener.class).invoke(selector, newAcceptListener(debugOutputer));
			
			return selector;
		}
		catch(final Throwable e)
		{
			return null;
		}
	}
	
	@Override
	public qhs.sys.outer.Selector createSelector(final qhs.interfaces.LogFileWriter logFileWriter, final DebugOutputer debugOutputer, final Sink sink, final Loader loader, final ServerInfo[] connectionSets)
	{
		// Drain and register both run before any channel is opened; if drain returns false,
		// nothing is registered or bound.
		if(!sink.drain(logFileWriter, connectionSets))
		{
			return null;
		}
		
		loader.register(connectionSets);
		
		final Selector selector = buildSelector(logFileWriter, debugOutputer, connectionSets);
		if(selector == null)
		{
			return null;
		}
		
		return new qhs.sys.outer.Selector(selector);
	}
	
	/**
	 * A close error on one channel is ignored so the remaining channels still get closed, and null
	 * slots left by a partial open are skipped.
	 */
	@Override
	public void shutdown()
	{
		if(serverChannels == null)
		{
			return;
		}
		
		for(final java.nio.channels.ServerSocketChannel serverChannel : serverChannels)
		{
			if(serverChannel != null)
			{
				try
				{
					serverChannel.close();
				}
				catch(final Exception e)
				{}
			}
		}
	}
}
