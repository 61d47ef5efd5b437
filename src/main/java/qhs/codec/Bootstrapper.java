package qhs.codec;

import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;

/**
 * 从jar文件加载类并把它装入调试输出器。
 */
public interface Bootstrapper {

	boolean bootstrap(LogFileWriter logFileWriter, ClassLoaderPool classLoaderPool,
			String jarFile, String className, DebugOutputer debugOutputer);

}
