/*
 * Loads a named class from a jar through the ClassLoaderPool and installs it, wrapped in a
 * DebugOutputerContextImpl, into the supplied DebugOutputer, logging progress and failures when a
 * LogFileWriter is given.
 */
package app.connection;

import qhs.codec.Bootstrapper;
import qhs.impl.DebugOutputerContextImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ExceptionOutputer;

public class DebugOutputerInstaller implements Bootstrapper
{
   public DebugOutputerInstaller()
   {
   }

   @Override
   public boolean bootstrap(
      LogFileWriter logFileWriter,
      ClassLoaderPool classLoaderPool,
      String jarFile,
      String className,
      DebugOutputer debugOutputer)
   {
      // A null logFileWriter is allowed; every log call is guarded, and the outcome is reported
      // only through the return value.
      if (logFileWriter != null)
         logFileWriter.write("正在创建调试输出器...");

      try
      {
         ClassContext context = classLoaderPool.loadClass(jarFile, className);
         if (context == null)
         {
            if (logFileWriter != null)
               logFileWriter.write("错误：不能加载“" + jarFile + "”文件内部的" + className + "类。");
            return false;
         }

         debugOutputer.set(new DebugOutputerContextImpl(context));
         return true;
      }
      catch (Throwable exception)
      {
         // Any Throwable from loading or wrapping, including linkage errors, is logged and turned
         // into false instead of propagating.
         if (logFileWriter != null)
            logFileWriter.write(ExceptionOutputer.getExceptionString(exception));
         return false;
      }
   }
}
