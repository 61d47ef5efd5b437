package qhs.interfaces;

/**
 * 关闭监听器：套接字关闭后调用，释放连接槽位。
 */
public interface CloseListener
{
	/**
	 * May throw; the exception reaches the caller of this listener.
	 */
	public void closedSocket(Socket socket) throws Throwable;
}
