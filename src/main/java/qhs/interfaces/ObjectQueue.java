package qhs.interfaces;

/**
 * 对象队列（先进先出）。元素以节点的形式取出和放回。
 */
public interface ObjectQueue<T>
{
	/**
	 * 队列节点。
	 */
	public static interface Node<T>
	{
		/**
		 * The queued element this node carries.
		 */
		public T getObject();

		/**
		 * 节点所属的队列。
		 */
		public ObjectQueue<T> getObjectQueue();
	}

	/**
	 * 取出队首节点。
	 * @return 队列为空时返回null。
	 */
	public Node<T> get();

	/**
	 * 把节点放回队尾。
	 */
	public void put(Node<T> node);

	/**
	 * Number of nodes currently held by the queue.
	 */
	public int size();

	public void clear();
}
