package qhs.codec;

import qhs.config.Modules;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;

/**
 * Builds module pools for the class set at classesIndex.
 */
public interface ModulePoolFactory {

	ModulePoolProvider createModulePool(LogFileWriter logFileWriter, ClassLoaderPool classLoaderPool,
			Modules modules, int classesIndex);

}
