/*
 * Merges the connection contexts of every given server into one array. Contexts are ordered by
 * source, then by each server's own order.
 */
package app.connection;

import java.util.ArrayList;

import qhs.codec.ServerInfo;
import qhs.codec.ContextProvider;
import qhs.sys.ConnectionContext;

/**
 * The context collector class.
 */
public class ContextCollector
		implements
			ContextProvider {

	/** Initializes a new instance of the context collector class. */
	public ContextCollector() {
	}

	@Override
	public ConnectionContext[] getContexts(ServerInfo[] sources) {
		ArrayList<ConnectionContext> list = new ArrayList<ConnectionContext>();
		try {
			for (ServerInfo conn : sources) {
				ConnectionContext[] arr = conn.getConnections();
				for (ConnectionContext nextCtx : arr) {
					list.add(nextCtx);
				}
			}
			ConnectionContext[] connectionCtx = new ConnectionContext[list
					.size()];
			// The copy fills the presized array exactly, so no new array is allocated.
			list.toArray(connectionCtx);
			return connectionCtx;
		} finally {
			// The temporary list is emptied whether copying succeeds or throws. The returned array
			// keeps its own references.
			list.clear();
		}
	}
}
