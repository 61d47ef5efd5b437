/*
 * Turns program arguments into a Probe: parse first checks for a help request and, if there is
 * none, resolves the server root and config directories to absolute paths ending in a separator.
 * Messages and errors go to the supplied KeyValueSink, and a numeric code for the last directory
 * failure is kept for callers to read through getCodeLocation.
 */
package app.connection;

import java.io.File;

import qhs.codec.KeyValueSink;
import qhs.codec.ObjectFactory;
import qhs.codec.Probe;

public class CommandLineParser implements ObjectFactory
{
   public static final String argName_Help = "--Help", argName_ServerRoot = "--ServerRoot", argName_Config = "--Config";
   private static final String INDENT = "   ";
   /**
    * Immutable holder for the parse outcome; when helpOnly is true both directories are null
    * because parse skips the directory checks.
    */
   private static class ParseResultImpl implements Probe
   {
      public ParseResultImpl(boolean helpOnly, String serverRoot, String configRoot)
      {
         this.helpOnly = helpOnly;
         this.serverRoot = serverRoot;
         this.configRoot = configRoot;
      }

      @Override
      public boolean isHelpOnly()
      {
         return this.helpOnly;
      }

      @Override
      public String getServerRoot()
      {
         return this.serverRoot;
      }

      @Override
      public String getConfigRoot()
      {
         return this.configRoot;
      }

      private final boolean helpOnly;
      private final String serverRoot, configRoot;
   }

   /**
    * Records a code for the last failure in parseServerRoot or parseConfig, and 0 after a
    * successful parse. Because each parse method clears it first, after parse it reflects
    * only parseConfig.
    */
   private int codeLocation;

   public CommandLineParser()
   {
   }

   private void clearCodeLocation()
   {
      codeLocation = 0;
   }

   public int getCodeLocation()
   {
      return codeLocation;
   }

   public boolean showHelpIfRequested(KeyValueSink printer, String[] args)
   {
      // An empty argument array counts as a request for help, so running with no arguments prints
      // usage instead of failing on a missing --ServerRoot.
      if (args.length == 0)
      {
         printer.showMessage(
            "程序运行参数：\r\n" +
            INDENT + argName_ServerRoot + "=qhs的安装目录\r\n" +
            INDENT + argName_Config + "=配置文件所在的目录\r\n" +
            INDENT + argName_Help, "提示");
         return true;
      }

      for (String s : args)
      {
         // Matching is exact and case-sensitive, so only the literal --Help token triggers usage;
         // "--help" or "--Help=x" does not.
         if (argName_Help.equals(s))
         {
            printer.showMessage(
               "程序运行参数：\r\n" +
               INDENT + argName_ServerRoot + "=qhs的安装目录\r\n" +
               INDENT + argName_Config + "=配置文件所在的目录\r\n" +
               INDENT + argName_Help, "提示");
            return true;
         }
      }
      return false;
   }

   public String parseServerRoot(KeyValueSink printer, String[] args)
   {
      clearCodeLocation();
      // The first argument with the --ServerRoot= prefix and a nonempty value decides the result;
      // a bare "--ServerRoot=" is skipped and the search goes on, but a value that fails a check
      // returns null at once without trying later arguments.
      for (String s : args)
      {
         if (s.startsWith(argName_ServerRoot + "="))
         {
            if (s.length() > (argName_ServerRoot + "=").length())
            {
               String dir = s.substring((argName_ServerRoot + "=").length());
               File file = new File(dir);
               // Checks run in the order existence, directory, readability, with codes 1010, 1020
               // and 1030, so the code names the first check that failed.
               if (file.exists() == false)
               {
                  this.codeLocation = 1010;
                  printer.showError(argName_ServerRoot + "参数说明服务器所在的“" + dir + "”目录不存在。");
                  return null;
               }

               if (file.isDirectory() == false)
               {
                  this.codeLocation = 1020;
                  printer.showError(argName_ServerRoot + "参数说明的“" + dir + "”不是目录。");
                  return null;
               }

               if (file.canRead() == false)
               {
                  this.codeLocation = 1030;
                  printer.showError(argName_ServerRoot + "参数说明的“" + dir + "”目录不可读。");
                  return null;
               }

               // For example "--ServerRoot=qhs" run from /opt yields "/opt/qhs/" on a Unix system,
               // so callers can append file names directly.
               return file.getAbsolutePath() + File.separatorChar;
            }
         }
      }
      this.codeLocation = 1040;
      printer.showError("未设置" + argName_ServerRoot + "运行参数说明服务器所在的目录。");
      return null;
   }

   public String parseConfig(KeyValueSink printer, String[] args)
   {
      clearCodeLocation();
      // Follows the same rules as parseServerRoot, with codes 2010 to 2040.
      for (String s : args)
      {
         if (s.startsWith(argName_Config + "="))
         {
            if (s.length() > (argName_Config + "=").length())
            {
               String dir = s.substring((argName_Config + "=").length());
               File file = new File(dir);
               if (file.exists() == false)
               {
                  this.codeLocation = 2010;
                  printer.showError(argName_Config + "参数说明的“" + dir + "”目录不存在。");
                  return null;
               }
               if (file.isDirectory() == false)
               {
                  this.codeLocation = 2020;
                  printer.showError(argName_Config + "参数说明的“" + dir + "”不是目录。");
                  return null;
               }
               if (file.canRead() == false)
               {
                  this.codeLocation = 2030;
                  printer.showError(argName_Config + "参数说明的“" + dir + "”目录不可读。");
                  return null;
               }
               return file.getAbsolutePath() + File.separatorChar;
            }
         }
      }
      // Unlike parseServerRoot, a missing --Config value sets code 2040 and returns null without
      // reporting anything to the printer.
      this.codeLocation = 2040;
      return null;
   }

   @Override
   public Probe parse(KeyValueSink printer, String[] args)
   {
      boolean helpOnly = showHelpIfRequested(printer, args);
      // With help shown, no directory is validated, so no error messages follow the usage text.
      if (helpOnly)
         return new ParseResultImpl(helpOnly, null, null);

      // Both directories are parsed even if the server root fails, so the printer may receive
      // errors from each.
      return new ParseResultImpl(helpOnly, parseServerRoot(printer, args), parseConfig(printer, args));
   }
}
