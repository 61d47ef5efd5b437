/*
 * Holds state for one server socket through ServerInfo. The configured socket and its address are
 * fixed at construction. The connection contexts, socket creator, inactive-connection queue and
 * SSL context start null and are filled in through setters.
 */
package app.connection;

import javax.net.ssl.SSLContext;

import qhs.config.interfaces.Base;
import qhs.codec.ServerInfo;
import qhs.interfaces.ServerSocketAddress;
import qhs.interfaces.SocketCreator;
import qhs.sys.ConnectionContext;
import qhs.sys.InactiveConnectionQueue;

//服务器上下文

public class ServerContext implements ServerInfo {
	private final Base.ServerSocket serverSocket;
	private final ServerSocketAddress serverSocketAddress;
	/**
	 * Stays null until setConnections is called; getConnections hands back this same array, not a
	 * copy, so callers share its elements.
	 */
	private ConnectionContext[] connectionContexts = null;
	private SocketCreator socketCreator = null;
	private InactiveConnectionQueue inactiveConnectionQueue = null;
	/**
	 * Null means no SSL context has been set, and getSslContext returns it as is.
	 */
	private SSLContext sslContext = null;

	public ServerContext (Base.ServerSocket serverSocket, ServerSocketAddress serverSocketAddress) {
		this.serverSocket = serverSocket;
		this.serverSocketAddress = serverSocketAddress;
	}

	//服务器套接字
	@Override
	public Base.ServerSocket getServerSocket () {
		return this.serverSocket;
	}

	//服务器套接字地址信息
	@Override
	public ServerSocketAddress getServerSocketAddress () {
		return this.serverSocketAddress;
	}

	//连接上下文数组
	@Override
	public ConnectionContext[] getConnections () {
		return this.connectionContexts;
	}

	//设置连接上下文数组
	@Override
	public void setConnections (ConnectionContext[] connectionContexts) {
		this.connectionContexts = connectionContexts;
	}

	//套接字创建器
	@Override
	public SocketCreator getSocketCreator () {
		return this.socketCreator;
	}

	//设置套接字创建器
	@Override
	public void setSocketCreator (SocketCreator socketCreator) {
		this.socketCreator = socketCreator;
	}

	//非活动连接队列
	@Override
	public InactiveConnectionQueue getInactiveQueue () {
		return this.inactiveConnectionQueue;
	}

	//设置非活动连接队列
	@Override
	public void setInactiveQueue (InactiveConnectionQueue inactiveQueue) {
		this.inactiveConnectionQueue = inactiveQueue;
	}

	//SSL上下文
	@Override
	public SSLContext getSslContext () {
		return this.sslContext;
	}

	//设置SSL上下文
	@Override
	public void setSslContext (SSLContext sslContext) {
		this.sslContext = sslContext;
	}
}
