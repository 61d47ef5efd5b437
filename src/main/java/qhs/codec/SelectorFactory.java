package qhs.codec;

import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.LogFileWriter;

/**
 * 选择器工厂：创建服务器套接字通道和选择器，关闭时关闭服务器套接字。
 */
public interface SelectorFactory
{
	public qhs.sys.outer.Selector createSelector(LogFileWriter logFileWriter, DebugOutputer debugOutputer,
			Sink sink, Loader loader, ServerInfo[] servers);

	public void shutdown();
}
