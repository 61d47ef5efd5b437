package qhs.sys;

import java.nio.ByteBuffer;

import qhs.interfaces.FrameContext;
import qhs.interfaces.FrameParserListener;
import qhs.interfaces.ReadableDataDetecter;
import qhs.interfaces.Socket;

/**
 * 帧解析上下文（每个http处理线程一个）。<br>
 * 从套接字读取一个完整的http/2帧（9字节帧头加载荷）到缓冲区，然后按帧类型依次回调帧解析监听器。<br>
 * 返回值为{@link FrameContext.FrameStatus}中的代码：<br>
 * FRAME_PARSED：已读取并分派一个帧；<br>
 * NO_DATA：没有可读数据（仅在不等待时）；<br>
 * CONNECTION_CLOSED：连接已被对方关闭或读取出错；<br>
 * READ_TIMEOUT：读取帧的剩余部分超时；<br>
 * FRAME_TOO_LARGE：帧长度超过允许的最大帧尺寸（FRAME_SIZE_ERROR）；<br>
 * MALFORMED_FRAME：帧格式错误（PROTOCOL_ERROR或FRAME_SIZE_ERROR）；<br>
 * PARSING_ABORTED：监听器返回false，中止了解析。<br>
 */
public class FrameContextImpl implements FrameContext {
	/** 帧类型名称，下标为帧类型。 */
	private static final String[] FRAME_NAMES = {
		"DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS",
		"PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"
	};

	/**
	 * Payload buffer supplied by the caller; a frame longer than its capacity is rejected as
	 * FRAME_TOO_LARGE.
	 */
	private ByteBuffer buffer = null;
	private Socket socket = null;
	private FrameParserListener listener = null;
	private ReadableDataDetecter detecter = null;
	/**
	 * Defaults until setup(); 16384 is the protocol's initial maximum frame payload size.
	 */
	private long timeout = 30000L;
	private int maxFrameSize = 16384;

	/** 本端的设置（SETTINGS帧的标识与值）。 */
	private int[] settingIds = new int[0];
	/**
	 * Parallel to settingIds: settingValues[i] belongs to settingIds[i], and setSettingEntry keeps
	 * both the same length.
	 */
	private int[] settingValues = new int[0];

	/**
	 * Fixed 9-byte frame header: 3-byte length, type, flags, 4-byte stream id.
	 */
	private final ByteBuffer header = ByteBuffer.allocate(9);
	private boolean frameComplete = false;
	private int frameType = -1;

	public FrameContextImpl() {
	}

	/**
	 * 绑定当前连接。
	 * @param detecter 用于等待可读数据的检测器
	 * @param timeout 读取一个帧剩余部分时的最长等待时间（毫秒）
	 * @param maxFrameSize 本端允许接收的最大帧载荷尺寸
	 */
	public void setup(Socket socket, ReadableDataDetecter detecter, long timeout, int maxFrameSize) {
		this.socket = socket;
		this.detecter = detecter;
		this.timeout = timeout;
		this.maxFrameSize = maxFrameSize;
		// Drops any partial frame state left from the previous connection.
		reset();
	}

	@Override
	public ByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public FrameParserListener getListener() {
		return listener;
	}

	@Override
	public void setListener(FrameParserListener listener) {
		this.listener = listener;
	}

	@Override
	public void reset() {
		frameComplete = false;
		frameType = -1;
		header.clear();
	}

	@Override
	public int[] getSettingIds() {
		// Returns copies, so callers cannot alter the stored settings.
		return settingIds.clone();
	}

	public int[] getSettingValues() {
		return settingValues.clone();
	}

