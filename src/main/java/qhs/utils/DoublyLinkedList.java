package qhs.utils;

/**
 * 双向链表。<br>
 * 节点由{@link #create(Object)}创建并始终属于创建它的链表，可反复加入与移出，
 * 加入、移出均为O(1)。不支持并行调用。
 *
 * @param <T> 节点所带对象的类型
 */
public class DoublyLinkedList<T> {
	/**
	 * 链表节点。
	 *
	 * @param <T> 节点所带对象的类型
	 */
	public static class Node<T> {
		/**
		 * Fixed at creation. add and remove ignore nodes whose list is a different instance.
		 */
		private final DoublyLinkedList<T> list;
		private final T object;
		private Node<T> prev = null;
		private Node<T> next = null;
		/**是否已链入链表*/
		private boolean linked = false;

		private Node(DoublyLinkedList<T> list, T object) {
			this.list = list;
			this.object = object;
		}

		/**
		 * @return 节点所带的对象
		 */
		public T getObject() {
			return object;
		}

		/**
		 * @return 创建此节点的链表（无论节点当前是否链入）
		 */
		public DoublyLinkedList<T> getList() {
			return list;
		}
	}

	private Node<T> head = null;
	private Node<T> tail = null;
	private int count = 0;

	/**
	 * 创建属于本链表的节点（不链入）。
	 */
	public Node<T> create(T object) {
		return new Node<T>(this, object);
	}

	/**
	 * 把节点链到表尾。节点不属于本链表或已链入时不做任何事。
	 *
	 * @return 是否链入
	 */
	public boolean add(Node<T> node) {
		if (node == null || node.list != this || node.linked) {
			return false;
		}
		// Example: adding to an empty list makes the node both head and tail, with count 1.
		node.prev = tail;
		node.next = null;
		if (tail == null) {
			head = node;
		} else {
			tail.next = node;
		}
		tail = node;
		node.linked = true;
		count++;
		return true;
	}

	/**
	 * 把节点从链表中移出。节点不属于本链表或未链入时不做任何事。
	 *
	 * @return 是否移出
	 */
	public boolean remove(Node<T> node) {
		if (node == null || node.list != this || !node.linked) {
			return false;
		}
		if (node.prev == null) {
			head = node.next;
		} else {
			node.prev.next = node.next;
		}
		if (node.next == null) {
			tail = node.prev;
		} else {
			node.next.prev = node.prev;
		}
		// Links are cleared so a removed node keeps no references into the list and can be added
		// again.
		node.prev = node.next = null;
		node.linked = false;
		count--;
		return true;
	}

	/**
	 * @return 表头节点，空表返回null
	 */
	public Node<T> first() {
		return head;
	}

	/**
	 * @return node之后的节点，没有时返回null
	 */
	public Node<T> next(Node<T> node) {
		// Returns null for an unlinked node too, since its next is always null.
		return node == null ? null : node.next;
	}

	/**
	 * @return 已链入的节点数
	 */
	public int count() {
		return count;
	}

	/**
	 * 移出全部节点。
	 */
	public void clear() {
		// Each node is unlinked so it can be added again later. The count is reset directly rather
		// than decremented.
		Node<T> node = head;
		while (node != null) {
			Node<T> next = node.next;
			node.prev = node.next = null;
			node.linked = false;
			node = next;
		}
		head = tail = null;
		count = 0;
	}
}
