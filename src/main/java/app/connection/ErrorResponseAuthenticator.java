/*
 * Loads one class from a jar through the class loader pool and, on success, gives every thread
 * context its own error response creator built on that class; any failure is logged when a writer
 * is present and reported as false.
 */
package app.connection;

import qhs.codec.Authenticator;
import qhs.impl.ErrorResponseCreaterContextImpl;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ExceptionOutputer;
import qhs.sys.ThreadAllContext;

/**
	为所有处理线程设置错误答复创建器
*/
public class ErrorResponseAuthenticator implements Authenticator {

	/**
		{@inheritDoc}
	*/
	@Override
	public boolean authenticate(final LogFileWriter writer,final ClassLoaderPool loaderPool,final String jarFile,
		final String className,final ThreadAllContext[] contexts) {
		if(writer != null) {
			writer.write("正在为所有http处理线程分别创建错误答复创建器...");
		}

		try {
			ClassContext context = loaderPool.loadClass(jarFile,className);//加载类

			if(context == null) {//加载失败
				if(writer != null) {
					writer.write("错误：不能加载“" + jarFile + "”文件内部的" + className + "类。");
				}

				return false;
			}

			// Each context gets a separate wrapper object, but all of them share the same loaded
			// class context.
			for(ThreadAllContext each : contexts) {
				each.errorResponseCreaterOuter.set(new ErrorResponseCreaterContextImpl(context));
			}

			return true;
		}catch(Throwable e) {
			// A throwable raised partway through the loop leaves the earlier contexts already
			// updated.
			if(writer != null) {
				writer.write(ExceptionOutputer.getExceptionString(e));
			}
		}

		return false;
	}

}
