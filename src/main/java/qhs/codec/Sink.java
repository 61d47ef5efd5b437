/*
 * Declares accepting key store configurations and a boolean drain into server entries.
 */
package qhs.codec;

import qhs.interfaces.LogFileWriter;

public interface Sink {

	void accept(KeyStoreConfig[] configs);

	boolean drain(LogFileWriter logFileWriter, ServerInfo[] entries);
}
