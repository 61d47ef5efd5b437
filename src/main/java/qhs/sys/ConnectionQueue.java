package qhs.sys;

/**
 * 连接对象队列。
 *
 */
public class ConnectionQueue extends ObjectQueueImpl<ConnectionContext> {
	/**
	 * 连接上下文对象数组。
	 */
	private final ConnectionContext[] ccArray;
	/**
	 * 是否活动连接队列。
	 */
	private final boolean isActiveConnectionQueue;
	
	/**
	 * 构造方法。
	 * @param initials 初始元素。
	 * @param isActiveConnectionQueue 是否活动连接队列。
	 */
	public ConnectionQueue(
			final ConnectionContext[] initials,
			final boolean isActiveConnectionQueue) {
		// The base queue is filled from initials first, so the loop below can take each element
		// back out with get() and record the returned node on its context.
		super(initials);
		this.isActiveConnectionQueue = isActiveConnectionQueue;
		this.ccArray = initials.clone();
		//为连接上下文对象设置状态。
		for (final var cc : this.ccArray) {
			// An active queue records its node in activeQueueNode and an inactive one in inactiveQueueNode, so one
			// context can sit in both queues at once.
			if (isActiveConnectionQueue)
				cc.activeQueueNode = super.get();
			else
				cc.inactiveQueueNode = super.get();
		}//~for
		//将连接上下文对象放回队列中。
		for (final var cc : this.ccArray) {
			try {
				super.put(isActiveConnectionQueue ? cc.activeQueueNode : cc.inactiveQueueNode);
			} catch (Exception ignore) {}
		}//~for
	}//ConnectionQueue
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void clear() {
		super.clear();
		for (var i = 0; i < this.ccArray.length; i++) {
			final var cc = this.ccArray[i];
			if (this.isActiveConnectionQueue)
				cc.activeQueueNode = null;
			else
				cc.inactiveQueueNode = null;
			// Clearing the slot drops this queue's references, so clear leaves the queue unusable
			// for the contexts it held.
			this.ccArray[i] = null;
		}//~for
	}//clear
	
	/**
	 * 是否活动连接队列。
	 * @return 是否活动连接队列。
	 */
	public synchronized boolean isActiveConnectionQueue() {
		return this.isActiveConnectionQueue;
	}//isActiveConnectionQueue
}//ConnectionQueue
