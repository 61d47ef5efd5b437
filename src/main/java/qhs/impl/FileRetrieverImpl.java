package qhs.impl;

import java.nio.charset.StandardCharsets;

import qhs.interfaces.File;
import qhs.interfaces.FileRetriever;

/**
 * 按完整路径获取可读的普通文件；配置了文件缓存时先从访存块获取。
 */
public class FileRetrieverImpl implements FileRetriever {
	private final FileMemoryCache cache;

	/**
	 * @param cache 文件缓存，可以为null
	 */
	public FileRetrieverImpl(FileMemoryCache cache) {
		this.cache = cache;
	}

	/** 是否使用文件缓存。 */
	@Override
	public boolean whichRetrieve() {
		return cache != null;
	}

	@Override
	public File retrieve(String path) {
		try {
			java.io.File f = new java.io.File(path);
			// Directories and unreadable files give null rather than an exception.
			if (!f.isFile() || !f.canRead()) {
				return null;
			}
			if (cache != null) {
				byte[] data = cache.get(f);
				if (data != null) {
					return new FileImpl(data, f.lastModified());
				}
			}
			// Falls back to reading from disk when there is no cache or the file does not fit in
			// it.
			return new FileImpl(f);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public File retrieve(byte[] path, int length) {
		// Only the first length bytes are decoded, as UTF-8.
		return retrieve(new String(path, 0, length, StandardCharsets.UTF_8));
	}

	@Override
	public void interrupt() {
	}

	/** 获取是同步的，调用返回时已完成。 */
	@Override
	public boolean isCompleted() {
		return true;
	}

	@Override
	public void clear() {
		if (cache != null) {
			cache.clear();
		}
	}
}
