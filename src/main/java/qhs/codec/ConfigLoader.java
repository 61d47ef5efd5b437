/*
 * Declares configuration loading. loadConfig reads the main configuration file, given a log writer
 * factory, a key-value sink, an unloader and a base configuration. The other load methods build
 * media types, modules and objects from a data path, and checkRule checks rules against a resource
 * store, reporting through the given log writer.
 */
package qhs.codec;

import qhs.config.MediaTypes;
import qhs.config.Modules;
import qhs.config.Objects;
import qhs.config.interfaces.Base;
import qhs.interfaces.LogFileWriter;

public interface ConfigLoader
{
	public boolean loadConfig(String mainConfigPath,
			LogWriterFactory logWriterFactory,
			KeyValueSink sink,
			Unloader unloader,
			Base baseConfig);
	
	public LogFileWriter getLogFileWriter();
	
	/**
	 * These three methods take an already loaded Objects config, such as one returned by
	 * loadObjects, and return its global, thread-specific and connection-specific object classes.
	 */
	public Objects.GlobalObjectClass[] loadGlobalObjectClasses(LogFileWriter debugOutputer,Objects config);
	public Objects.ThreadSpecificObjectClass[] loadThreadSpecificObjectClasses(LogFileWriter debugOutputer,Objects config);
	public Objects.ConnectionSpecificObjectClass[] loadConnectionSpecificObjectClasses(LogFileWriter debugOutputer,Objects config);
	
	public MediaTypes loadMediaTypes(LogFileWriter debugOutputer,KeyValueSink sink, String dataPath);
	
	public Modules loadModules(LogFileWriter debugOutputer,KeyValueSink sink, String dataPath);
	
	public Objects loadObjects(LogFileWriter debugOutputer,KeyValueSink sink, String dataPath);
	
	public boolean checkRule(LogFileWriter debugOutputer,
			KeyValueSink sink,String dataPath,ResourceStore resourceStore);
}
