package app.connection;

import java.nio.ByteBuffer;

import qhs.codec.ProtocolProvider;
import qhs.codec.ServerWorker;
import qhs.codec.Worker;
import qhs.interfaces.ApplicationProtocolSetter;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.Selector;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.Socket;
import qhs.interfaces.ThreadState;
import qhs.sys.ActiveConnectionQueue;
import qhs.sys.ConnectionContext;
import qhs.sys.ConnectionState;
import qhs.sys.ExceptionOutputer;
import qhs.sys.FrameContextImpl;
import qhs.sys.FrameParserListenerImpl;
import qhs.sys.ThreadAllContext;

/**
 * 一个http处理线程的工作内容（单线程模型时只有一个）。<br>
 * 各线程共用活动连接队列：取出一个连接上下文，接受新连接，读取该连接上已到达的帧并处理，
 * 然后将连接上下文放回队列。空闲超过sleepTime的连接被关闭。
 */
public class ServerWorkerImpl implements ServerWorker, Runnable {
	/** 客户端连接前言。 */
	private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	/** 一轮没有任何工作时，等待新连接的最长时间（毫秒）。 */
	private static final long IDLE_WAIT = 20L;

	private Selector selector = null;
	private ServerStatus status = null;
	private ThreadAllContext tac = null;
	private ActiveConnectionQueue queue = null;
	private ThreadState threadState = null;
	private ApplicationProtocolSetter protocolSetter = null;
	private final LogFileWriter logFileWriter;
	private ConnectionSpecificPool connectionPool = null;
	private FrameContextImpl frameContext = null;
	private FrameParserListenerImpl listener = null;
	private int maxFrameSize = 16384;
	/**
	 * Reused for every connection and cleared before each preface read.
	 */
	private final ByteBuffer preface = ByteBuffer.allocate(PREFACE.length);

	public ServerWorkerImpl(LogFileWriter logFileWriter) {
		this.logFileWriter = logFileWriter;
	}

	@Override
	public void initialize(Selector selector, ServerStatus status, ThreadAllContext threadAllContext,
			ActiveConnectionQueue queue, ThreadState threadState, ProtocolProvider protocolProvider) {
		this.selector = selector;
		this.status = status;
		this.tac = threadAllContext;
		this.queue = queue;
		this.threadState = threadState;
		this.protocolSetter = protocolProvider == null ? null : protocolProvider.getProtocolSetter();
		this.frameContext = (FrameContextImpl) tac.frameContext;
		this.listener = (FrameParserListenerImpl) tac.frameParserListener;
		// 接收帧的最大尺寸：协议规定不能小于16384，也不能大于帧缓冲区。
		this.maxFrameSize = Math.min(Math.max(tac.frameBufferSize, 16384), tac.primaryBuffer.capacity());
		frameContext.setBuffer(tac.primaryBuffer);
		frameContext.setListener(listener);
		frameContext.setSettingEntry(1, tac.base.getRequestDynamicTableMaxSize()); // SETTINGS_HEADER_TABLE_SIZE
		// 流状态池多出的一个留给超出并发流数而被拒绝的流（其头域块仍需按顺序解码）。
		frameContext.setSettingEntry(3, tac.streamPool.capacity() - 1); // SETTINGS_MAX_CONCURRENT_STREAMS
		frameContext.setSettingEntry(5, maxFrameSize); // SETTINGS_MAX_FRAME_SIZE
	}

	@Override
	public ConnectionSpecificPool createConnectionPool(LogFileWriter logFileWriter) {
		connectionPool = new ConnectionSpecificPool(logFileWriter);
		return connectionPool;
	}

	/**
	 * 为连接上下文的两个动态表设置存放被淘汰头域的缓存（只设置一次）。
	 */
	@Override
	public void initConnections(ConnectionContext[] cts) {
		for (ConnectionContext cc : cts) {
			synchronized (cc) {
				// Buffers are allocated only when absent, so repeated calls keep existing ones;
				// the request buffer is table size plus 70 KiB.
				if (cc.requestDynamicTable.getHeaderBuffer() == null) {
					cc.requestDynamicTable.setHeaderBuffer(new byte[cc.requestDynamicTable.getBufferSize() + 70 * 1024]);
				}
				if (cc.responseDynamicTable.getHeaderBuffer() == null) {
					cc.responseDynamicTable.setHeaderBuffer(new byte[16384]);
				}
			}
		}
		if (connectionPool != null) {
			// Contexts reach the pool only if createConnectionPool ran first.
			connectionPool.setConnections(cts);
		}
	}

	/**
	 * 各线程共用活动连接队列，所以连接不固定分配给某个线程。
	 */
	@Override
	public void assignConnections(Worker worker, ConnectionContext[] cts) {
	}

