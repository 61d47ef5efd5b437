/*
 * Builds the connection contexts for each configured server. submit walks the server info array,
 * and for each entry createContexts asks the connection factory for as many contexts as the
 * socket's maximum connection count. Each request passes the socket's block, request limit, sleep
 * time and timeout settings along with the buffer sizes. The first throwable stops the loop and is
 * logged, and the whole server array is handed to the error handler set through dispatch, so
 * dispatch must be called before a submit that can fail.
 */
package app.connection;

import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.codec.ConnectionFactory;
import qhs.codec.Dispatcher;
import qhs.codec.ErrorHandler;
import qhs.codec.ServerInfo;
import qhs.components.DefaultConnectionFactory;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ConnectionContext;
import qhs.sys.ExceptionOutputer;

/**
	服务器连接上下文创建器
*/
public class ServerContextCreator implements Dispatcher {

	private final ConnectionFactory contextFactory;//连接工厂

	/**
		创建服务器连接上下文创建器
		@param contextFactory 指定连接工厂，不能为null
	*/
	public ServerContextCreator(final ConnectionFactory contextFactory) {
		this.contextFactory = contextFactory;
	}

	/**
		创建服务器连接上下文创建器
		本构造方法调用{@link #ServerContextCreator(ConnectionFactory)}方法，
		并指定新的{@link DefaultConnectionFactory}对象作为参数
	*/
	public ServerContextCreator() {
		this(new DefaultConnectionFactory());
	}

	private ErrorHandler errorHandler = null;//错误处理器

	/**
		设置错误处理器
		{@link #submit}方法创建连接上下文失败时，会把服务器信息数组交给此错误处理器。
		@param errorHandler 错误处理器
	*/
	@Override
	public void dispatch(final ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	/**
		创建连接上下文（数组）
		@param socketInfo 套接字信息，不能为null
		@param classes 自定义对象数组
		@param tempInBufferSize 临时读取缓冲区大小
		@param tempOutBufferSize 临时写入缓冲区大小
		@return 创建好的{@link qhs.sys.ConnectionContext}数组
		@throws NullPointerException {@code socketInfo == null}
		@throws Throwable 若创建连接上下文时抛出异常
	*/
	public ConnectionContext[] createContexts(final Base.ServerSocket socketInfo,
		final Objects.ConnectionSpecificObjectClass[] classes,final int tempInBufferSize,final int tempOutBufferSize) throws Throwable {
		// The array length comes from connectionMaxCount; a count of zero yields an empty array,
		// and a negative one throws NegativeArraySizeException.
		ConnectionContext[] connections = new ConnectionContext[socketInfo.connectionMaxCount()];

		for(int i = 0;i < connections.length;i++) {
			connections[i] = contextFactory.createConnection(classes,socketInfo.block(),socketInfo.requestMaxTimes(),
				socketInfo.sleepTime(),socketInfo.timeout(),tempInBufferSize,tempOutBufferSize);
		}

		return connections;
	}
	
	/**
		提交同步任务
		{@inheritDoc}
	*/
	@Override
	public boolean submit(final LogFileWriter writer,final ServerInfo[] servers,final int tempInBufferSize,
		final int tempOutBufferSize,final Objects.ConnectionSpecificObjectClass[] classes) {
		try {
			// Servers handled before a failure keep their newly set connections, while later ones
			// are left unchanged.
			for(ServerInfo info : servers) {//为每个服务器信息创建连接数组
				info.setConnections(createContexts(info.getServerSocket(),classes,tempInBufferSize,tempOutBufferSize));
			}

			return true;
		}catch(Throwable e) {
			if(writer != null) {
				writer.write("错误：尝试创建" + ConnectionContext.class.getName() + "数组时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(e));
			}

			// Called with the full array, including servers that already received their
			// connections.
			errorHandler.handleError(servers);//通知错误处理器
			return false;
		}
	}

}
