package qhs.x3zjmfrkiagajfua8erb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 经由执行器启动一个TLS服务器套接字：HttpClient以HTTP/2（ALPN h2）取得文件；密钥库密码错误时停止启动。
 */
public class LauncherTlsTest
{
   private static final String STORE_PASSWORD = "changeit";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void headless()
   {
      System.setProperty("java.awt.headless", "true");
   }

   private static int freePort() throws IOException
   {
      try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
      {
         return s.getLocalPort();
      }
   }

   private static String log(File root) throws IOException
   {
      File f = new File(root, "qhs.log");
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
   }

   /**
    * 服务器目录：密钥库server.jks（证书含127.0.0.1）、文档根目录、conf/Base.xml（一个TLS服务器套接字，
    * 密钥库为相对路径）。
    */
   private static File writeServerRoot(File root, int port, int shutdownPort, String keyStorePassword) throws Exception
   {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "qhs", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
            "-keystore", new File(root, "server.jks").getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
            .redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      assertEquals(0, p.waitFor());
      File docs = new File(root, "docs");
      docs.mkdirs();
      Files.write(new File(docs, "index.html").toPath(), "<html>qhs over TLS</html>".getBytes(StandardCharsets.UTF_8));
      File conf = new File(root, "conf");
      conf.mkdirs();
      StringBuilder digest = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest("stop\n".getBytes(StandardCharsets.UTF_8)))
         digest.append(String.format("%02x", b & 0xff));
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
         "<Config>\n" +
         "  <DocumentRoot>docs</DocumentRoot>\n" +
         "  <SystemTray>false</SystemTray>\n" +
         "  <ThreadCount>2</ThreadCount>\n" +
         "  <LogFile>qhs.log</LogFile>\n" +
         "  <ServerSocket Address=\"127.0.0.1\" Port=\"" + port + "\" ConnectionMaxCount=\"4\" SSL=\"true\"" +
         " KeyStore=\"server.jks\" Password=\"" + keyStorePassword + "\"/>\n" +
         "  <Shutdown Port=\"" + shutdownPort + "\" PasswordDigest=\"" + digest + "\"/>\n" +
         "</Config>\n";
      Files.write(new File(conf, vjcan0nlzyr7hhvhrycm.CONFIG_FILE_BASE).toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return conf;
   }

   private static Thread launch(File root, File conf)
   {
      String[] args = {"--ServerRoot=" + root.getAbsolutePath(), "--Config=" + conf.getAbsolutePath()};
      Thread t = new Thread(() -> new vjcan0nlzyr7hhvhrycm().bjbncf9klgakxhtrc3ga(args), "launcher");
      t.setDaemon(true);
      t.start();
      return t;
   }

   private static void stop(int shutdownPort) throws IOException
   {
      try (Socket s = new Socket())
      {
         s.connect(new InetSocketAddress("127.0.0.1", shutdownPort), 2000);
         s.setSoTimeout(5000);
         OutputStream out = s.getOutputStream();
         out.write("stop\n".getBytes(StandardCharsets.UTF_8));
         out.flush();
         s.getInputStream().readAllBytes();
      }
   }

   @Test(timeout = 60000)
   public void tlsListenerServesFileOverH2() throws Exception
   {
      File root = tmp.getRoot();
      int port = freePort(), shutdownPort = freePort();
      File conf = writeServerRoot(root, port, shutdownPort, STORE_PASSWORD);
      Thread launcher = launch(root, conf);
      long deadline = System.currentTimeMillis() + 20000;
      while (!log(root).contains("http服务器已启动"))
      {
         if (!launcher.isAlive())
            fail("执行器提前返回：\n" + log(root));
         if (System.currentTimeMillis() > deadline)
            fail("服务器未开始监听：\n" + log(root));
         Thread.sleep(100);
      }
      try
      {
         KeyStore ks = KeyStore.getInstance("JKS");
         try (InputStream in = new FileInputStream(new File(root, "server.jks")))
         {
            ks.load(in, STORE_PASSWORD.toCharArray());
         }
         TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
         tmf.init(ks);
         SSLContext ctx = SSLContext.getInstance("TLS");
         ctx.init(null, tmf.getTrustManagers(), null);
         HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(ctx)
               .connectTimeout(Duration.ofSeconds(10)).build();
         HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/index.html"))
               .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
         assertEquals(200, response.statusCode());
         assertEquals(HttpClient.Version.HTTP_2, response.version());
         assertEquals("<html>qhs over TLS</html>", response.body());
      }
      finally
      {
         stop(shutdownPort);
         launcher.join(30000);
      }
      assertFalse("执行器未返回", launcher.isAlive());
   }

   @Test(timeout = 60000)
   public void wrongKeyStorePasswordStopsTheStart() throws Exception
   {
      File root = tmp.getRoot();
      int port = freePort(), shutdownPort = freePort();
      File conf = writeServerRoot(root, port, shutdownPort, "wrong-password");
      Thread launcher = launch(root, conf);
      launcher.join(30000);
      assertFalse("执行器未返回", launcher.isAlive());
      String log = log(root);
      assertTrue(log, log.contains("错误：尝试加载、解密“" + new File(root, "server.jks").getAbsolutePath() + "”密钥库文件时抛出异常："));
      assertFalse(log, log.contains("http服务器已启动"));
   }
}
