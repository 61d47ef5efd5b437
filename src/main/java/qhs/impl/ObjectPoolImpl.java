package qhs.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import qhs.config.Objects;
import qhs.interfaces.ObjectPool;

/**
 * 对象池实现。每个id对应一个类；对象在第一次按id获取时用公开的无参构造方法创建，并缓存起来。
 */
public class ObjectPoolImpl implements ObjectPool {
	/**
	 * ids, classes and objects are parallel arrays of the same length, indexed alike; none of them
	 * is ever resized.
	 */
	private final String[] ids;
	private final Class[] classes;
	/**
	 * 已创建（缓存）的对象，与ids同下标；未创建时为null。
	 */
	private final Object[] objects;

	private ObjectPoolImpl(int count) {
		ids = new String[count];
		classes = new Class[count];
		objects = new Object[count];
	}

	public ObjectPoolImpl(Objects.GlobalObjectClass[] array) {
		// A null array gives an empty pool, in which get always returns null.
		this(array == null ? 0 : array.length);
		for (int i = 0; i < ids.length; i++) {
			ids[i] = array[i].id;
			classes[i] = array[i].cls;
		}
	}

	public ObjectPoolImpl(Objects.ThreadSpecificObjectClass[] array) {
		this(array == null ? 0 : array.length);
		for (int i = 0; i < ids.length; i++) {
			ids[i] = array[i].id;
			classes[i] = array[i].cls;
		}
	}

	public ObjectPoolImpl(Objects.ConnectionSpecificObjectClass[] array) {
		this(array == null ? 0 : array.length);
		for (int i = 0; i < ids.length; i++) {
			ids[i] = array[i].id;
			classes[i] = array[i].cls;
		}
	}

	/**
	 * Linear search by exact character match. With duplicate ids the first index wins, so later
	 * classes under that id are never created. Returns -1 when absent.
	 */
	private int indexOf(char[] id) {
		for (int i = 0; i < ids.length; i++) {
			String s = ids[i];
			if (s.length() != id.length) continue;
			int j = 0;
			while (j < id.length && s.charAt(j) == id[j]) j++;
			if (j == id.length) return i;
		}
		return -1;
	}

	@Override
	public synchronized Object get(char[] id) {
		int i = indexOf(id);
		if (i < 0) return null;
		// Created at most once per id; get is synchronized, so two threads cannot both build the
		// object.
		if (objects[i] == null) {
			try {
				objects[i] = classes[i].getConstructor().newInstance();
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper, so the cause is the exception thrown by the
				// constructor itself.
				throw new RuntimeException("创建" + classes[i].getName() + "类的对象时抛出异常。", e.getCause());
			} catch (Exception e) {
				// Covers reflective failures such as a missing public no-argument constructor or
				// an abstract class.
				throw new RuntimeException("不能创建" + classes[i].getName() + "类的对象。", e);
			}
		}
		return objects[i];
	}

	@Override
	public synchronized void invokeClearMethodOnBufferedObjects() throws Throwable {
		// Objects without a public no-argument clear() are skipped. The first exception from a
		// clear() stops the loop, so later objects are not cleared.
		for (Object o : objects) {
			if (o == null) continue;
			Method m;
			try {
				m = o.getClass().getMethod("clear");
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				m.invoke(o);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Override
	public synchronized void clear() {
		// Drops the cached objects without calling their clear(); the next get creates new ones.
		for (int i = 0; i < objects.length; i++) {
			objects[i] = null;
		}
	}
}
