package qhs.impl;

import java.util.HashMap;

import qhs.config.FileCache;
import qhs.utils.Tool;

/**
 * 文件缓存（FileCache.xml的访存块）：一个文件占用某一规格中足够个数的访存块，
 * 规格按尺寸从小到大选择；没有空闲的访存块时文件不被缓存。所有线程共用。
 */
public class FileMemoryCache {
	private static class Entry {
		final long lastModified;
		final byte[] data;
		final int chunkClass;
		final int chunks;

		Entry(long lastModified, byte[] data, int chunkClass, int chunks) {
			this.lastModified = lastModified;
			this.data = data;
			this.chunkClass = chunkClass;
			this.chunks = chunks;
		}
	}

	/** 各规格访存块的尺寸（字节）与空闲个数。 */
	private final long[] chunkSizes;
	private final int[] freeCounts;
	private final HashMap<String, Entry> entries = new HashMap<String, Entry>();

	public FileMemoryCache(FileCache fileCache) {
		FileCache.MemoryChunks[] mcs = fileCache.getMemoryChunks();
		chunkSizes = new long[mcs.length];
		freeCounts = new int[mcs.length];
		for (int i = 0; i < mcs.length; i++) {
			// 访存块尺寸的单位为KB。
			chunkSizes[i] = mcs[i].size * 1024L;
			freeCounts[i] = mcs[i].count;
		}
	}

	/**
	 * 获取文件的内容：缓存中的内容过期时重新读取；放不进访存块时返回null。
	 */
	public synchronized byte[] get(java.io.File file) {
		String key = file.getPath();
		long lastModified = file.lastModified();
		long length = file.length();
		Entry e = entries.get(key);
		if (e != null) {
			// An entry is reused only while both modification time and length still match.
			if (e.lastModified == lastModified && e.data.length == length) {
				return e.data;
			}
			entries.remove(key);
			// A stale entry's chunks are returned before the new content competes for space.
			freeCounts[e.chunkClass] += e.chunks;
		}
		// Empty files are never cached, and files over Integer.MAX_VALUE bytes cannot fit in one
		// byte[].
		if (length <= 0 || length > Integer.MAX_VALUE) {
			return null;
		}
		for (int i = 0; i < chunkSizes.length; i++) {
			// Ceiling division: 10000 bytes with 4096-byte chunks needs 3 chunks. The first class
			// in array order with enough free chunks is used.
			long n = (length + chunkSizes[i] - 1) / chunkSizes[i];
			if (n <= freeCounts[i]) {
				byte[] data = Tool.loadFile(key);
				// The file changed between length() and loading, so it is not cached and chunks
				// are not taken.
				if (data == null || data.length != length) {
					return null;
				}
				freeCounts[i] -= (int) n;
				entries.put(key, new Entry(lastModified, data, i, (int) n));
				return data;
			}
		}
		return null;
	}

	public synchronized void clear() {
		// Every cached file gives its chunks back so the free counts return to the configured
		// totals.
		for (Entry e : entries.values()) {
			freeCounts[e.chunkClass] += e.chunks;
		}
		entries.clear();
	}
}
