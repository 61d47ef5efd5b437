/*
 * Declares a mapping from server entries to an array of connection contexts.
 */
package qhs.codec;

import qhs.sys.ConnectionContext;

public interface ContextProvider {

	ConnectionContext[] getContexts(ServerInfo[] entries);
}
