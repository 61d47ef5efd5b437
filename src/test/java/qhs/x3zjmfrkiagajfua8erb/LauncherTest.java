package qhs.x3zjmfrkiagajfua8erb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在本进程内运行执行器：启动、监听、写log，经由终止端口停止。
 */
public class LauncherTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void headless()
   {
      System.setProperty("java.awt.headless", "true");
   }

   static int freePort() throws IOException
   {
      try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
      {
         return s.getLocalPort();
      }
   }

   static String hex(byte[] b)
   {
      StringBuilder sb = new StringBuilder();
      for (byte x : b)
         sb.append(String.format("%02x", x & 0xff));
      return sb.toString();
   }

   /**
    * 写一个最小的配置目录：Base.xml（一个明文服务器套接字、终止端口）与文档根目录。
    */
   static File writeConfig(File root, int port, int shutdownPort, String password, boolean systemTray) throws Exception
   {
      File docs = new File(root, "docs");
      docs.mkdirs();
      Files.write(new File(docs, "index.html").toPath(), "<html>qhs</html>".getBytes(StandardCharsets.UTF_8));
      File conf = new File(root, "conf");
      conf.mkdirs();
      String digest = hex(MessageDigest.getInstance("SHA-256").digest((password + "\n").getBytes(StandardCharsets.UTF_8)));
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
         "<Config>\n" +
         "  <DocumentRoot>docs</DocumentRoot>\n" +
         "  <SystemTray>" + systemTray + "</SystemTray>\n" +
         "  <ThreadCount>2</ThreadCount>\n" +
         "  <LogFile>qhs.log</LogFile>\n" +
         "  <ServerSocket Address=\"127.0.0.1\" Port=\"" + port + "\" ConnectionMaxCount=\"4\"/>\n" +
         "  <Shutdown Port=\"" + shutdownPort + "\" PasswordDigest=\"" + digest + "\"/>\n" +
         "</Config>\n";
      Files.write(new File(conf, vjcan0nlzyr7hhvhrycm.CONFIG_FILE_BASE).toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return conf;
   }

   static String log(File root) throws IOException
   {
      File f = new File(root, "qhs.log");
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
   }

   static boolean canConnect(int port)
   {
      try (Socket s = new Socket())
      {
         s.connect(new InetSocketAddress("127.0.0.1", port), 500);
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   /**
    * 向终止端口发送一行密码，返回服务器的答复。
    */
   static String sendPassword(int port, String password) throws IOException
   {
      try (Socket s = new Socket())
      {
         s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
         s.setSoTimeout(5000);
         OutputStream out = s.getOutputStream();
         out.write((password + "\n").getBytes(StandardCharsets.UTF_8));
         out.flush();
         InputStream in = s.getInputStream();
         byte[] buf = new byte[1024];
         int n, len = 0;
         while ((n = in.read(buf, len, buf.length - len)) > 0)
            len += n;
         return new String(buf, 0, len);
      }
   }

   static Thread launch(String... args)
   {
      Thread t = new Thread(() -> new vjcan0nlzyr7hhvhrycm().bjbncf9klgakxhtrc3ga(args), "launcher");
      t.setDaemon(true);
      t.start();
      return t;
   }

   @Test(timeout = 60000)
   public void startsListensAndStopsThroughTheShutdownPort() throws Exception
   {
      File root = tmp.getRoot();
      int port = freePort(), shutdownPort = freePort();
      File conf = writeConfig(root, port, shutdownPort, "secret", false);
      Thread launcher = launch("--ServerRoot=" + root.getAbsolutePath(), "--Config=" + conf.getAbsolutePath());

      // 等到启动完成（终止端口最后打开，随后写log）。
      long deadline = System.currentTimeMillis() + 20000;
      while (!log(root).contains("http服务器已启动"))
      {
         if (!launcher.isAlive())
            fail("执行器提前返回：\n" + log(root));
         if (System.currentTimeMillis() > deadline)
            fail("服务器未开始监听：\n" + log(root));
         Thread.sleep(100);
      }
      String log = log(root);
      assertTrue(log, log.contains("启动http服务器 -- "));
      assertTrue(log, log.contains("绑定的端口：" + port));
      assertTrue(canConnect(port));

      // 错误的密码答复剩余的次数，服务器继续运行。
      String answer = sendPassword(shutdownPort, "wrong");
      assertTrue(answer, answer.startsWith("密码错误，还有9次"));
      Thread.sleep(300);
      assertTrue(launcher.isAlive());
      assertTrue(canConnect(port));

      answer = sendPassword(shutdownPort, "secret");
      assertTrue(answer, answer.startsWith("密码正确"));
      launcher.join(30000);
      assertFalse("执行器未返回", launcher.isAlive());
      assertFalse(canConnect(port));
      assertFalse(canConnect(shutdownPort));
      assertTrue(log(root), log(root).contains("终止http服务器 -- "));
   }

   /**
    * 在本线程运行执行器，返回它输出到标准输出的消息。
    */
   static String runCapturingStdout(String... args) throws Exception
   {
      PrintStream old = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      System.setOut(new PrintStream(bytes, true, "UTF-8"));
      try
      {
         new vjcan0nlzyr7hhvhrycm().bjbncf9klgakxhtrc3ga(args);
      }
      finally
      {
         System.setOut(old);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
   }

   @Test(timeout = 30000)
   public void helpAndBadArgumentsArePrintedOnStdoutWhenHeadless() throws Exception
   {
      String out = runCapturingStdout("--Help");
      assertTrue(out, out.contains("程序运行参数：") && out.contains("--ServerRoot=qhs的安装目录"));

      File missing = new File(tmp.getRoot(), "missing");
      out = runCapturingStdout("--ServerRoot=" + missing.getPath(), "--Config=" + tmp.getRoot().getPath());
      assertTrue(out, out.contains("--ServerRoot参数说明服务器所在的“" + missing.getPath() + "”目录不存在。"));

      // 不能分析的配置文件：显示消息并停止。
      File conf = tmp.newFolder("conf");
      Files.write(new File(conf, vjcan0nlzyr7hhvhrycm.CONFIG_FILE_BASE).toPath(), "<Config>".getBytes(StandardCharsets.UTF_8));
      out = runCapturingStdout("--ServerRoot=" + tmp.getRoot().getPath(), "--Config=" + conf.getPath());
      assertTrue(out, out.contains("分析“" + conf.getAbsolutePath() + File.separator + "Base.xml”文件时出错"));
   }

   @Test(timeout = 30000)
   public void failedStartsLeaveNothingRunning() throws Exception
   {
      // 没有系统托盘（headless）时配置了系统驻留：1050，服务器套接字不打开。
      File root = tmp.newFolder("tray");
      int port = freePort(), shutdownPort = freePort();
      File conf = writeConfig(root, port, shutdownPort, "secret", true);
      runCapturingStdout("--ServerRoot=" + root.getPath(), "--Config=" + conf.getPath());
      assertTrue(log(root), log(root).contains("错误：不能创建系统驻留图标。"));
      assertFalse(canConnect(port));
      assertFalse(canConnect(shutdownPort));

      // 服务器端口已被占用：选择器创建失败，已打开的对象全部释放，终止端口也不打开。
      root = tmp.newFolder("busy");
      try (ServerSocket busy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
      {
         conf = writeConfig(root, busy.getLocalPort(), shutdownPort, "secret", false);
         runCapturingStdout("--ServerRoot=" + root.getPath(), "--Config=" + conf.getPath());
      }
      String log = log(root);
      assertTrue(log, log.contains("错误：尝试创建服务器套接字通道时抛出异常"));
      assertFalse(log, log.contains("http服务器已启动"));
      assertFalse(canConnect(shutdownPort));
      for (Thread t : Thread.getAllStackTraces().keySet())
         assertFalse(t.getName(), t.getName().startsWith("qhs-http-") && t.isAlive());
   }

   @Test(timeout = 60000)
   public void terminatingTheProcessStopsTheServerFirst() throws Exception
   {
      // qhs.Start在另一个进程中运行；SIGTERM使JVM退出，退出前先停止服务器并写log。
      File root = tmp.getRoot();
      int port = freePort(), shutdownPort = freePort();
      File conf = writeConfig(root, port, shutdownPort, "secret", false);
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         "qhs.Start", "--ServerRoot=" + root.getAbsolutePath(), "--Config=" + conf.getAbsolutePath())
         .redirectErrorStream(true).redirectOutput(new File(root, "out.txt")).start();
      try
      {
         long deadline = System.currentTimeMillis() + 30000;
         while (!log(root).contains("http服务器已启动"))
         {
            if (!p.isAlive() || System.currentTimeMillis() > deadline)
               fail("服务器未启动：\n" + log(root));
            Thread.sleep(100);
         }
         assertTrue(canConnect(port));
         p.destroy();
         assertTrue(p.waitFor(30, TimeUnit.SECONDS));
         assertTrue(log(root), log(root).contains("终止http服务器 -- "));
      }
      finally
      {
         p.destroyForcibly();
      }
   }
}
