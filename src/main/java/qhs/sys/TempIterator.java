package qhs.sys;

import java.util.Iterator;

/**
 * 临时迭代器：包装一个迭代器，{@link #next()}取出元素的同时把它从集合中删除
 * （用于选择器的已选择键集合，处理过的键必须删除）。
 */
public class TempIterator<T> implements Iterator<T>
{
	private Iterator<T> iterator = null;

	public void setIterator(Iterator<T> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext()
	{
		// With no iterator set, this acts as an empty iterator.
		return iterator != null && iterator.hasNext();
	}

	@Override
	public T next()
	{
		T t = iterator.next();
		// Iterator.remove must follow next directly, so no other call may go between them.
		iterator.remove();
		return t;
	}
}
