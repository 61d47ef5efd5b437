package qhs.sys;

import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import qhs.codec.LogWriterFactory;
import qhs.interfaces.LogFileWriter;

/**
 * 创建LogFileWriterImpl对象。
 */
public class LogWriterFactoryImpl implements LogWriterFactory
{
	/**
	 * 先以追加方式打开（必要时创建）文件一次，不能打开时返回null。
	 */
	@Override
	public LogFileWriter createLogWriter(String file)
	{
		// The channel is only a probe: it is closed at once, and the writer gets just the path.
		try (FileChannel fc = FileChannel.open(Paths.get(file), StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE))
		{
		}
		catch (Exception ex)
		{
			// Any failure, such as a bad path or no permission, gives null rather than an
			// exception.
			return null;
		}
		return new LogFileWriterImpl(file);
	}
}
