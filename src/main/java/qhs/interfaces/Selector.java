package qhs.interfaces;

/**
 * 服务器套接字的选择器：等待并接受新连接，为每个连接创建套接字并交给接受监听器。
 */
public interface Selector
{
	/**
	 * 最多等待timeout毫秒，接受所有到达的连接。
	 * @param timeout 等待时间（毫秒），小于等于0时不等待。
	 * @return 本次新建的套接字数；选择器已关闭时返回-1。
	 */
	public int select(long timeout);

	/**
	 * 唤醒正在{@link #select(long)}中等待的线程。
	 */
	public void wakeup();

	/**
	 * False after close(); select() then returns -1.
	 */
	public boolean isOpen();

	/**
	 * 关闭选择器（服务器套接字通道由选择器工厂关闭）。
	 */
	public void close();
}
