package qhs.sys;

import qhs.interfaces.ObjectQueue;

/**
 * 对象队列（先进先出），容量等于初始元素个数。
 * <p>
 * 每个初始元素对应一个节点，节点只能放回它所属的队列。
 * </p>
 */
public class ObjectQueueImpl<T> implements ObjectQueue<T>
{
	/**
	 * 队列节点。
	 */
	private static final class NodeImpl<T> implements ObjectQueue.Node<T>
	{
		private final T object;
		private final ObjectQueueImpl<T> objectQueue;
		/**
		 * 是否在队列中。
		 */
		private boolean queued = true;

		private NodeImpl(T object, ObjectQueueImpl<T> objectQueue)
		{
			this.object = object;
			this.objectQueue = objectQueue;
		}

		@Override
		public T getObject()
		{
			return object;
		}

		@Override
		public ObjectQueue<T> getObjectQueue()
		{
			return objectQueue;
		}
	}

	/**
	 * 环形数组。
	 */
	private final Object[] nodes;
	private int head = 0;
	private int count = 0;

	/**
	 * 构造方法。
	 * @param initials 初始元素，按数组顺序入队。
	 */
	public ObjectQueueImpl(T[] initials)
	{
		nodes = new Object[initials.length];
		for(int i = 0; i < initials.length; i++)
		{
			nodes[i] = new NodeImpl<T>(initials[i], this);
		}
		count = initials.length;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized ObjectQueue.Node<T> get()
	{
		if(count == 0)
		{
			return null;
		}
		NodeImpl<T> node = (NodeImpl<T>) nodes[head];
		nodes[head] = null;
		head = (head + 1) % nodes.length;
		count--;
		node.queued = false;
		return node;
	}

	@Override
	public synchronized void put(ObjectQueue.Node<T> node)
	{
		if(!(node instanceof NodeImpl) || ((NodeImpl<T>) node).objectQueue != this)
		{
			throw new IllegalArgumentException("节点不属于本队列。");
		}
		NodeImpl<T> n = (NodeImpl<T>) node;
		if(n.queued)
		{
			throw new IllegalArgumentException("节点已在队列中。");
		}
		nodes[(head + count) % nodes.length] = n;
		count++;
		n.queued = true;
	}

	@Override
	public synchronized int size()
	{
		return count;
	}

	/**
	 * 清空队列（取出所有节点）。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public synchronized void clear()
	{
		for(; count > 0; count--)
		{
			((NodeImpl<T>) nodes[head]).queued = false;
			nodes[head] = null;
			head = (head + 1) % nodes.length;
		}
		head = 0;
	}
}
