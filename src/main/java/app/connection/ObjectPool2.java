/*
 * Keeps a fixed set of distinct CodecState objects and hands them out one at a time, tracking each
 * one through an idle list and an active list. Each entry owns one node for each list, made once
 * in the constructor, so acquire, release and reset only move those nodes between the lists and
 * never allocate. acquire takes the head of the idle list, resets the object and sets its position
 * before it joins the active list. findByPosition then searches only active entries by that
 * position, and release moves an entry back to idle.
 */
package app.connection;

import qhs.utils.DoublyLinkedList;

/**
 * <h>对象池</h>
 */
public class ObjectPool2
{

	/**
	 * <h>对象池项</h>
	 */
	public static class Entry
	{
		/**
		 * <h>对象</h>
		 */
		private final CodecState poolObject;
		/**
		 * <h>活动节点</h>
		 */
		private DoublyLinkedList.Node<Entry> activeNode=null;
		/**
		 * <h>空闲节点</h>
		 */
		private DoublyLinkedList.Node<Entry> idleNode=null;

		/**
		 * <h>构造函数</h>
		 * @param obj 池中对象
		 */
		private Entry(CodecState obj)
		{
			this.poolObject=obj;
		}

		public CodecState getPoolObject()
		{
			return this.poolObject;
		}
	}

	/**
	 * <h>对象池项组。该属性为当前对象池所引用的全部对象池项的数组。</h>
	 * <p>该属性永远不会为null。在当前对象池存活期内，该属性不会有任何修改（比如：不存在执行setXXX操作的方法；除了采用反射替换值外，不会执行给该属性赋新值的操作）。</p>
	 */
	private final Entry[] entries;
	/**
	 * <h>对象池活动对象组。该属性记录了对象池中当前正被操作设置的对象池项。</h>
	 */
	private final DoublyLinkedList<Entry> activeList=new DoublyLinkedList<Entry>();
	/**
	 * <h>对象池空闲对象组。该属性记录了对象池中当前处于空闲状态的对象池项。</h>
	 */
	private final DoublyLinkedList<Entry> idleList=new DoublyLinkedList<Entry>();

	/**
	 * <h>构造函数</h>
	 * 
	 * @param oa
	 *            对象池中的全部对象
	 */
	public ObjectPool2(CodecState[] oa)
	{
		// Working on a clone means later changes to the caller's array do not alter the entries; a
		// null array fails here with a NullPointerException.
		CodecState[] oaClone=oa.clone();
		for(int i=0;i<oaClone.length;i++) {if(oaClone[i]==null)throw new IllegalStateException("oa["+i+"] == null");}
		// Pairwise reference check rejects the same object given twice, e.g. oa[0]==oa[2] throws
		// with the message "oa[0] == oa[2]", while equal but distinct objects pass.
		for(int i=0;i<oaClone.length;i++)
		{
			for(int k=i+1;k<oaClone.length;k++)
			{
				if(oaClone[i]==oaClone[k])throw new IllegalStateException("oa["+i+"] == oa["+k+"]");
			}
		}
		Entry[] ea=new Entry[oaClone.length];
		for(int i=0;i<ea.length;i++)
		{
			Entry entry=new Entry(oaClone[i]);
			entry.idleNode=this.idleList.create(entry);
			// Only the idle node is linked, so every entry starts idle and activeCount is 0.
			entry.activeNode=this.activeList.create(entry);
			this.idleList.add(entry.idleNode);
			ea[i]=entry;
		}
		this.entries=ea;
	}

	/**
	 * <h>获取当前对象池所引用的全部对象池项的数组。</h>
	 * 
	 * @return 返回当前对象池所引用的全部对象池项的数组的一个克隆对象。不会返回null。
	 */
	public Entry[] getEntries()
	{
		return this.entries.clone();
	}

	/**
	 * <h>从对象池获取一个对象</h>
	 * <p>如果池中没有可被使用的对象，则返回null</p>
	 * <p>调用者使用结束后，应调用release方法将当前对象释放回池中。</p>
	 *
	 * @param posi 对象的初始位置索引。该索引将被设置到目标对象中。
	 * @return 返回一个可被应用程序使用的对象池项，如果没有可用对象则返回null。
	 */
	public Entry acquire(int posi)
	{

		DoublyLinkedList.Node<Entry> ptr=null;
		{
			// When no entry is idle, neither list is touched and null is returned.
			ptr=this.idleList.first();
			if(ptr!=null)
			{
				//重新排列节点的位置
				this.idleList.remove(ptr);
			}
		}
		if(ptr!=null)
		{
			CodecState obj0=ptr.getObject().poolObject;
			//重置实例状态
			obj0.reset();
			//设置实例解码的初始位置
			obj0.setPosition(posi);
			//将池对象恢复初始状态后，重新加入活动列表
			this.activeList.add(ptr.getObject().activeNode);
		}
		return ptr==null?null:ptr.getObject();
	}

	/**
	 * 在活动列表中查找指定位置对应的池项
	 * 
	 * @param pos
	 * 		CodeState对象的位置索引
	 * @return
	 * 		返回查找的到一个池项，该池项中的CodeState实例的位置索引与指定对象相同。
	 * 		如果没有这样的池项，则返回null。
	 */
	public Entry findByPosition(int pos)
	{
		DoublyLinkedList.Node<Entry> ptr=this.activeList.first();
		while(ptr!=null)
		{
			// Linear scan; if several active entries share a position, the first in active-list
			// order is returned.
			if(ptr.getObject().poolObject.getPosition()==pos)return ptr.getObject();
			ptr=this.activeList.next(ptr);
		}
		return null;
	}

	/**
	 * 将一个在外部，通过acquire方法获取的池对象释放回对象池中。
	 * 
	 * @param obj
	 *            池对象
	 */
	public void release(Entry obj)
	{
		if(obj==null)return;
		// Release goes ahead only when the idle node's getList reports this pool's idle list;
		// otherwise the call does nothing.
		if(obj.idleNode.getList()!=this.idleList)return;
		{
			this.activeList.remove(obj.activeNode);
			this.idleList.add(obj.idleNode);
		}
	}

	/**
	 * <h>容量</h>
	 * 
	 * @return 获取当前对象池中总的对象引用数量。
	 */
	public int capacity()
	{
		return this.entries.length;
	}

	/**
	 * <h>活动计数</h>
	 * 
	 * @return 获取当前对象池包含的活动对象数量。
	 */
	public int activeCount()
	{
		return this.activeList.count();
	}

	/**
	 * <h>空闲计数</h>
	 * 
	 * @return 获取当前对象池包含的空闲对象数量。
	 */
	public int idleCount()
	{
		return this.idleList.count();
	}

	/**
	 * <h>重置</h>
	 * 重置当前对象池的状态。
	 */
	public void reset()
	{
		// Returns every entry to idle whatever callers still hold; the CodecState objects
		// themselves are not reset until their next acquire.
		this.activeList.clear();
		this.idleList.clear();
		for(Entry entry:this.entries)
		{
			this.idleList.add(entry.idleNode);
		}
	}

	/**
	 * <h>释放对象</h>
	 */
	@Override
	protected void finalize()
	{
		for(Entry entry:this.entries)
		{
			entry.activeNode=entry.idleNode=null;
		}
		this.activeList.clear();
		this.idleList.clear();
	}

}