	@Override
	public void setSettingEntry(int id, int value) {
		// An existing id is overwritten in place, keeping one entry per id; a new id is appended
		// and both arrays grow by one.
		for (int i = 0; i < settingIds.length; i++) {
			if (settingIds[i] == id) {
				settingValues[i] = value;
				return;
			}
		}
		int[] ids = new int[settingIds.length + 1];
		int[] values = new int[settingValues.length + 1];
		System.arraycopy(settingIds, 0, ids, 0, settingIds.length);
		System.arraycopy(settingValues, 0, values, 0, settingValues.length);
		ids[settingIds.length] = id;
		values[settingValues.length] = value;
		settingIds = ids;
		settingValues = values;
	}

	@Override
	public boolean isFrameComplete() {
		return frameComplete;
	}

	@Override
	public int getFrameType() {
		return frameType;
	}

	@Override
	public String getFrameName() {
		// Types 10 and above are shown as UNKNOWN(n).
		if (0 <= frameType && frameType < FRAME_NAMES.length) {
			return FRAME_NAMES[frameType];
		}
		return "UNKNOWN(" + frameType + ")";
	}

	/**
	 * 读取dst中剩余的全部字节。
	 * @param mayBeEmpty 为true时，若一个字节都没有可读数据则立即返回NO_DATA
	 */
	public int readFully(ByteBuffer dst, boolean mayBeEmpty) {
		// first stays true until a byte arrives, so NO_DATA is only possible before anything is
		// read; once part of the buffer is filled, the method waits for the rest.
		boolean first = true;
		long deadline = 0;
		while (dst.hasRemaining()) {
			int n;
			try {
				// 阻塞型的连接只在有可读数据时读取，以免读取等待（与非阻塞型相同：没有数据时为0）。
				n = socket.getSocketChannel().isBlocking() && !detecter.detect(socket, 0L) ? 0 : socket.read(dst);
			} catch (Exception e) {
				return FrameStatus.CONNECTION_CLOSED;
			}
			if (n < 0) {
				return FrameStatus.CONNECTION_CLOSED;
			}
			if (n > 0) {
				first = false;
				continue;
			}
			// Nothing read yet and the caller does not want to wait: leave without consuming
			// anything.
			if (first && mayBeEmpty) {
				return FrameStatus.NO_DATA;
			}
			long now = System.currentTimeMillis();
			// The deadline starts at the first empty read and is never moved, so data trickling in
			// later does not extend it. Example: timeout 30000, first stall at t=5 gives a
			// deadline of 30005.
			if (deadline == 0) {
				deadline = now + timeout;
			}
			if (now >= deadline) {
				return FrameStatus.READ_TIMEOUT;
			}
			// Waits at most 100 ms per round so the deadline and detecter.isClosed() are
			// rechecked; with 250 ms left the wait is 100 ms.
			detecter.detect(socket, Math.min(deadline - now, 100L));
			if (detecter.isClosed()) {
				return FrameStatus.CONNECTION_CLOSED;
			}
		}
		return FrameStatus.FRAME_PARSED;
	}

	/**
	 * 读取并分派一个帧。
	 * @param wait 为false时，若帧边界处没有可读数据则返回NO_DATA
	 */
	public int parseFrame(boolean wait) {
		// Cleared first so a failed read never leaves the previous frame marked complete.
		frameComplete = false;
		header.clear();
		// With !wait, NO_DATA is possible only before the first header byte.
		int r = readFully(header, !wait);
		if (r != FrameStatus.FRAME_PARSED) {
			return r;
		}
		// 24-bit big-endian length: bytes 00 40 00 give 16384.
		final int length = ((header.get(0) & 0xFF) << 16) | ((header.get(1) & 0xFF) << 8) | (header.get(2) & 0xFF);
		final int type = header.get(3) & 0xFF;
		final int flags = header.get(4) & 0xFF;
		// The top bit of the stream id is reserved and masked off.
		final int streamId = header.getInt(5) & 0x7FFFFFFF;
		// Set before the size check so getFrameName() names an oversized frame too.
		frameType = type;
		// The payload of a too-large frame is left unread, so the stream of frames is out of step
		// and the connection cannot continue; the caller ends it with GOAWAY.
		if (length > maxFrameSize || length > buffer.capacity()) {
			return FrameStatus.FRAME_TOO_LARGE;
		}
		buffer.clear();
		// limit = length makes readFully read exactly this payload and never bytes of the next
		// frame.
		buffer.limit(length);
		r = readFully(buffer, false);
		if (r != FrameStatus.FRAME_PARSED) {
			return r;
		}
		// Position 0, limit length: the dispatch steps below consume the payload from the start.
		buffer.flip();
		// Set before the listener runs, so isFrameComplete() is true inside its callbacks.
		frameComplete = true;
		if (!listener.parsedFrameHeader(length, type, flags, streamId)) {
			return FrameStatus.PARSING_ABORTED;
		}
		return dispatch(length, type, flags);
	}

