package qhs.impl;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import qhs.interfaces.File;
import qhs.interfaces.Socket;

/**
 * 文档根目录下的一个文件：内容在文件缓存的访存块中（内存），或者直接从磁盘读取。
 */
public class FileImpl implements File {
	private final byte[] memory;
	private final RandomAccessFile raf;
	private final FileChannel channel;
	private final long size;
	private final long lastModified;
	private long position = 0;
	private boolean closed = false;

	/** 内存中的文件内容。 */
	public FileImpl(byte[] memory, long lastModified) {
		this.memory = memory;
		this.raf = null;
		this.channel = null;
		this.size = memory.length;
		this.lastModified = lastModified;
	}

	/** 磁盘上的文件。 */
	public FileImpl(java.io.File file) throws Exception {
		this.memory = null;
		this.raf = new RandomAccessFile(file, "r");
		this.channel = raf.getChannel();
		// Size is taken once at open. If the file grows later, reads still stop at this length.
		this.size = channel.size();
		this.lastModified = file.lastModified();
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public void seek(long position) {
		this.position = position;
	}

	@Override
	public int read(ByteBuffer bb) {
		// A seek to or past the end makes every read report end of data.
		if (closed || position >= size) {
			return -1;
		}
		if (memory != null) {
			// The cast is safe: memory.length fits in an int, and so does remaining().
			int n = (int) Math.min(bb.remaining(), size - position);
			bb.put(memory, (int) position, n);
			position += n;
			return n;
		}
		try {
			// A positional read does not move the channel's own position; this object tracks its
			// own.
			int n = channel.read(bb, position);
			if (n > 0) {
				position += n;
			}
			// n can be 0 when bb has no remaining space.
			return n;
		} catch (Exception e) {
			// I/O errors are reported as end of data, not thrown.
			return -1;
		}
	}

	@Override
	public boolean supportSendFile() {
		return false;
	}

	@Override
	public long sendFile(long position, long bytes, Socket socket) {
		throw new UnsupportedOperationException("sendFile");
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (raf != null) {
			try {
				// Closing the RandomAccessFile also closes its channel.
				raf.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
}
