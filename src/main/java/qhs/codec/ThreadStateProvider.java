/*
 * Declares lookup of the thread states belonging to one handler index.
 */
package qhs.codec;

import qhs.interfaces.ThreadState;

public interface ThreadStateProvider {

	ThreadState[] getThreadStates(int handlerIndex);

}
