package qhs.x3zjmfrkiagajfua8erb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static qhs.TestSupport.canConnect;
import static qhs.TestSupport.runLauncher;
import static qhs.TestSupport.sendShutdown;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;

/**
 * 在本进程内运行执行器（随产品提供的conf/）：启动、监听、写log，经由终止端口停止；单线程模型。
 */
public class LauncherTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test(timeout = 60000)
   public void startsListensAndStopsThroughTheShutdownPort() throws Exception
   {
      TestSupport.Server server = new TestSupport.Server(tmp.getRoot()).start();
      String log = server.log();
      assertTrue(log, log.contains("启动http服务器 -- "));
      assertTrue(log, log.contains("绑定的端口：" + server.port));
      assertTrue(log, log.contains("文档根目录：" + server.docs));
      assertTrue(canConnect(server.port));

      // 错误的密码答复剩余的次数，服务器继续运行。
      String answer = sendShutdown(server.shutdownPort, "wrong");
      // One wrong password leaves 9 attempts.
      assertTrue(answer, answer.startsWith("密码错误，还有9次"));
      // Gives a wrongly triggered stop time to take effect before the server is checked.
      Thread.sleep(300);
      assertTrue(server.thread.isAlive());
      assertTrue(canConnect(server.port));

      answer = sendShutdown(server.shutdownPort, TestSupport.STOP_PASSWORD);
      assertTrue(answer, answer.startsWith("密码正确"));
      server.thread.join(30000);
      assertFalse("执行器未返回", server.thread.isAlive());
      assertFalse(canConnect(server.port));
      assertFalse(canConnect(server.shutdownPort));
      assertTrue(server.log(), server.log().contains("终止http服务器 -- "));
   }

   @Test(timeout = 60000)
   public void singleThreadModelAnswersTwoConnectionsInOneThread() throws Exception
   {
      TestSupport.Server server = new TestSupport.Server(tmp.getRoot()).element("SingleThreadModel", "true").start();
      try (Socket first = new Socket("127.0.0.1", server.port))
      {
         first.setSoTimeout(10000);
         // The HTTP/2 connection preface; the server should answer with a SETTINGS frame.
         first.getOutputStream().write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
         // 第一个连接开着时，第二个连接（curl）也得到答复；第一个连接收到SETTINGS帧。
         assertEquals(TestSupport.read(new File(server.docs, "style.css")), server.curl("/style.css", "--http2-prior-knowledge"));
         // Byte 3 of the 9-byte frame header is the type; 4 is SETTINGS.
         assertEquals(4, first.getInputStream().readNBytes(9)[3]);
         // Exactly one qhs-http- thread served both connections.
         assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("qhs-http-")).count());
      }
      finally
      {
         server.stop();
      }
   }

   @Test(timeout = 30000)
   public void helpAndBadArgumentsArePrintedOnStdoutWhenHeadless() throws Exception
   {
      String out = runLauncher("--Help");
      assertTrue(out, out.contains("程序运行参数：") && out.contains("--ServerRoot=qhs的安装目录"));

      File missing = new File(tmp.getRoot(), "missing");
      out = runLauncher("--ServerRoot=" + missing.getPath(), "--Config=" + tmp.getRoot().getPath());
      assertTrue(out, out.contains("--ServerRoot参数说明服务器所在的“" + missing.getPath() + "”目录不存在。"));

      // 不能分析的配置文件：显示消息并停止。
      File conf = tmp.newFolder("conf");
      // An unclosed root element, so parsing Base.xml fails.
      Files.write(new File(conf, vjcan0nlzyr7hhvhrycm.CONFIG_FILE_BASE).toPath(), "<Config>".getBytes(StandardCharsets.UTF_8));
      out = runLauncher("--ServerRoot=" + tmp.getRoot().getPath(), "--Config=" + conf.getPath());
      assertTrue(out, out.contains("分析“" + conf.getAbsolutePath() + File.separator + "Base.xml”文件时出错"));
   }

   @Test(timeout = 30000)
   public void failedStartsLeaveNothingRunning() throws Exception
   {
      // 没有系统托盘（headless）时配置了系统驻留：1050，服务器套接字不打开。
      TestSupport.Server server = new TestSupport.Server(tmp.newFolder("tray")).element("SystemTray", "true");
      server.run();
      assertTrue(server.log(), server.log().contains("错误：不能创建系统驻留图标。"));
      assertFalse(canConnect(server.port));
      assertFalse(canConnect(server.shutdownPort));

      // 服务器端口已被占用：选择器创建失败，已打开的对象全部释放，终止端口也不打开。
      server = new TestSupport.Server(tmp.newFolder("busy"));
      // Holding this port keeps the server from binding it; the try closes it only after run
      // returns.
      try (ServerSocket busy = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
      {
         server.attr("ServerSocket", "Port", String.valueOf(busy.getLocalPort())).run();
      }
      String log = server.log();
      assertTrue(log, log.contains("错误：尝试创建服务器套接字通道时抛出异常"));
      assertFalse(log, log.contains("http服务器已启动"));
      assertFalse(canConnect(server.shutdownPort));
      // After a failed start, no qhs-http- thread may still be alive.
      for (Thread t : Thread.getAllStackTraces().keySet())
         assertFalse(t.getName(), t.getName().startsWith("qhs-http-") && t.isAlive());
   }

   @Test(timeout = 60000)
   public void terminatingTheProcessStopsTheServerFirst() throws Exception
   {
      // qhs.Start在另一个进程中运行；SIGTERM使JVM退出，退出前先停止服务器并写log。
      TestSupport.Server server = new TestSupport.Server(tmp.getRoot());
      // A separate JVM, so terminating it does not end the test JVM.
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      String[] args = server.args();
      Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         "qhs.Start", args[0], args[1]).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
      try
      {
         long deadline = System.currentTimeMillis() + 30000;
         // Waits for the startup line, failing at once if the process dies or 30 s pass.
         while (!server.log().contains("http服务器已启动"))
         {
            if (!p.isAlive() || System.currentTimeMillis() > deadline)
               fail("服务器未启动：\n" + server.log());
            Thread.sleep(100);
         }
         assertTrue(canConnect(server.port));
         // destroy requests normal termination, which lets the JVM stop the server and write the
         // log; destroyForcibly only cleans up.
         p.destroy();
         assertTrue(p.waitFor(30, TimeUnit.SECONDS));
         assertTrue(server.log(), server.log().contains("终止http服务器 -- "));
      }
      finally
      {
         p.destroyForcibly();
      }
   }
}
