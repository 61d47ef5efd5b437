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
	/**
	 * Invariant: queued nodes sit in slots head to head+count-1, modulo nodes.length.
	 */
	private int head = 0;
	private int count = 0;

	/**
	 * 构造方法。
	 * @param initials 初始元素，按数组顺序入队。
	 */
	public ObjectQueueImpl(T[] initials)
	{
		// Capacity is fixed at the number of initial elements and never grows.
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
		// Wraps around, e.g. length 4 and head 3 gives head 0.
		head = (head + 1) % nodes.length;
		count--;
		return node;
	}

	@Override
	public synchronized void put(ObjectQueue.Node<T> node)
	{
		// Next free slot after the tail, e.g. length 4, head 2 and count 3 gives slot 1.
		nodes[(head + count) % nodes.length] = node;
		count++;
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
	public synchronized void clear()
	{
		for(; count > 0; count--)
		{
			nodes[head] = null;
			head = (head + 1) % nodes.length;
		}
		// Restart at slot 0; cleared nodes are dropped, not put back.
		head = 0;
	}
}
