package qhs.codec;

import qhs.config.Objects;
import qhs.interfaces.LogFileWriter;

/**
 * Routes events and submits module work for a buffer slot.
 */
public interface Dispatcher {

	void dispatch(Event event);

	boolean submit(LogFileWriter logFileWriter, ModuleEntry[] modules, int index, int bufferIndex,
			Objects.ConnectionSpecificObjectClass[] objects);

}
