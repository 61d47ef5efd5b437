/*
 * Builds one service-module pool per worker and loads every class listed by each configured module
 * into each pool, returning the pools wrapped in a ServiceModulePoolList. Loading is all or
 * nothing: any throwable clears every pool and yields null.
 */
package app.connection;

import qhs.config.Modules;
import qhs.codec.ModulePoolProvider;
import qhs.codec.ModulePoolFactory;
import qhs.impl.ServiceModuleContextImpl;
import qhs.impl.ServiceModulePoolImpl;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ServiceModulePool;
import qhs.sys.ExceptionOutputer;

/**
 * <h>服务模块加载器</h>
 */
public class ServiceModuleLoader2 implements ModulePoolFactory
{
	/**
	 * <h>创建服务模块池</h>
	 */
	public ServiceModulePool createPool()
	{
		return new ServiceModulePoolImpl();
	}
	/**
	 * <h>创建模组池</h>
	 */
	@Override
	public ModulePoolProvider createModulePool(LogFileWriter logFile,ClassLoaderPool classLoaderPool,Modules modules,int poolCount)
	{
		if(logFile!=null) {logFile.write("正在为所有http处理线程分别创建服务模块池，对每个服务模块池加载服务模块...");}
		// A negative poolCount throws here, outside the try, so the exception reaches the caller
		// instead of producing null.
		ServiceModulePool[] spa=new ServiceModulePool[poolCount];
		for(int i=0;i<spa.length;i++) {spa[i]=this.createPool();}
		try
		{
			Modules.ServiceModuleClasses[] serviceClasses = modules.get();
			if(serviceClasses!=null)
			{
				int logNo=0;
				for(Modules.ServiceModuleClasses serviceClass:serviceClasses)
				{
					String[] clsName= serviceClass.getClassNames();
					if(0<clsName.length)
					{
						//只在第一个服务模块池加载时输出日志
						int cnt=1;
						// cnt is 1 only for the first pool, so module and class progress is logged
						// once rather than once per pool.
						for(ServiceModulePool serModPool:spa)
						{
							String modulePath = serviceClass.getJarFilePath();
							if(cnt==1&&logFile!=null) {logFile.write((++logNo)+"、正在加载“"+ modulePath +"”文件内部的服务模块类...");}
							int logNo2=0;
							for(String name:clsName)
							{
								String logMsg="   （"+(++logNo2)+"）、正在加载"+name+"类...";
								// The finally block writes this message even when loading throws,
								// and then it lacks the success suffix.
								try
								{
									ClassContext clsContext=classLoaderPool.loadClass(modulePath,name);
									// A null class context is turned into an exception so that it
									// takes the same all-or-nothing path as any other load
									// failure.
									if(clsContext==null) {throw new ClassNotFoundException("未找到"+name+"类，加载失败。");}
									ServiceModuleContextImpl smc=new ServiceModuleContextImpl(clsContext);
									serModPool.load(smc);
									logMsg+="，加载成功，服务模块ID为“"+smc.getID()+"”。";
								}
								finally {if(cnt==1&&logFile!=null) {logFile.write(logMsg);}}
							}
							cnt++;
						}
					}
				}
			}
			return new ServiceModulePoolList(spa);
		}
		catch(Throwable ex)
		{
			for(ServiceModulePool p:spa) {p.clear();}
			if(logFile!=null) {logFile.write(ExceptionOutputer.getExceptionString(ex));}
			return null;
		}
	}
}
