package qhs.codec;

import javax.net.ssl.SSLContext;

import qhs.config.interfaces.Base;
import qhs.interfaces.ServerSocketAddress;
import qhs.interfaces.SocketCreator;
import qhs.sys.ConnectionContext;
import qhs.sys.InactiveConnectionQueue;

/**
 * 服务器信息：一个服务器套接字的配置及其连接上下文、套接字创建器、非活动连接队列和SSL上下文。
 */
public interface ServerInfo
{
	public Base.ServerSocket getServerSocket();

	public ServerSocketAddress getServerSocketAddress();

	public ConnectionContext[] getConnections();

	public void setConnections(ConnectionContext[] connectionContexts);

	public SocketCreator getSocketCreator();

	public void setSocketCreator(SocketCreator socketCreator);

	public InactiveConnectionQueue getInactiveQueue();

	public void setInactiveQueue(InactiveConnectionQueue inactiveQueue);

	public SSLContext getSslContext();

	public void setSslContext(SSLContext sslContext);
}
