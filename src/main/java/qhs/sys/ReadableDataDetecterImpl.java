package qhs.sys;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import qhs.interfaces.ReadableDataDetecter;
import qhs.interfaces.Socket;

/**
 * 读取就绪检测器（每个http处理线程一个）：用线程自己的选择器等待套接字通道可读。
 */
public class ReadableDataDetecterImpl implements ReadableDataDetecter {
	private Selector selector = null;
	private boolean closed = false;

	@Override
	public boolean detect(Socket socket, long timeout) {
		// After close this always reports no data.
		if (closed) {
			return false;
		}
		// Data already buffered inside the socket, such as decrypted TLS bytes, would not wake the
		// selector, so it is reported first.
		if (socket.hasBufferedData()) {
			return true;
		}
		SocketChannel channel = socket.getSocketChannel();
		try {
			// Opened lazily and reused for every later call on this thread.
			if (selector == null) {
				selector = Selector.open();
			}
			// 阻塞型的连接（ServerSocket的Block）只在注册于选择器期间是非阻塞的。
			boolean block = channel.isBlocking();
			channel.configureBlocking(false);
			SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
			int n;
			try {
				// A timeout of zero or less polls without waiting.
				n = timeout > 0 ? selector.select(timeout) : selector.selectNow();
			} finally {
				key.cancel();
				selector.selectNow(); // 注销已取消的键，以便再次注册。
				channel.configureBlocking(block);
			}
			return n > 0;
		} catch (Exception e) {
			// Any failure is reported as not readable.
			return false;
		}
	}

	@Override
	public void close() {
		closed = true;
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
}
