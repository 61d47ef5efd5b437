/*
 * Declares creation of a class-loader pool from a log writer, base configuration and modules.
 */
package qhs.codec;

import qhs.config.Modules;
import qhs.config.interfaces.Base;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;

public interface ModuleFactory {

	ClassLoaderPool createClassLoaderPool(LogFileWriter logFileWriter, Base config, Modules modules);

}