	/**
	 * 停止线程并等待其结束（最多10秒）。
	 */
	@Override
	public void stopWorker(Worker worker) {
		// The flag is set before notifying, so a woken thread sees it and leaves its loop.
		threadState.setTerminated();
		threadState.toNotify();
		if (worker != null) {
			try {
				worker.join(10000L);
			} catch (InterruptedException e) {
			}
		}
	}

	private boolean running() {
		return !threadState.isTerminated() && (status == null || !status.isExiting());
	}

	@Override
	public void run() {
		int idle = 0;
		while (running()) {
			try {
				// At least 1, so an empty queue still waits after one idle round.
				int queued = Math.max(1, queue.size());
				// 一轮没有工作时等待新连接，否则只接受已到达的连接。
				if (selector.select(idle >= queued ? IDLE_WAIT : 0L) < 0) {
					break; // 选择器已关闭：服务器正在停止。
				}
				// Restarting the count means the next wait again needs a full idle pass.
				if (idle >= queued) {
					idle = 0;
				}
				ObjectQueue.Node<ConnectionContext> node = queue.get();
				if (node == null) {
					idle++;
					Thread.sleep(1L);
					continue;
				}
				boolean worked;
				try {
					worked = serve(node.getObject());
				} finally {
					// The context goes back to the queue even if serving throws, so no connection
					// is lost.
					queue.put(node);
				}
				idle = worked ? 0 : idle + 1;
			} catch (Throwable t) {
				if (logFileWriter != null) {
					logFileWriter.write("错误：http处理线程抛出异常：\r\n" + ExceptionOutputer.getExceptionString(t));
				}
			}
		}
		// Also marks the thread terminated when it left because of the selector closing or the
		// server exiting.
		threadState.setTerminated();
	}

	/**
	 * 处理一个连接上已到达的帧。
	 * @return 有数据被处理时返回true
	 */
	private boolean serve(ConnectionContext cc) {
		Socket socket = cc.getSocket();
		if (socket == null || socket.isClosed()) {
			return false;
		}
		ConnectionState st = ConnectionState.of(cc);
		if (st.closed) {
			return false;
		}
		// Each call may serve a different connection, so the per-thread objects are rebound first.
		tac.updateVariables(cc);
		listener.setup(tac, cc, st, frameContext);
		frameContext.setup(socket, tac.readableDataDetecter, cc.socketTimeout, maxFrameSize);
		long now = System.currentTimeMillis();
		// Runs once per connection: the table max is raised and ALPN is set before any data is
		// read.
		if (!st.started) {
			st.started = true;
			// 对方可以把请求动态表调整到通告的尺寸。
			cc.requestDynamicTable.setMaxSize(cc.requestDynamicTable.getBufferSize());
			if (protocolSetter != null) {
				protocolSetter.set(socket); // TLS：握手时以ALPN答复“h2”。
			}
		}
		boolean worked = false;
		if (!st.prefaceReceived) {
			preface.clear();
			// Reads the whole 24-byte client preface; NO_DATA leaves the connection waiting for
			// it.
			int r = frameContext.readFully(preface, true);
			if (r == FrameContextImpl.FrameStatus.NO_DATA) {
				return checkIdle(cc, now);
			}
			// Any other read result closes the connection without a GOAWAY.
			if (r != FrameContextImpl.FrameStatus.FRAME_PARSED) {
				listener.closeConnection();
				return true;
			}
			for (int i = 0; i < PREFACE.length; i++) {
				if (preface.get(i) != PREFACE[i]) {
					listener.sendGoAway(FrameParserListenerImpl.PROTOCOL_ERROR);
					return true;
				}
			}
			st.prefaceReceived = true;
			// No stream has been seen on a new connection.
			cc.lastStreamId = 0;
			// The server's SETTINGS frame follows the preface immediately.
			if (!listener.sendSettings()) {
				return true;
			}
			worked = true;
		}
		while (running()) {
			// running() is checked per frame, so a busy connection does not delay shutdown.
			int r = frameContext.parseFrame(listener.hasPendingStreams());
			if (r == FrameContextImpl.FrameStatus.NO_DATA) {
				break;
			}
			worked = true;
			// false means the connection is finished; it still counts as work.
			if (!listener.afterFrame(r)) {
				return true;
			}
		}
		if (!worked) {
			return checkIdle(cc, now);
		}
		return true;
	}

	/** 空闲超过sleepTime的连接被关闭（先发送GOAWAY）。 */
	private boolean checkIdle(ConnectionContext cc, long now) {
		// With sleepTime 30000, a connection idle for more than 30 seconds gets a GOAWAY.
		if (now - cc.startTimes.getSleepStartTime() > cc.sleepTime) {
			listener.sendGoAway(FrameParserListenerImpl.NO_ERROR);
			return true;
		}
		return false;
	}
}
