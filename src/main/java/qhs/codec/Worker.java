/*
 * Declares a thread-like worker: start, pause, interrupt, timed join, liveness, id, state and
 * timestamp.
 */
package qhs.codec;

import qhs.interfaces.ThreadState;

public interface Worker {

	void start();

	long getId();

	ThreadState getThreadState();

	void pause();

	void interrupt();

	boolean isAlive();

	void join(long timeout) throws InterruptedException;

	long getTimestamp();
}
