package qhs.interfaces;

/**
 * 服务器套接字地址信息。
 */
public interface ServerSocketAddress
{
	/**
	 * Address the server socket is bound to, as text; the port comes from getPort().
	 */
	public String getAddress();

	public int getPort();
}
