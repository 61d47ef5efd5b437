/*
 * Loads a named class from a jar once and gives every HTTP thread context its own
 * URLRewriterContextImpl built on that one loaded class, logging progress and failures when a
 * LogFileWriter is given.
 */
package app.connection;

import qhs.codec.Authenticator;
import qhs.impl.URLRewriterContextImpl;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ExceptionOutputer;
import qhs.sys.ThreadAllContext;

public class UrlRewriterInstaller implements Authenticator
{
   public UrlRewriterInstaller()
   {
   }

   @Override
   public boolean authenticate(
      LogFileWriter logFileWriter,
      ClassLoaderPool classLoaderPool,
      String jarFile,
      String className,
      ThreadAllContext[] allContexts)
   {
      if (logFileWriter != null)
         logFileWriter.write("正在为所有http处理线程分别创建URL重写器...");

      try
      {
         ClassContext context = classLoaderPool.loadClass(jarFile, className);
         if (context == null)
         {
            if (logFileWriter != null)
               logFileWriter.write("错误：不能加载“" + jarFile + "”文件内部的" + className + "类。");
            return false;
         }

         // An empty array sets nothing and still returns true; if a constructor throws partway,
         // earlier contexts keep their new rewriter and false is returned.
         for (ThreadAllContext all : allContexts)
         {
            all.urlRewriterOuter.set(new URLRewriterContextImpl(context));
         }
         return true;
      }
      catch (Throwable exception)
      {
         if (logFileWriter != null)
            logFileWriter.write(ExceptionOutputer.getExceptionString(exception));
         return false;
      }
   }
}
