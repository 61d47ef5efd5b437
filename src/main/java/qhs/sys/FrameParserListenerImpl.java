package qhs.sys;

import java.nio.ByteBuffer;

import app.connection.Bytes8Writer;
import app.connection.CodecState;
import app.connection.GoAwayHandler;
import app.connection.ObjectPool2;
import app.connection.ProtocolHeaderWriter;
import app.connection.WindowUpdateSender;
import qhs.codec.PacketHandler;
import qhs.interfaces.DebugOutputer;
import qhs.interfaces.FrameContext;
import qhs.interfaces.FrameParserListener;
import qhs.interfaces.Socket;

/**
 * http/2连接的帧处理（每个http处理线程一个）。<br>
 * 应答SETTINGS与PING，记录对方的流量控制窗口，处理RST_STREAM、GOAWAY，
 * 将HEADERS与CONTINUATION中的头域块、DATA中的载荷收集到流的CodecState中，
 * 请求完整后交给请求处理器（PacketHandler）。<br>
 * CodecState的用法：position为流编号，count为头域块长度，limit为载荷长度，
 * mark为1表示HEADERS带有END_STREAM，state为0（接收头域块）、1（头域块完整）、2（流已被重置）、3（载荷太大）。
 */
public class FrameParserListenerImpl implements FrameParserListener {
	/** 错误代码（RFC 7540 第7节）。 */
	public static final int NO_ERROR = 0x0;
	/**
	 * Error codes sent in GOAWAY and RST_STREAM.
	 */
	public static final int PROTOCOL_ERROR = 0x1;
	public static final int FLOW_CONTROL_ERROR = 0x3;
	public static final int STREAM_CLOSED = 0x5;
	public static final int FRAME_SIZE_ERROR = 0x6;
	public static final int REFUSED_STREAM = 0x7;
	public static final int COMPRESSION_ERROR = 0x9;
	public static final int ENHANCE_YOUR_CALM = 0xb;

	/**
	 * Shared by every control frame sent from this thread; each sender clears it first, so only
	 * one frame is built at a time. A SETTINGS frame that does not fit makes sendSettings return
	 * false.
	 */
	private final ByteBuffer control = ByteBuffer.allocate(1024);
	private final ProtocolHeaderWriter settingsWriter = new ProtocolHeaderWriter();
	private final Bytes8Writer pingWriter = new Bytes8Writer();
	private final WindowUpdateSender windowUpdateSender = new WindowUpdateSender();
	private final GoAwayHandler goAwayHandler = new GoAwayHandler();
	/**
	 * Holds the payload of the last PING until parsedPINGFrame echoes it back.
	 */
	private final byte[] pingData = new byte[8];

	private ThreadAllContext tac = null;
	private ConnectionContext cc = null;
	private ConnectionState st = null;
	private FrameContextImpl frameContext = null;
	private Socket socket = null;

	/** 当前帧的帧头。 */
	private int length, type, flags, streamId;
	/** 当前HEADERS/DATA帧的字段（用于调试输出）。 */
	private int padLength, dependency, weight, fragmentLength;
	private boolean exclusive;
	private int settingsCount;
	/**
	 * Only the first 16 entries of a frame are kept for debug output; every entry is still
	 * applied.
	 */
	private final int[] settingIds = new int[16];
	private final int[] settingValues = new int[16];
	private int goAwayLastStreamId, goAwayErrorCode;

	public FrameParserListenerImpl() {
	}

	/**
	 * 绑定当前线程上下文与连接。
	 */
	public void setup(ThreadAllContext tac, ConnectionContext cc, ConnectionState st, FrameContextImpl frameContext) {
		this.tac = tac;
		this.cc = cc;
		this.st = st;
		this.frameContext = frameContext;
		// The socket is cached here, so setup must run again whenever the thread takes another
		// connection.
		this.socket = cc.getSocket();
	}

	public ConnectionState getConnectionState() {
		return st;
	}

	// ---------------- 发送 ----------------

	private boolean debugging() {
		DebugOutputer d = tac.debugOutputerOuter;
		// Checked before building debug strings so nothing is formatted when debugging is off.
		return d != null && d.get() != null;
	}

	private void outputReceived(String s) {
		tac.debugOutputerOuter.outputReceivedFrame(Thread.currentThread().getId(), s);
	}

