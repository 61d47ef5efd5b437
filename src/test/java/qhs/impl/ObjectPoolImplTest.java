package qhs.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import qhs.config.Objects;

public class ObjectPoolImplTest {

	/**
	 * clear() always throws, showing that invokeClearMethodOnBufferedObjects passes the exception
	 * on.
	 */
	public static class Failing {
		public void clear() {
			throw new IllegalStateException("clear failed");
		}
	}

	@Test
	public void objectsAreCreatedOnceAndClearedWhenBuffered() throws Throwable {
		ObjectPoolImpl pool = new ObjectPoolImpl(new Objects.ConnectionSpecificObjectClass[] {
				new Objects.ConnectionSpecificObjectClass(ArrayList.class, "list"),
				new Objects.ConnectionSpecificObjectClass(StringBuilder.class, "sb"),
				new Objects.ConnectionSpecificObjectClass(Failing.class, "failing")});
		// 还没有创建对象时没有可清除的对象。
		pool.invokeClearMethodOnBufferedObjects();

		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>) pool.get("list".toCharArray());
		assertSame(list, pool.get("list".toCharArray()));
		// Names must match exactly; the prefix "lis" finds nothing.
		assertNull(pool.get("lis".toCharArray()));
		list.add("x");
		StringBuilder sb = (StringBuilder) pool.get("sb".toCharArray());
		sb.append("y");
		// StringBuilder没有clear()方法，跳过。
		pool.invokeClearMethodOnBufferedObjects();
		assertTrue(list.isEmpty());
		assertEquals("y", sb.toString());

		// Only objects already fetched are cleared, so Failing throws only after this get.
		pool.get("failing".toCharArray());
		try {
			pool.invokeClearMethodOnBufferedObjects();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("clear failed", e.getMessage());
		}

		pool.clear();
		// After pool.clear() the next get creates a new instance.
		assertNotSame(list, pool.get("list".toCharArray()));
		// A pool built from a null array returns null for every name.
		assertNull(new ObjectPoolImpl((Objects.ThreadSpecificObjectClass[]) null).get("list".toCharArray()));
	}
}
