/*
 * Declares unloading a class loader and querying whether unloading has happened.
 */
package qhs.codec;

public interface Unloader {

	void unload(ClassLoader classLoader);

	boolean isUnloaded();
}
