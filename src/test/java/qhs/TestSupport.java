package qhs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import app.connection.HpackDecoder;
import app.connection.HuffmanDecoderProvider;
import qhs.connection.DynamicTable;
import qhs.interfaces.UFormDataListener;
import qhs.x3zjmfrkiagajfua8erb.vjcan0nlzyr7hhvhrycm;

/**
 * 测试共用：编译打包jar、密钥库、HPACK解码、curl，以及经由执行器在临时服务器目录上启动/终止服务器。
 */
public final class TestSupport
{
   /** 随产品提供的conf/Base.xml中的终止密码（PasswordDigest为其加换行符的SHA-256摘要）。 */
   public static final String STOP_PASSWORD = "qhs-stop";

   /**
    * Set when the class loads, so any AWT use in the same JVM runs without a display.
    */
   static
   {
      System.setProperty("java.awt.headless", "true");
   }

   private TestSupport()
   {
   }

   public static int freePort() throws IOException
   {
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         return s.getLocalPort();
      }
   }

   public static boolean canConnect(int port)
   {
      try (Socket s = new Socket())
      {
         // The 500 ms timeout keeps stop() quick. Both a refused and a timed-out connection return
         // false.
         s.connect(new InetSocketAddress("127.0.0.1", port), 500);
         return true;
      }
      catch (IOException e)
      {
         return false;
      }
   }

   public static String read(File f) throws IOException
   {
      // A missing file reads as "", which the log and debug-file polling loops rely on.
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
   }

   public static void write(File f, String text) throws IOException
   {
      // Creates parent directories so callers can write new paths such as conf/www/a.txt.
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   /** 配置文件的内容：&lt;Config&gt;body&lt;/Config&gt;（UTF-8）。 */
   public static byte[] config(String body)
   {
      return ("<Config>" + body + "</Config>").getBytes(StandardCharsets.UTF_8);
   }

   public interface Action
   {
      void run() throws Exception;
   }

   /** 运行action，返回它抛出的异常的消息；没有抛出时返回null。 */
   public static String error(Action action)
   {
      try
      {
         action.run();
         return null;
      }
      catch (Exception e)
      {
         // Only Exception is caught; Errors such as AssertionError still propagate.
         return e.getMessage();
      }
   }

   /**
    * 编译源代码（类名 → 完整源代码），以测试的类路径为类路径，把所有类文件打包成jarFile，返回其绝对路径。
    */
   public static String jar(File jarFile, Map<String, String> sources) throws IOException
   {
      Path src = Files.createTempDirectory("qhs-src");
      Path out = Files.createTempDirectory("qhs-classes");
      List<String> args = new ArrayList<String>();
      args.add("-cp");
      // Compiling against the test class path lets the sources import qhs.interfaces and other
      // project classes.
      args.add(System.getProperty("java.class.path"));
      args.add("-d");
      args.add(out.toString());
      for (Map.Entry<String, String> e : sources.entrySet())
      {
         // The key must be a fully qualified class name: "p.R" becomes p/R.java.
         Path java = src.resolve(e.getKey().replace('.', '/') + ".java");
         Files.createDirectories(java.getParent());
         Files.write(java, e.getValue().getBytes(StandardCharsets.UTF_8));
         args.add(java.toString());
      }
      // run returns 0 on success. With null streams, compiler diagnostics go to standard error.
      assertEquals("编译失败", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
      jarFile.getAbsoluteFile().getParentFile().mkdirs();
      try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile)); Stream<Path> files = Files.walk(out))
      {
         // Every regular file under the output directory is added, so inner and anonymous classes
         // are included too.
         for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
         {
            // Jar entry names need '/' separators on every platform.
            jos.putNextEntry(new JarEntry(out.relativize(p).toString().replace(File.separatorChar, '/')));
            jos.write(Files.readAllBytes(p));
            jos.closeEntry();
         }
      }
      return jarFile.getAbsolutePath();
   }

   /** 以keytool创建JKS密钥库（RSA，CN=localhost，证书含127.0.0.1），密钥库与密钥同一密码。 */
   public static File keyStore(File file, String password) throws Exception
   {
      file.getAbsoluteFile().getParentFile().mkdirs();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "qhs", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "JKS",
            "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start();
      // Draining keytool's output before waitFor keeps it from blocking on a full pipe.
      p.getInputStream().readAllBytes();
      assertEquals("keytool", 0, p.waitFor());
      return file;
   }

   /** 共用密钥库的密码。 */
   public static final String KEY_STORE_PASSWORD = "changeit";

   private static File sharedKeyStore;

   /** 共用的密钥库：临时目录中的server.jks（第一次调用时创建，退出时删除），密码为KEY_STORE_PASSWORD。 */
   public static synchronized File keyStore() throws Exception
   {
      // Created lazily under the class lock, so every test in the JVM shares one keystore
      // generated only once.
      if (sharedKeyStore == null)
      {
         File dir = Files.createTempDirectory("qhs-ks").toFile();
         dir.deleteOnExit();
         sharedKeyStore = keyStore(new File(dir, "server.jks"), KEY_STORE_PASSWORD);
         sharedKeyStore.deleteOnExit();
      }
      return sharedKeyStore;
   }

   /** 信任该密钥库中证书的客户端SSLContext。 */
   public static SSLContext trusting(File keyStore, String password) throws Exception
   {
      KeyStore ks = KeyStore.getInstance("JKS");
      try (InputStream in = new FileInputStream(keyStore))
      {
         ks.load(in, password.toCharArray());
      }
      // Trusts the keystore's self-signed certificate. No key managers are given, so the client
      // presents no certificate.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(ks);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, tmf.getTrustManagers(), null);
      return ctx;
   }

   /** HPACK动态表（键缓冲区16384字节）。 */
   public static DynamicTable table(int size)
   {
      DynamicTable t = new DynamicTable(size);
      t.setHeaderBuffer(new byte[16384]);
      return t;
   }

   /** 在动态表t上解码的HpackDecoder（哈夫曼解码，头域至多70 KB）。 */
   public static HpackDecoder decoder(DynamicTable t)
   {
      // 70 * 1024 = 71680 bytes is the largest header size this decoder accepts.
      HpackDecoder d = new HpackDecoder(new HuffmanDecoderProvider().createBlockTransform(), 70 * 1024);
      d.setDynamicTable(t);
      return d;
   }

   /** 记下表单数据的名称与值（值前加"="）。 */
   public static class Pairs implements UFormDataListener
   {
      public final List<String> items = new ArrayList<String>();

      @Override
      public boolean gotName(char[] buffer, int length)
      {
         items.add(new String(buffer, 0, length));
         return true;
      }

      @Override
      public boolean gotValue(char[] buffer, int length)
      {
         items.add("=" + new String(buffer, 0, length));
         return true;
      }
   }

   /** 运行curl（加-s与--max-time 20），退出码须为0，返回其标准输出。 */
   public static String curl(String... args) throws Exception
   {
      List<String> cmd = new ArrayList<String>();
      cmd.add("curl");
      cmd.add("-s");
      cmd.add("--max-time");
      cmd.add("20");
      for (String a : args)
         cmd.add(a);
      // stderr is discarded and -s silences progress, so a failure shows only as the exit code in
      // the assertion message.
      Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals("curl退出码 " + cmd, 0, p.waitFor());
      return out;
   }

   /** 只说明服务器套接字的Base（其余方法返回null）。 */
   public static qhs.config.interfaces.Base base(qhs.config.interfaces.Base.ServerSocket... serverSockets)
   {
      return (qhs.config.interfaces.Base) Proxy.newProxyInstance(qhs.config.interfaces.Base.class.getClassLoader(),
            new Class<?>[] {qhs.config.interfaces.Base.class}, (proxy, m, args) -> m.getName().equals("getServerSockets") ? serverSockets : null);
   }

   /** 收下写入的全部字节的qhs.interfaces.Socket（其余方法返回false、0或null）。 */
   public static qhs.interfaces.Socket socketInto(ByteArrayOutputStream sink)
   {
      return (qhs.interfaces.Socket) Proxy.newProxyInstance(qhs.interfaces.Socket.class.getClassLoader(),
            new Class<?>[] {qhs.interfaces.Socket.class}, (proxy, method, args) -> {
               if ("write".equals(method.getName()))
               {
                  // Drains the whole buffer and reports every byte as written, so callers never
                  // see a partial write.
                  ByteBuffer b = (ByteBuffer) args[0];
                  int n = b.remaining();
                  byte[] bytes = new byte[n];
                  b.get(bytes);
                  sink.write(bytes, 0, n);
                  return n;
               }
               // A proxy must not return null for a primitive boolean or int, hence false and 0
               // for those return types.
               Class<?> r = method.getReturnType();
               return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : null;
            });
   }

   /** 在本线程运行执行器，返回它输出到标准输出的消息。 */
   public static String runLauncher(String... args) throws Exception
   {
      PrintStream old = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // System.out is replaced for the whole JVM while the launcher runs, and it is restored in
      // finally even if the launcher throws.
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

   /** 向终止端口发送一行密码，返回服务器的答复。 */
   public static String sendShutdown(int shutdownPort, String password) throws IOException
   {
      try (Socket s = new Socket())
      {
         s.connect(new InetSocketAddress("127.0.0.1", shutdownPort), 2000);
         // readAllBytes waits for the server to close the connection. The 5 s read timeout turns a
         // connection that never closes into a SocketTimeoutException instead of a hang.
         s.setSoTimeout(5000);
         OutputStream out = s.getOutputStream();
         out.write((password + "\n").getBytes(StandardCharsets.UTF_8));
         out.flush();
         return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /**
    * 临时服务器目录：root/conf为随产品提供的conf/的副本（文档根目录conf/www，log为root/qhs.log），
    * 服务器端口与终止端口改为空闲端口。
    */
   public static class Server
   {
      public final File root;
      public final File conf;
      public final File docs;
      public final int port;
      public final int shutdownPort;
      public Thread thread;

      public Server(File root) throws IOException
      {
         this.root = root;
         conf = new File(root, "conf");
         docs = new File(conf, "www");
         // conf is resolved against the working directory, so tests must run from the project
         // root.
         Path from = Paths.get("conf").toAbsolutePath();
         try (Stream<Path> s = Files.walk(from))
         {
            for (Path p : (Iterable<Path>) s::iterator)
            {
               // Going through a string maps each source path under conf while keeping its
               // relative layout.
               Path to = conf.toPath().resolve(from.relativize(p).toString());
               if (Files.isDirectory(p))
                  Files.createDirectories(to);
               else
                  Files.copy(p, to);
            }
         }
         port = freePort();
         shutdownPort = freePort();
         // Only the first ServerSocket and the first Shutdown element get the new ports.
         attr("ServerSocket", "Port", String.valueOf(port));
         attr("Shutdown", "Port", String.valueOf(shutdownPort));
      }

      public File base()
      {
         return new File(conf, vjcan0nlzyr7hhvhrycm.CONFIG_FILE_BASE);
      }

      /** 设置Base.xml中第一个name元素的属性。 */
      public Server attr(String element, String name, String value) throws IOException
      {
         String xml = read(base());
         // \b stops a longer element name from matching. Group 1 captures the closing "/>" or ">"
         // so a new attribute can be placed before it.
         Matcher m = Pattern.compile("<" + element + "\\b[^>]*?(/?>)").matcher(xml);
         if (!m.find())
            fail("Base.xml中没有" + element + "元素");
         String tag = m.group();
         // Only double-quoted attribute values are recognised here.
         Matcher a = Pattern.compile("\\s" + name + "=\"[^\"]*\"").matcher(tag);
         String v = " " + name + "=\"" + value + "\"";
         // With Port 9: <Shutdown Port="1"/> becomes <Shutdown Port="9"/>, and <Shutdown/> becomes
         // <Shutdown Port="9"/>.
         tag = a.find() ? tag.substring(0, a.start()) + v + tag.substring(a.end())
               : tag.substring(0, tag.length() - m.group(1).length()) + v + m.group(1);
         write(base(), xml.substring(0, m.start()) + tag + xml.substring(m.end()));
         return this;
      }

      /** 设置Base.xml中的&lt;name&gt;text&lt;/name&gt;元素（没有时加在末尾）。 */
      public Server element(String name, String text) throws IOException
      {
         String xml = read(base());
         // Matches only an element without attributes whose content is plain text.
         Matcher m = Pattern.compile("<" + name + ">[^<]*</" + name + ">").matcher(xml);
         String e = "<" + name + ">" + text + "</" + name + ">";
         write(base(), m.find() ? xml.substring(0, m.start()) + e + xml.substring(m.end()) : xml.replace("</Config>", "  " + e + "\n</Config>"));
         return this;
      }

      /** 在Base.xml的&lt;/Config&gt;之前加入元素。 */
      public Server add(String xml) throws IOException
      {
         // replace inserts before every "</Config>", so this relies on the file having a single
         // root element.
         write(base(), read(base()).replace("</Config>", "  " + xml + "\n</Config>"));
         return this;
      }

      /** 写服务器目录下的文件（相对root的路径，如"conf/Modules.xml"、"conf/www/a.txt"）。 */
      public Server file(String path, String text) throws IOException
      {
         write(new File(root, path), text);
         return this;
      }

      public String[] args()
      {
         return new String[] {"--ServerRoot=" + root.getAbsolutePath(), "--Config=" + conf.getAbsolutePath() + File.separator};
      }

      public String log() throws IOException
      {
         return read(new File(root, "qhs.log"));
      }

      /** 在本线程运行执行器（启动失败时返回），返回其标准输出。 */
      public String run() throws Exception
      {
         return runLauncher(args());
      }

      /** 在另一线程运行执行器，等到log中出现“http服务器已启动”。 */
      public Server start() throws Exception
      {
         String[] args = args();
         // Daemon, so a launcher that never returns cannot keep the test JVM alive.
         thread = new Thread(() -> new vjcan0nlzyr7hhvhrycm().bjbncf9klgakxhtrc3ga(args), "launcher");
         thread.setDaemon(true);
         thread.start();
         long deadline = System.currentTimeMillis() + 20000;
         // Polls the log every 100 ms for up to 20 s. It fails early if the launcher thread ends,
         // for example on a configuration error.
         while (!log().contains("http服务器已启动"))
         {
            if (!thread.isAlive())
               fail("执行器提前返回：\n" + log());
            if (System.currentTimeMillis() > deadline)
               fail("服务器未开始监听：\n" + log());
            Thread.sleep(100);
         }
         return this;
      }

      /** 经由终止端口停止服务器，等执行器返回，服务器端口不再接受连接。 */
      public void stop() throws Exception
      {
         // The reply is ignored. Success is judged by the launcher returning and the server port
         // refusing connections.
         sendShutdown(shutdownPort, STOP_PASSWORD);
         thread.join(30000);
         assertFalse("执行器未返回", thread.isAlive());
         assertFalse(canConnect(port));
      }

      /** 对本服务器运行curl：url为路径（如"/index.html"），加在参数末尾。 */
      public String curl(String path, String... args) throws Exception
      {
         String[] all = new String[args.length + 1];
         System.arraycopy(args, 0, all, 0, args.length);
         // The URL goes last so every option in args comes before it.
         all[args.length] = "http://127.0.0.1:" + port + path;
         return TestSupport.curl(all);
      }
   }
}
