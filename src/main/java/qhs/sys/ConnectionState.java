package qhs.sys;

import java.util.ArrayDeque;

import app.connection.IdCounter;
import app.connection.ObjectPool2;
import qhs.interfaces.Socket;

/**
 * 一个http/2连接在帧层的状态（前言、对方的设置、流量控制窗口、未完成的流）。<br>
 * 连接上下文在各http处理线程之间轮转，所以此状态保存在连接上下文中，而不是按线程保存。<br>
 * 绑定的套接字改变（新连接）时状态被重置。
 */
public class ConnectionState {
	/** 协议规定的初始窗口尺寸。 */
	public static final int DEFAULT_WINDOW = 65535;

	/**
	 * 获取连接上下文的帧层状态；套接字改变时重置。
	 */
	public static ConnectionState of(ConnectionContext cc) {
		// The context keeps one state object for its whole life; only its contents are replaced.
		ConnectionState st = cc.connectionState;
		Socket socket = cc.getSocket();
		// Compared by identity: a reused context bound to a new connection gets a different
		// Socket, so windows, stream ids and queued streams never carry over.
		if (st.socket != socket) {
			st.reset(socket);
		}
		return st;
	}

	/** 状态所属的套接字。 */
	public Socket socket = null;
	/** 是否已开始处理（新连接第一次被处理时设置）。 */
	public boolean started = false;
	/** 是否已读取客户端前言。 */
	public boolean prefaceReceived = false;
	/** 对方的SETTINGS_INITIAL_WINDOW_SIZE。 */
	public long peerInitialWindow = DEFAULT_WINDOW;
	/** 连接级发送窗口。 */
	public long connectionWindow = DEFAULT_WINDOW;
	/** 正在发送的流及其发送窗口。 */
	public int sendingStream = 0;
	/**
	 * Send window of sendingStream. It starts from peerInitialWindow and can go negative when the
	 * peer lowers SETTINGS_INITIAL_WINDOW_SIZE, which is why it is a long.
	 */
	public long streamWindow = DEFAULT_WINDOW;
	/** 正在发送的流被对方重置。 */
	public boolean sendingStreamReset = false;
	/** 对方是否允许服务器推送（SETTINGS_ENABLE_PUSH）。 */
	public boolean pushEnabled = true;
	/** 对方的SETTINGS_MAX_CONCURRENT_STREAMS是否大于0。 */
	public boolean peerStreamsAllowed = true;
	/** 最后一个由客户端发起的流编号。 */
	public int lastStreamId = 0;
	/** 正在接收头域块（HEADERS之后等待CONTINUATION）的流，0表示没有。 */
	public int continuationStream = 0;
	/** 已收到对方的GOAWAY：不再接受新的流，处理完已有的流后关闭。 */
	public boolean goingAway = false;
	/** 连接已关闭（或已发送GOAWAY并关闭）。 */
	public boolean closed = false;
	/** 正在处理请求（防止在等待窗口时递归处理下一个请求）。 */
	public boolean dispatching = false;
	/** 按HEADERS到达顺序排列的未处理流（保证hpack解码顺序）。 */
	public final ArrayDeque<ObjectPool2.Entry> streams = new ArrayDeque<ObjectPool2.Entry>();
	/** 推送流编号。 */
	public final IdCounter pushIds = new IdCounter();

	/**
	 * Every field must return to its declared initial value so a reused context behaves like a
	 * fresh one; new fields need a line here.
	 */
	public void reset(Socket socket) {
		this.socket = socket;
		started = false;
		prefaceReceived = false;
		peerInitialWindow = DEFAULT_WINDOW;
		connectionWindow = DEFAULT_WINDOW;
		sendingStream = 0;
		streamWindow = DEFAULT_WINDOW;
		sendingStreamReset = false;
		pushEnabled = true;
		peerStreamsAllowed = true;
		lastStreamId = 0;
		continuationStream = 0;
		goingAway = false;
		closed = false;
		dispatching = false;
		streams.clear();
		pushIds.reset();
	}
}