	private void outputSending(String s) {
		tac.debugOutputerOuter.outputSendingFrame(Thread.currentThread().getId(), s);
	}

	private boolean writeControl() {
		// A write counts only if every byte went out; a partial or failed write closes the
		// connection because the peer would see a truncated frame.
		int n = control.position();
		control.flip();
		try {
			if (socket.write(control) == n) {
				return true;
			}
		} catch (Throwable t) {
		}
		closeConnection();
		return false;
	}

	/** 发送本端的SETTINGS帧。 */
	public boolean sendSettings() {
		int[] ids = frameContext.getSettingIds();
		int[] values = frameContext.getSettingValues();
		control.clear();
		// Returns false without sending when the settings do not fit in control.
		if (!settingsWriter.writeFrame(control, false, ids, values)) {
			return false;
		}
		if (debugging()) outputSending(tac.debugStringCreater.createSETTINGSFrameDebugString(0, 0, ids, values));
		return writeControl();
	}

	/** 发送RST_STREAM帧（线程上下文的帧处理器），连接保持打开。 */
	public boolean sendRstStream(int id, int errorCode) {
		try {
			tac.frameHandler.handleFrame(id, errorCode, socket, control, tac.debugOutputerOuter, tac.debugStringCreater);
		} catch (Throwable t) {
			closeConnection();
			return false;
		}
		// The socket may already be closed at this point, so its state decides the result.
		return !socket.isClosed();
	}

	/** 发送GOAWAY帧并关闭连接。 */
	public void sendGoAway(int errorCode) {
		// Only the first GOAWAY is sent; closed also stops further dispatching and window waits.
		if (st.closed) {
			return;
		}
		// Set before anything else so any call back into this method returns at the check above.
		st.closed = true;
		// Queued requests are dropped and never answered.
		releaseStreams();
		drain();
		try {
			// The last stream id tells the peer which requests were processed; streams above it
			// were not.
			goAwayHandler.handleFrame(st.lastStreamId, errorCode, socket, control, tac.debugOutputerOuter, tac.debugStringCreater);
		} catch (Throwable t) {
			closeConnection();
		}
	}

	/**
	 * 关闭前读掉对方已发送而未读取的数据（最多约200毫秒），以免关闭时未读数据使连接被重置，
	 * 对方因而丢失已发送的答复。
	 */
	private void drain() {
		// Shares content with primaryBuffer, so drained bytes overwrite it; only position and
		// limit are separate.
		ByteBuffer b = tac.primaryBuffer.duplicate();
		// At most 20 reads; stops at end of stream, a read error, or 10 ms without new data.
		for (int i = 0; i < 20; i++) {
			b.clear();
			int n;
			try {
				// Same rule as FrameContextImpl.readFully: a blocking channel is read only when
				// data is ready.
				n = socket.getSocketChannel().isBlocking() && !tac.readableDataDetecter.detect(socket, 0L) ? 0 : socket.read(b);
			} catch (Throwable t) {
				return;
			}
			if (n < 0 || (n == 0 && !tac.readableDataDetecter.detect(socket, 10L))) {
				return;
			}
		}
	}

	/** 不发送GOAWAY，直接关闭连接。 */
	public void closeConnection() {
		// Can be called repeatedly: closeSocketChannel() ignores repeat calls and releaseStreams
		// finds nothing left.
		st.closed = true;
		releaseStreams();
		try {
			socket.closeSocketChannel();
		} catch (Throwable t) {
		}
	}

	private void releaseStreams() {
		ObjectPool2 pool = tac.streamPool;
		while (!st.streams.isEmpty()) {
			// Each entry goes back to the pool so its slot can serve another stream.
			pool.release(st.streams.pollFirst());
		}
		// An open header block dies with the connection.
		st.continuationStream = 0;
	}

	// ---------------- 流量控制 ----------------

	/**
	 * 开始向对方发送一个流的数据。
	 */
	public void startSending(int id) {
		st.sendingStream = id;
		// A new stream's send window starts at the peer's current initial window.
		st.streamWindow = st.peerInitialWindow;
		st.sendingStreamReset = false;
	}

