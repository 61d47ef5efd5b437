/*
 * Builds a class loader pool for the jars the configuration names. It takes the jars of the
 * optional error response creator, URL rewriter and debug outputer, plus one jar for each service
 * module. It drops duplicate paths, gets a pool from the provider and loads each path in order.
 * Any throwable logs the exception text, if a log writer is given, and yields null.
 */
package app.connection;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import qhs.config.Modules;
import qhs.config.interfaces.Base;
import qhs.codec.ModuleFactory;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ClassLoaderListener;
import qhs.sys.ClassLoaderPoolImpl;
import qhs.sys.ExceptionOutputer;
import qhs.sys.JarClassLoaderImpl;

public class ClassLoaderPoolFactory implements ModuleFactory {
	private static class ClassLoaderCreaterImpl implements  ClassLoaderPoolImpl.ClassLoaderCreater {
		@Override
		public qhs.interfaces.ClassLoader create(String jarFileName) throws Throwable {
			// The whole jar is read into memory, and the loader is given a byte stream over that
			// buffer.
			byte[] fileBuffer = Files.readAllBytes(Paths.get(jarFileName));

			if (fileBuffer.length == 0) {
				throw new Exception(jarFileName + "文件的长度为0。");
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(fileBuffer);

			// The parent loader passed in is the one that loaded ModuleFactory.
			return new JarClassLoaderImpl(ModuleFactory.class.getClassLoader(), stream, null);
		}
	}

	public interface ClassLoaderPoolProvider {
		ClassLoaderPool createPool ();
	}

	public static class DefaultPoolProvider implements ClassLoaderPoolProvider {
		@Override
		public ClassLoaderPool createPool(){
			return new ClassLoaderPoolImpl(new ClassLoaderCreaterImpl(), new ClassLoaderListener());

		}
	}

	private final ClassLoaderPoolProvider poolProvider;

	public ClassLoaderPoolFactory(ClassLoaderPoolProvider poolProvider){
		this.poolProvider = poolProvider;
	}

	/**
	 * Without a provider the default one is used, which reads each jar into memory.
	 */
	public ClassLoaderPoolFactory(){
			this(new DefaultPoolProvider());
	}

	public ClassLoaderPoolProvider getPoolProvider(){
		return this.poolProvider;
	}

	/**
	 * Keeps the first occurrence of each path in place; j is not advanced after a removal because
	 * the next element shifts into slot j, so [a, b, a, a] becomes [a, b].
	 */
	public void removeDuplicates (ArrayList<String> paths) {
		for (int i = 0; i < paths.size (); i++) {
			String path0 = paths.get (i);
			for (int j = i + 1; j < paths.size ();) {
				if (path0.equals (paths.get (j))) {
					paths.remove (j);
				}else {
					j++;
				}
			}
		}
	}

	@Override
	public ClassLoaderPool createClassLoaderPool (LogFileWriter logFileWriter, Base base, Modules modules) {
		ArrayList<String> paths = new ArrayList<> ();
		ClassLoaderPool result = null;
		try {
			String path0;
			Base.ErrorResponseCreater responseCreater = base.getErrorResponseCreater ();
			if (responseCreater != null) {
				path0 = responseCreater.jarFile();
				paths.add(path0);
			}

			Base.URLRewriter urlRewriter = base.getURLRewriter();
			if(urlRewriter!=null){
				path0 = urlRewriter.jarFile();
				paths.add(path0);
			}

			Base.DebugOutputer debugOutputer = base.getDebugOutputer();
			if(debugOutputer!=null){
				path0 = debugOutputer.jarFile();
				paths.add(path0);
			}

			Modules.ServiceModuleClasses[] serviceClasses = modules.get ();
			if (null != serviceClasses) {
				for (Modules.ServiceModuleClasses serviceClass : serviceClasses) {
					path0 = serviceClass.getJarFilePath();
					paths.add(path0);
				}
			}

			removeDuplicates (paths);

			// The pool is created only after all paths are known, so a failure before this line
			// leaves result null and nothing to clear.
			result = this.poolProvider.createPool();

			if (logFileWriter != null) {
					logFileWriter.write("创建类加载器池，对类加载器池加载jar包...");
			}

			for (int i = 0; i < paths.size(); i++){
				path0 = paths.get(i);
				if (logFileWriter != null) {
					logFileWriter.write("正在加载“" + path0 + "”文件...");
				}

				result.load(path0);
			}
		}catch (Throwable ex) {
			// A failed load leaves a partly filled pool, which is cleared so the caller gets
			// either a fully loaded pool or null.
			if (result != null) {
				result.clear();
				result = null;
			}
			if (logFileWriter != null) {
				logFileWriter.write(ExceptionOutputer.getExceptionString(ex));
			}
		}finally {
			paths.clear ();
		}
		return result;
	}
}
