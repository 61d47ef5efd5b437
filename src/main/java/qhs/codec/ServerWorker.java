/*
 * Declares a worker lifecycle. initialize receives the selector, server status, thread context,
 * active connection queue, thread state and protocol provider. The other methods create the
 * per-connection object pool, initialize connection contexts, assign them to a Worker, and stop
 * that Worker.
 */
package qhs.codec;

import qhs.interfaces.LogFileWriter;
import qhs.interfaces.Selector;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ThreadState;
import qhs.sys.ActiveConnectionQueue;
import qhs.sys.ConnectionContext;
import qhs.sys.ThreadAllContext;
import app.connection.ConnectionSpecificPool;

public interface ServerWorker
{
	public void initialize(Selector selector,
			ServerStatus status,
			ThreadAllContext threadAllContext,
			ActiveConnectionQueue queue,
			ThreadState threadState,
			ProtocolProvider protocolProvider);
	
	public ConnectionSpecificPool createConnectionPool(LogFileWriter debugOutputer);
	
	public void initConnections(ConnectionContext[] cts);
	
	public void assignConnections(Worker worker,ConnectionContext[] cts);
	
	public void stopWorker(Worker worker);
}