	/**
	 * 等待对方的流量控制窗口（连接级与流级）大于0，等待期间读取并处理对方发送的帧。
	 * @return 可以继续发送时返回允许发送的字节数；连接关闭、流被重置或超时返回-1
	 */
	public int awaitWindow() {
		while (true) {
			if (st.closed || st.sendingStreamReset) {
				return -1;
			}
			// Both windows must be positive. Example: connection 1000, stream 0 waits; connection
			// 1000, stream 300 allows 300.
			long w = Math.min(st.connectionWindow, st.streamWindow);
			if (w > 0) {
				// Capped because connectionWindow may exceed the int range until it is checked.
				return (int) Math.min(w, Integer.MAX_VALUE);
			}
			// Blocks for the next frame; WINDOW_UPDATE, SETTINGS, RST_STREAM and GOAWAY all change
			// the state tested above. A read timeout closes the connection through afterFrame.
			int r = frameContext.parseFrame(true);
			if (!afterFrame(r)) {
				return -1;
			}
		}
	}

	/** 记录已发送的DATA载荷字节数。 */
	public void consumeWindow(int n) {
		// Every DATA byte counts against both windows; the caller sends at most what awaitWindow
		// allowed.
		st.connectionWindow -= n;
		st.streamWindow -= n;
	}

	/**
	 * 处理parseFrame的返回值；连接仍可使用时返回true。
	 */
	public boolean afterFrame(int r) {
		if (r == FrameContext.FrameStatus.FRAME_PARSED) {
			// Any complete frame counts as activity for the idle timer.
			cc.startTimes.updateSleepStartTime();
			return !st.closed;
		}
		// An aborting listener has normally already closed the connection or sent GOAWAY.
		if (st.closed) {
			return false;
		}
		if (r == FrameContext.FrameStatus.FRAME_TOO_LARGE) {
			sendGoAway(FRAME_SIZE_ERROR);
		} else if (r == FrameContext.FrameStatus.MALFORMED_FRAME) {
			sendGoAway(PROTOCOL_ERROR);
		} else if (r == FrameContext.FrameStatus.NO_DATA) {
			// No data is not an error; the connection stays open.
			return true;
		} else {
			// Timeouts, a closed peer and aborted parsing end the connection without GOAWAY.
			closeConnection();
		}
		return false;
	}

	// ---------------- 请求分派 ----------------

	/**
	 * 按HEADERS到达的顺序处理已完整的请求。正在处理请求时（等待窗口期间读到的新请求）不递归处理。
	 */
	private boolean dispatchStreams() {
		if (st.dispatching) {
			return true;
		}
		st.dispatching = true;
		try {
			PacketHandler handler = tac.requestHandler;
			while (!st.closed && !st.streams.isEmpty()) {
				ObjectPool2.Entry e = st.streams.peekFirst();
				CodecState cs = e.getPoolObject();
				// Stops at the first unfinished stream even if later ones are complete: requests
				// are handled in HEADERS order so hpack decoding stays in order.
				if (!cs.isFinished()) {
					break;
				}
				st.streams.pollFirst();
				int status;
				try {
					// Set before handle so WINDOW_UPDATE and RST_STREAM for this stream are
					// applied while the response is being sent.
					startSending(cs.getPosition());
					status = handler.handle(tac, cs);
				} finally {
					// Runs even if the handler throws: the entry returns to the pool and later
					// updates for this id no longer count.
					st.sendingStream = 0;
					tac.streamPool.release(e);
				}
				if (st.closed) {
					return false;
				}
				if (status == PacketHandler.Status.STATUS_2) {
					sendGoAway(COMPRESSION_ERROR);
					return false;
				}
				if (status == PacketHandler.Status.STATUS_1) {
					closeConnection();
					return false;
				}
				// States 1 and 3 were requests; state 2 (reset or refused) is only decoded and
				// does not count.
				if (cs.getState() == 1 || cs.getState() == 3) {
					cc.incRequestedTimes();
				}
				if (status == PacketHandler.Status.STATUS_3
						|| cc.getConnectionClosedStatus()
						|| cc.getRequestedTimes() >= cc.getRequestMaxTimes()) {
					// 请求次数达到上限（或被要求关闭）：通知对方最后处理的流，不再接受新的流，然后关闭。
					st.lastStreamId = cs.getPosition();
					sendGoAway(NO_ERROR);
					return false;
				}
			}
			// After the peer's GOAWAY, close once nothing is queued or half-received.
			if (st.goingAway && st.streams.isEmpty() && st.continuationStream == 0) {
				closeConnection();
				return false;
			}
			return true;
		} finally {
			st.dispatching = false;
		}
	}

