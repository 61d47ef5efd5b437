/*
 * Declares class loading from a loader, an enabled switch and registration of server entries.
 */
package qhs.codec;

public interface Loader {

	void loadClasses(ClassLoader classLoader) throws Exception;

	void setEnabled(boolean b);

	void register(ServerInfo[] entries);

}
