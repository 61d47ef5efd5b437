package qhs.codec;

import qhs.config.Modules;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;

/**
 * Builds one module pool per http handler thread; poolCount is the number of pools.
 */
public interface ModulePoolFactory {

	ModulePoolProvider createModulePool(LogFileWriter logFileWriter, ClassLoaderPool classLoaderPool,
			Modules modules, int poolCount);

}