	/** 是否有尚未完整的流（需要继续读取该连接）。 */
	public boolean hasPendingStreams() {
		return !st.streams.isEmpty() || st.continuationStream != 0;
	}

	private CodecState findStream(int id) {
		ObjectPool2.Entry e = tac.streamPool.findByPosition(id);
		return e == null ? null : e.getPoolObject();
	}

	private boolean appendHeaderBlock(CodecState cs, ByteBuffer fragment) {
		byte[] block = cs.getFirstBuffer();
		int n = fragment.remaining();
		// Example: 4000 bytes stored, a 200-byte fragment and a 4096-byte block give 4200 > 4096,
		// ending the connection.
		if (cs.getCount() + n > block.length) {
			// 头域块太大：无法解码，也就无法保持hpack动态表同步。
			sendGoAway(ENHANCE_YOUR_CALM);
			return false;
		}
		fragment.get(block, cs.getCount(), n);
		cs.setCount(cs.getCount() + n);
		return true;
	}

	private boolean endOfHeaders(CodecState cs) {
		st.continuationStream = 0;
		// State 2 (reset or refused) is kept; only a stream still receiving moves to 1.
		if (cs.getState() == 0) {
			cs.setState(1);
		}
		// END_STREAM on HEADERS means no body follows, so the request is complete now; otherwise
		// DATA with END_STREAM completes it.
		if (cs.getMark() == 1) {
			cs.finish();
		}
		return dispatchStreams();
	}

	// ---------------- FrameParserListener ----------------

	@Override
	public boolean parsedFrameHeader(int length, int type, int flags, int streamId) {
		this.length = length;
		this.type = type;
		this.flags = flags;
		this.streamId = streamId;
		// While a header block is open only CONTINUATION for that stream is allowed; anything else
		// breaks the block and the shared hpack state.
		if (st.continuationStream != 0 && (type != 9 || streamId != st.continuationStream)) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		return true;
	}

	@Override
	public void beforeParsingHEADERSFrame() {
		padLength = 0;
		exclusive = false;
		dependency = 0;
		weight = 16;
	}

	@Override
	public boolean parsingHEADERSFrame_1(int flags, boolean exclusive, int dependency, int weight) {
		this.exclusive = exclusive;
		this.dependency = dependency;
		this.weight = weight;
		return true;
	}

	@Override
	public boolean parsingHEADERSFrame_2(ByteBuffer buffer) {
		fragmentLength = buffer.remaining();
		// 填充长度 = 帧长度 - 填充长度字节 - 优先级字段（5字节） - 头域块片段；帧中没有的字段传-1（不输出）。
		padLength = (flags & 0x8) == 0 ? -1 : length - fragmentLength - ((flags & 0x20) == 0 ? 1 : 6);
		if (debugging()) outputReceived(tac.debugStringCreater.createHEADERSFrameDebugString(flags, streamId, padLength, (flags & 0x20) == 0 ? -1 : exclusive ? 1 : 0, (flags & 0x20) == 0 ? -1 : dependency, (flags & 0x20) == 0 ? -1 : weight, fragmentLength));
		// Client stream ids are odd and increase; zero, even or reused ids are connection errors.
		if (streamId == 0 || (streamId & 1) == 0 || streamId <= st.lastStreamId) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		// Updated even when the stream is ignored or refused below, so a later HEADERS reusing the
		// id is rejected.
		st.lastStreamId = streamId;
		cc.lastStreamId = streamId;
		if (st.goingAway) {
			// 对方已发送GOAWAY，新的流不再处理（头域块仍不解码，连接随后关闭）。
			return true;
		}
		ObjectPool2.Entry e = tac.streamPool.acquire(streamId);
		if (e == null) {
			// 备用的流状态也在使用中：被拒绝的流的头域块无处存放，无法保持hpack动态表同步。
			sendGoAway(REFUSED_STREAM);
			return false;
		}
		st.streams.addLast(e);
		CodecState cs = e.getPoolObject();
		// Mark 1 records END_STREAM on HEADERS; endOfHeaders reads it.
		cs.setMark((flags & 0x1) != 0 ? 1 : 0);
		if (tac.streamPool.idleCount() == 0) {
			// 超出了通告的并发流数：以REFUSED_STREAM重置该流，其头域块仍按顺序解码，但不答复。
			cs.setState(2);
			// Mark 1 makes endOfHeaders finish the stream at once, so no DATA is awaited.
			cs.setMark(1);
			if (!sendRstStream(streamId, REFUSED_STREAM)) {
				return false;
			}
		}
		// The fragment is stored even for a refused stream, so it can be decoded later in order.
		return appendHeaderBlock(cs, buffer);
	}

