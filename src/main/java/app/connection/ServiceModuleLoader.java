/*
 * Builds a service module pool by loading each class named for each jar through the given class
 * loader pool. Each loaded class is wrapped in a ServiceModuleContextImpl and added to the pool,
 * with progress lines written to the optional log writer. The first failure stops all further
 * loading, empties the pool and logs the exception, so the caller gets either a pool with every
 * listed class loaded or null.
 */
package app.connection;

import qhs.config.Modules;
import qhs.codec.ServiceModulePoolFactory;
import qhs.impl.ServiceModuleContextImpl;
import qhs.impl.ServiceModulePoolImpl;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ServiceModulePool;
import qhs.sys.ExceptionOutputer;

public class ServiceModuleLoader implements ServiceModulePoolFactory {
    public ServiceModulePool createPool() {
        return new ServiceModulePoolImpl();
    }

    @Override
    public ServiceModulePool createServiceModulePool(LogFileWriter logFileWriter, ClassLoaderPool pool, Modules modules) {
        ServiceModulePool modulePool = createPool();
        if (logFileWriter != null) {
            logFileWriter.write("创建服务模块池，对服务模块池加载服务模块类...");
        }
        try {
            Modules.ServiceModuleClasses[] array = modules.get();
            if (array != null) {
                // Counts only jars that list at least one class, so the log numbers them 1, 2, 3…
                // without gaps for skipped jars.
                int index = 0;
                for (Modules.ServiceModuleClasses moduleClasses : array) {
                    String[] classNames = moduleClasses.getClassNames();
                    // A jar with an empty class list is skipped and not logged.
                    if (0 < classNames.length) {
                        String jar = moduleClasses.getJarFilePath();
                        if (logFileWriter != null) {
                            logFileWriter.write(++index + "、正在加载“" + jar + "”文件内部的服务模块类...");
                        }
                        String temp;
                        int i = 0;
                        for (String className : classNames) {
                            // The attempt line is built before loading so the finally block can
                            // log it even when loading throws; on success the module ID is
                            // appended first.
                            temp = "   （" + ++i + "）" + "、正在加载" + className + "类...";
                            try {
                                ClassContext classContext = pool.loadClass(jar, className);
                                // A null context is turned into an exception so it takes the same
                                // abort path as any other load failure.
                                if (classContext == null) {
                                    throw new ClassNotFoundException("未找到" + className + "类，加载失败。");
                                }
                                ServiceModuleContextImpl serviceModuleContext = new ServiceModuleContextImpl(classContext);
                                modulePool.load(serviceModuleContext);
                                temp += "，加载成功，服务模块ID为“" + serviceModuleContext.getID() + "”。";
                            } finally {
                                if (logFileWriter != null) {
                                    logFileWriter.write(temp);
                                }
                            }
                        }
                    }
                }
            }
            return modulePool;
        } catch (Throwable e) {
            // Discards modules already loaded from earlier classes and jars, so no partly filled
            // pool is left behind.
            modulePool.clear();
            if (logFileWriter != null) {
                logFileWriter.write(ExceptionOutputer.getExceptionString(e));
            }
            return null;
        }
    }
}
