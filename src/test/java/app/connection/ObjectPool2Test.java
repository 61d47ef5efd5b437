package app.connection;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * 流状态对象池：取出、按位置查找、释放回池。
 */
public class ObjectPool2Test {

	@Test
	public void acquiredEntriesAreFoundAndReleased() {
		ObjectPool2 pool = new ObjectPool2(new CodecState[] {new CodecState(8, 8), new CodecState(8, 8)});
		ObjectPool2.Entry a = pool.acquire(1);
		ObjectPool2.Entry b = pool.acquire(3);
		// The pool holds two codec states, so a third acquire while both entries are out returns
		// null.
		assertNull(pool.acquire(5));
		assertSame(b, pool.findByPosition(3));
		assertSame(a, pool.findByPosition(1));

		pool.release(a);
		assertNull(pool.findByPosition(1));

		// 释放最久的先被重用
		pool.release(b);
		assertSame(a, pool.acquire(9));
		assertSame(a, pool.findByPosition(9));
	}
}