	@Override
	public boolean parsingHEADERSFrame_3(ByteBuffer buffer) {
		return true;
	}

	@Override
	public boolean parsedHEADERSFrame() {
		// 0x4 is END_HEADERS; without it CONTINUATION frames must follow for this stream.
		if ((flags & 0x4) == 0) {
			st.continuationStream = streamId;
			return true;
		}
		CodecState cs = findStream(streamId);
		// No entry: the stream arrived after the peer's GOAWAY and is ignored.
		if (cs == null) {
			return true;
		}
		return endOfHeaders(cs);
	}

	@Override
	public void beforeParsingDATAFrame() {
		padLength = 0;
	}

	@Override
	public boolean parsingDATAFrame_1(int padLength) {
		this.padLength = (flags & 0x8) == 0 ? -1 : padLength;
		return true;
	}

	@Override
	public boolean parsingDATAFrame_2(ByteBuffer buffer) {
		if (debugging()) outputReceived(tac.debugStringCreater.createDATAFrameDebugString(flags, streamId, buffer.remaining(), padLength));
		// DATA is never valid on stream 0.
		if (streamId == 0) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		CodecState cs = findStream(streamId);
		// State 0 means the header block is incomplete, so DATA cannot belong to a live request.
		if (cs == null || cs.isFinished() || cs.getState() == 0) {
			// An id above every opened stream refers to an idle stream: connection error.
			if (streamId > st.lastStreamId) {
				sendGoAway(PROTOCOL_ERROR);
				return false;
			}
			// 已关闭的流：仍需补充连接级窗口。
			if (length > 0 && !sendWindowUpdate(0, length)) {
				return false;
			}
			// The stream is answered with RST_STREAM; the connection stays open.
			return sendRstStream(streamId, STREAM_CLOSED);
		}
		byte[] payload = cs.getSecondBuffer();
		int n = buffer.remaining();
		// Only state 1 stores data; states 2 and 3 drop it.
		if (cs.getState() == 1) {
			// Example: 16000 stored, 1000 arriving, 16384-byte buffer: state becomes 3 and the
			// rest of the body is dropped, but the stream still finishes.
			if (cs.getLimit() + n > payload.length) {
				cs.setState(3);
			} else {
				buffer.get(payload, cs.getLimit(), n);
				cs.setLimit(cs.getLimit() + n);
			}
		}
		return true;
	}

	private boolean sendWindowUpdate(int id, int increment) {
		control.clear();
		boolean ok;
		try {
			ok = windowUpdateSender.sendWindowUpdate(id, increment, socket, control, tac.debugOutputerOuter, tac.debugStringCreater);
		} catch (Throwable t) {
			ok = false;
		}
		// Without the update the peer's windows would stay drained, so the connection is closed.
		if (!ok) {
			closeConnection();
		}
		return ok;
	}

	@Override
	public boolean parsingDATAFrame_3(ByteBuffer buffer) {
		return true;
	}

	@Override
	public boolean parsedDATAFrame() {
		CodecState cs = findStream(streamId);
		if (cs == null) {
			return true;
		}
		// 0x1 is END_STREAM.
		boolean end = (flags & 0x1) != 0;
		// 补充接收窗口：流结束时只补充连接级窗口。
		if (length > 0 && !sendWindowUpdate(end ? 0 : streamId, length)) {
			return false;
		}
		// Body complete: dispatch may now run this request and any complete ones queued behind it.
		if (end) {
			cs.finish();
			return dispatchStreams();
		}
		return true;
	}

	@Override
	public boolean parsedPRIORITYFrame(boolean exclusive, int dependency, int weight) {
		if (debugging()) outputReceived(tac.debugStringCreater.createPRIORITYFrameDebugString(flags, streamId, exclusive, dependency, weight));
		// Priority is only validated, not used for scheduling.
		if (streamId == 0) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		return true;
	}

