package qhs.codec;

import qhs.interfaces.LogFileWriter;

/**
 * 创建log文件写入器。
 */
public interface LogWriterFactory {

	/**
	 * 不能打开文件时返回null。
	 */
	LogFileWriter createLogWriter(String file);
}
