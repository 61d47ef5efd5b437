/*
 * Builds an active connection queue over an array of connection contexts.
 */
package qhs.codec;

import qhs.sys.ActiveConnectionQueue;
import qhs.sys.ConnectionContext;

public interface QueueFactory
{
	public ActiveConnectionQueue createQueue(ConnectionContext[] sockets);
}
