package qhs.sys;

/**
 * 非活动连接队列。
 *
 */
public class InactiveConnectionQueue extends ConnectionQueue {
	/**
	 * 构造方法。
	 * @param initials 初始元素数组。
	 */
	public InactiveConnectionQueue(final ConnectionContext[] initials) {
		// false selects the inactiveQueueNode slot of each context.
		super(initials, false);
	}//InactiveConnectionQueue
}//InactiveConnectionQueue
