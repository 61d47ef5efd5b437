package qhs.sys.jnio.impl;

import javax.net.ssl.SSLContext;

import qhs.codec.Loader;
import qhs.codec.ServerInfo;
import qhs.interfaces.SocketCreator;

/**
 * 套接字创建器加载器：为每个服务器信息设置套接字创建器，SSL服务器套接字用TLS套接字创建器
 * （以该服务器的SSL上下文和是否验证客户端构造），其余用明文套接字创建器。
 * <p>
 * TLS套接字创建器的类经由{@link #loadClasses(ClassLoader)}给定的类加载器按名称加载；
 * {@link #setEnabled(boolean)}为false时不加载它（没有SSL服务器套接字时）。
 * </p>
 */
public class SocketCreatorLoader implements Loader
{
	/**
	 * TLS套接字创建器类名，构造方法参数为{@link SSLContext}和是否验证客户端。
	 */
	public static final String TLS_SOCKET_CREATOR = "qhs.sys.jnio.impl.SSLSocketCreatorImpl";

	private boolean enabled = true;
	private Class<?> tlsSocketCreatorClass = null;

	@Override
	public void loadClasses(ClassLoader classLoader) throws Exception
	{
		// When disabled, the class is never loaded, and register() then fails on any SSL entry.
		tlsSocketCreatorClass = enabled ? classLoader.loadClass(TLS_SOCKET_CREATOR) : null;
	}

	@Override
	public void setEnabled(boolean b)
	{
		enabled = b;
	}

	@Override
	public void register(ServerInfo[] entries)
	{
		for (ServerInfo entry : entries)
		{
			SocketCreator socketCreator;
			// register must run after loadClasses. Until then the TLS class is null and any SSL
			// entry throws.
			if (entry.getServerSocket().isSSLServerSocket())
			{
				if (tlsSocketCreatorClass == null)
					throw new IllegalStateException("错误：没有加载TLS套接字创建器（" + TLS_SOCKET_CREATOR + "）。");
				try
				{
					// The loaded class needs a public (SSLContext, boolean) constructor. Any
					// reflection failure is rethrown as IllegalStateException with the cause
					// attached.
					socketCreator = (SocketCreator) tlsSocketCreatorClass.getConstructor(SSLContext.class, boolean.class)
							.newInstance(entry.getSslContext(), Boolean.valueOf(entry.getServerSocket().authClient()));
				}
				catch (Exception e)
				{
					throw new IllegalStateException("错误：不能创建TLS套接字创建器。", e);
				}
			}
			else
			{
				socketCreator = new PlainSocketCreator();
			}
			entry.setSocketCreator(socketCreator);
		}
	}
}
