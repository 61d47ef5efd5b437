/*
 * Builds the service module pool from the modules configuration, using the class loader pool and
 * logging through the given writer.
 */
package qhs.codec;

import qhs.config.Modules;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ServiceModulePool;

public interface ServiceModulePoolFactory
{
	public ServiceModulePool createServiceModulePool(
			LogFileWriter debugOutputer,
			ClassLoaderPool classLoaderPool,
			Modules modulesConfig);
}
