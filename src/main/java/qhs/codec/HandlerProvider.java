/*
 * Declares loading from a class loader and directory string, then handing out a PacketHandler.
 */
package qhs.codec;

public interface HandlerProvider {

	void load(ClassLoader classLoader, String dirs);

	PacketHandler getHandler();

}
