/*
 * Declares dispatch to an error handler and boolean submission of server entries with indices and
 * per-connection objects.
 */
package qhs.codec;

import qhs.config.Objects;
import qhs.interfaces.LogFileWriter;

public interface Dispatcher {

	void dispatch(ErrorHandler errorHandler);

	boolean submit(LogFileWriter logFileWriter, ServerInfo[] servers, int index, int bufferIndex,
			Objects.ConnectionSpecificObjectClass[] objects);

}