	@Override
	public boolean parsedRST_STREAMFrame(int errorCode) {
		if (debugging()) outputReceived(tac.debugStringCreater.createRST_STREAMFrameDebugString(streamId, errorCode));
		if (streamId == 0) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		// Makes awaitWindow give up on the response currently being sent.
		if (streamId == st.sendingStream) {
			st.sendingStreamReset = true;
		}
		CodecState cs = findStream(streamId);
		// A stream still receiving its header block is left alone here.
		if (cs != null && cs.getState() != 0) {
			// 头域块仍需按顺序解码（保持hpack动态表同步），但不再答复。
			cs.setState(2);
			cs.finish();
			return dispatchStreams();
		}
		return true;
	}

	@Override
	public void beforeParsingSETTINGSFrame() {
		settingsCount = 0;
	}

	@Override
	public boolean parsingSETTINGSFrame(int id, long value) {
		if (settingsCount < settingIds.length) {
			settingIds[settingsCount] = id;
			// Stored as int for debug output only; values above 2^31-1 appear negative there.
			settingValues[settingsCount] = (int) value;
			settingsCount++;
		}
		switch (id) {
		case 1: // SETTINGS_HEADER_TABLE_SIZE：答复动态表不能超过对方的解码表。
			// Only a smaller size is applied, and only if setMaxSize accepts it; the new size is
			// then recorded with setPendingLength.
			if (value < cc.responseDynamicTable.getMaxSize() && cc.responseDynamicTable.setMaxSize((int) value)) {
				cc.stats.setPendingLength((int) value);
			}
			break;
		case 2: // SETTINGS_ENABLE_PUSH
			if (value > 1) {
				sendGoAway(PROTOCOL_ERROR);
				return false;
			}
			st.pushEnabled = value == 1;
			break;
		case 3: // SETTINGS_MAX_CONCURRENT_STREAMS：为0时不能推送。
			st.peerStreamsAllowed = value > 0;
			break;
		case 4: // SETTINGS_INITIAL_WINDOW_SIZE
			// Values above 2^31-1 are a flow-control error.
			if (value > Integer.MAX_VALUE) {
				sendGoAway(FLOW_CONTROL_ERROR);
				return false;
			}
			// The open stream's window moves by the difference. Example: 65535 lowered to 10000 on
			// a window of 5000 gives 5000 - 55535 = -50535.
			st.streamWindow += value - st.peerInitialWindow;
			st.peerInitialWindow = value;
			break;
		case 5: // SETTINGS_MAX_FRAME_SIZE
			// The protocol allows 16384 to 16777215.
			if (value < 16384 || value > 16777215) {
				sendGoAway(PROTOCOL_ERROR);
				return false;
			}
			cc.peerMaxFrameSize = (int) value;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean parsedSETTINGSFrame() {
		int[] ids = new int[settingsCount];
		int[] values = new int[settingsCount];
		System.arraycopy(settingIds, 0, ids, 0, settingsCount);
		System.arraycopy(settingValues, 0, values, 0, settingsCount);
		if (debugging()) outputReceived(tac.debugStringCreater.createSETTINGSFrameDebugString(flags, streamId, ids, values));
		if (streamId != 0) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		if ((flags & 0x1) != 0) {
			return true; // 对方确认了本端的设置。
		}
		control.clear();
		// Every non-ACK SETTINGS must be acknowledged with an empty ACK frame.
		settingsWriter.writeFrame(control, true, null, null);
		if (debugging()) outputSending(tac.debugStringCreater.createSETTINGSFrameDebugString(1, 0, new int[0], new int[0]));
		return writeControl();
	}

	@Override
	public void beforeParsingPUSH_PROMISEFrame() {
	}

	@Override
	public boolean parsingPUSH_PROMISEFrame_1(int padLength, int promisedStreamId) {
		if (debugging()) outputReceived(tac.debugStringCreater.createPUSH_PROMISEFrameDebugString(flags, streamId, promisedStreamId, length));
		// 客户端不能发送PUSH_PROMISE。
		sendGoAway(PROTOCOL_ERROR);
		return false;
	}

	@Override
	public boolean parsingPUSH_PROMISEFrame_2(ByteBuffer buffer) {
		// Not reached: parsingPUSH_PROMISEFrame_1 always aborts first.
		return false;
	}

	@Override
	public boolean parsingPUSH_PROMISEFrame_3(ByteBuffer buffer) {
		return false;
	}

	@Override
	public boolean parsedPUSH_PROMISEFrame() {
		return false;
	}

	@Override
	public void beforeParsingPINGFrame() {
	}

	@Override
	public boolean parsingPINGFrame(ByteBuffer buffer) {
		// Kept until parsedPINGFrame echoes the same 8 bytes in the ACK.
		buffer.get(pingData, 0, 8);
		if (debugging()) outputReceived(tac.debugStringCreater.createPINGFrameDebugString(flags, streamId, length));
		if (streamId != 0) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		return true;
	}

	@Override
	public boolean parsedPINGFrame() {
		// An ACK answers a ping of this end and is not echoed.
		if ((flags & 0x1) != 0) {
			return true;
		}
		control.clear();
		pingWriter.writeBytes8(control, true, pingData, 0);
		if (debugging()) outputSending(tac.debugStringCreater.createPINGFrameDebugString(1, 0, 8));
		return writeControl();
	}

	@Override
	public void beforeParsingGOAWAYFrame() {
	}

	@Override
	public boolean parsingGOAWAYFrame_1(int lastStreamId, int errorCode) {
		goAwayLastStreamId = lastStreamId;
		goAwayErrorCode = errorCode;
		return true;
	}

	@Override
	public boolean parsingGOAWAYFrame_2(ByteBuffer buffer) {
		return true;
	}

	@Override
	public boolean parsedGOAWAYFrame() {
		if (debugging()) outputReceived(tac.debugStringCreater.createGOAWAYFrameDebugString(flags, streamId, goAwayLastStreamId, goAwayErrorCode, length - 8));
		st.goingAway = true;
		// A non-zero error code ends the connection at once; with NO_ERROR it stays open until
		// queued streams are answered, as dispatchStreams checks.
		if (goAwayErrorCode != NO_ERROR || !hasPendingStreams()) {
			closeConnection();
			return false;
		}
		return true;
	}

	@Override
	public boolean parsedWINDOW_UPDATEFrame(int windowSize) {
		if (debugging()) outputReceived(tac.debugStringCreater.createWINDOW_UPDATEFrameDebugString(flags, streamId, windowSize));
		// A zero increment is a connection error on stream 0 and a stream error otherwise.
		if (windowSize == 0) {
			if (streamId == 0) {
				sendGoAway(PROTOCOL_ERROR);
				return false;
			}
			return sendRstStream(streamId, PROTOCOL_ERROR);
		}
		if (streamId == 0) {
			st.connectionWindow += windowSize;
			// connectionWindow is a long so the sum can pass 2^31-1 and be detected; 2147483000 +
			// 1000 triggers it.
			if (st.connectionWindow > Integer.MAX_VALUE) {
				sendGoAway(FLOW_CONTROL_ERROR);
				return false;
			}
		} else if (streamId == st.sendingStream) {
			st.streamWindow += windowSize;
		}
		return true;
	}

	@Override
	public void beforeParsingCONTINUATIONFrame() {
	}

	@Override
	public boolean parsingCONTINUATIONFrame(ByteBuffer buffer) {
		if (debugging()) outputReceived(tac.debugStringCreater.createCONTINUATIONFrameDebugString(flags, streamId, buffer.remaining()));
		// Also catches CONTINUATION with no open header block, which parsedFrameHeader lets
		// through.
		if (st.continuationStream == 0 || streamId != st.continuationStream) {
			sendGoAway(PROTOCOL_ERROR);
			return false;
		}
		CodecState cs = findStream(streamId);
		if (cs == null) {
			return true; // 对方GOAWAY之后的流：丢弃。
		}
		return appendHeaderBlock(cs, buffer);
	}

	@Override
	public boolean parsedCONTINUATIONFrame() {
		if ((flags & 0x4) == 0) {
			return true;
		}
		CodecState cs = findStream(streamId);
		// Ignored stream: just close the header block.
		if (cs == null) {
			st.continuationStream = 0;
			return true;
		}
		return endOfHeaders(cs);
	}

	@Override
	public void receivedUnknownTypeFrame() {
		// 未知类型的帧按协议被忽略。
	}
}