	/** 填充（PADDED标志）的长度；格式错误时返回-1。 */
	private int padLength(int flags, int length, int fixed) {
		// 0x8 is the PADDED flag. Example: length 10, pad 3, fixed 0: 3+1+0 <= 10, leaving 6 data
		// bytes.
		if ((flags & 0x8) == 0) {
			return 0;
		}
		if (length < 1) {
			return -1;
		}
		// Reads the pad-length byte, so the buffer position moves past it.
		int pad = buffer.get() & 0xFF;
		if (pad + 1 + fixed > length) {
			return -1;
		}
		return pad;
	}

	/** 返回buffer中从当前位置起n个字节的视图，并将buffer的位置后移n。 */
	private ByteBuffer slice(int n) {
		// The listener gets its own view; the shared buffer's position moves on, so the next slice
		// starts right after this one.
		ByteBuffer s = buffer.duplicate();
		s.limit(s.position() + n);
		buffer.position(buffer.position() + n);
		return s;
	}

	private int dispatch(final int length, final int type, final int flags) {
		boolean ok = true;
		switch (type) {
		case 0: { // DATA
			// before* callbacks run even if the frame then turns out malformed.
			listener.beforeParsingDATAFrame();
			int pad = padLength(flags, length, 0);
			if (pad < 0) return FrameStatus.MALFORMED_FRAME;
			// && stops at the first listener that returns false, skipping later stages. Data =
			// remaining minus pad: 9 remaining with pad 3 gives 6 data bytes, then 3 padding
			// bytes.
			ok = listener.parsingDATAFrame_1(pad)
				&& listener.parsingDATAFrame_2(slice(buffer.remaining() - pad))
				&& listener.parsingDATAFrame_3(slice(pad))
				&& listener.parsedDATAFrame();
			break;
		}
		case 1: { // HEADERS
			listener.beforeParsingHEADERSFrame();
			// 0x20 is the PRIORITY flag: 4-byte dependency and 1-byte weight precede the fragment.
			int fixed = (flags & 0x20) != 0 ? 5 : 0;
			int pad = padLength(flags, length, fixed);
			if (pad < 0) return FrameStatus.MALFORMED_FRAME;
			boolean exclusive = false;
			int dependency = 0;
			// Weight 16 is the protocol default when no priority fields are present.
			int weight = 16;
			if (fixed != 0) {
				int d = buffer.getInt();
				// The top bit of the dependency word is the exclusive flag, so a negative int
				// means exclusive.
				exclusive = d < 0;
				dependency = d & 0x7FFFFFFF;
				// A wire weight of 0..255 stands for 1..256.
				weight = (buffer.get() & 0xFF) + 1;
			}
			ok = listener.parsingHEADERSFrame_1(flags, exclusive, dependency, weight)
				&& listener.parsingHEADERSFrame_2(slice(buffer.remaining() - pad))
				&& listener.parsingHEADERSFrame_3(slice(pad))
				&& listener.parsedHEADERSFrame();
			break;
		}
		case 2: { // PRIORITY
			// PRIORITY always carries exactly 5 bytes.
			if (length != 5) return FrameStatus.MALFORMED_FRAME;
			int d = buffer.getInt();
			ok = listener.parsedPRIORITYFrame(d < 0, d & 0x7FFFFFFF, (buffer.get() & 0xFF) + 1);
			break;
		}
		case 3: // RST_STREAM
			if (length != 4) return FrameStatus.MALFORMED_FRAME;
			// The error code is passed as a signed int; codes above 2^31-1 appear negative.
			ok = listener.parsedRST_STREAMFrame(buffer.getInt());
			break;
		case 4: { // SETTINGS
			// Each setting is 6 bytes; 0x1 is ACK, whose payload must be empty.
			if (length % 6 != 0) return FrameStatus.MALFORMED_FRAME;
			if ((flags & 0x1) != 0 && length != 0) return FrameStatus.MALFORMED_FRAME;
			listener.beforeParsingSETTINGSFrame();
			while (ok && buffer.remaining() >= 6) {
				int id = buffer.getShort() & 0xFFFF;
				// Values are unsigned 32-bit, so they are widened to long; FF FF FF FF becomes
				// 4294967295, not -1.
				long value = buffer.getInt() & 0xFFFFFFFFL;
				ok = listener.parsingSETTINGSFrame(id, value);
			}
			// parsedSETTINGSFrame is not called once an entry has been rejected.
			ok = ok && listener.parsedSETTINGSFrame();
			break;
		}
		case 5: { // PUSH_PROMISE
			listener.beforeParsingPUSH_PROMISEFrame();
			int pad = padLength(flags, length, 4);
			// remaining < 4 catches an unpadded frame too short to hold the promised stream id.
			if (pad < 0 || buffer.remaining() < 4) return FrameStatus.MALFORMED_FRAME;
			int promised = buffer.getInt() & 0x7FFFFFFF;
			ok = listener.parsingPUSH_PROMISEFrame_1(pad, promised)
				&& listener.parsingPUSH_PROMISEFrame_2(slice(buffer.remaining() - pad))
				&& listener.parsingPUSH_PROMISEFrame_3(slice(pad))
				&& listener.parsedPUSH_PROMISEFrame();
			break;
		}
		case 6: // PING
			// PING always carries exactly 8 bytes.
			if (length != 8) return FrameStatus.MALFORMED_FRAME;
			listener.beforeParsingPINGFrame();
			ok = listener.parsingPINGFrame(slice(8)) && listener.parsedPINGFrame();
			break;
		case 7: { // GOAWAY
			// 8 fixed bytes (last stream id, error code); the rest is debug data and may be empty.
			if (length < 8) return FrameStatus.MALFORMED_FRAME;
			listener.beforeParsingGOAWAYFrame();
			int last = buffer.getInt() & 0x7FFFFFFF;
			int code = buffer.getInt();
			ok = listener.parsingGOAWAYFrame_1(last, code)
				&& listener.parsingGOAWAYFrame_2(slice(buffer.remaining()))
				&& listener.parsedGOAWAYFrame();
			break;
		}
		case 8: // WINDOW_UPDATE
			if (length != 4) return FrameStatus.MALFORMED_FRAME;
			// Reserved bit masked off; a zero increment is left for the listener to judge.
			ok = listener.parsedWINDOW_UPDATEFrame(buffer.getInt() & 0x7FFFFFFF);
			break;
		case 9: // CONTINUATION
			// CONTINUATION has no padding; the whole payload is a header block fragment.
			listener.beforeParsingCONTINUATIONFrame();
			ok = listener.parsingCONTINUATIONFrame(slice(buffer.remaining()))
				&& listener.parsedCONTINUATIONFrame();
			break;
		// The payload was already read, so skipping the frame keeps the reader on a frame
		// boundary.
		default:
			listener.receivedUnknownTypeFrame();
			break;
		}
		return ok ? FrameStatus.FRAME_PARSED : FrameStatus.PARSING_ABORTED;
	}
}
