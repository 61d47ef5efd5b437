package app.connection;

import qhs.codec.Worker;
import qhs.interfaces.ThreadState;

/**
 * 运行一个ServerWorkerImpl的http处理线程。
 */
public class WorkerThread extends Thread implements Worker {
	private final ThreadState threadState;
	private final long timestamp = System.currentTimeMillis();

	public WorkerThread(ServerWorkerImpl serverWorker, ThreadState threadState, String name) {
		super(serverWorker, name);
		this.threadState = threadState;
		setDaemon(true);
	}

	@Override
	public ThreadState getThreadState() {
		return threadState;
	}

	@Override
	public void pause() {
		threadState.toWait(10L);
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}
