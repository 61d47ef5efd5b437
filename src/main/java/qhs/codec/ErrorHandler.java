package qhs.codec;

/**
 * 错误处理器：创建连接上下文失败时接收服务器信息数组。
 */
public interface ErrorHandler
{
	public void handleError(ServerInfo[] servers);
}
