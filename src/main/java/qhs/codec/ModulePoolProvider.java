/*
 * Declares access to an array of service module pools.
 */
package qhs.codec;

import qhs.interfaces.ServiceModulePool;

public interface ModulePoolProvider {

	ServiceModulePool[] getModulePools();
}
