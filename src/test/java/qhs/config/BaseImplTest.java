package qhs.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import qhs.TestSupport;
import qhs.config.interfaces.Base;

public class BaseImplTest {

  /**
   * 64 hex characters, which parse into a 32-byte digest whose first and last bytes are checked
   * below.
   */
  private static final String DIGEST = "64cc45f139c4a51d91e301dd7ce7481d59b5f8b9d39d94c50e820236de1d93b2";
  private static final String SOCKET = "<ServerSocket Address='127.0.0.1' Port='18443'/>";
  private static final String SHUTDOWN = "<Shutdown Port='18444' PasswordDigest='" + DIGEST + "'/>";

  /**
   * root is the directory that relative paths are resolved against.
   */
  private static BaseImpl parse(String root, String body) throws Exception {
    BaseImpl b = new BaseImpl(root);
    b.parse(TestSupport.config(body));
    return b;
  }

  private static String error(String body) {
    return TestSupport.error(() -> parse(null, body));
  }

  @Test
  public void minimalConfigGetsDefaultsAndResolvedPaths() throws Exception {
    String root = new File("/srv/qhs").getPath();
    // The second ServerSocket has Enabled='false', so only one socket is returned. The spaces
    // around the DocumentRoot value are trimmed.
    BaseImpl b = parse(root, "<DocumentRoot> www </DocumentRoot><LogFile>log/qhs.log</LogFile>" + SOCKET
        + "<ServerSocket Address='0.0.0.0' Port='18445' Enabled='false'/>"
        + "<DebugOutputer JarFile='d.jar' Class='p.D'/>" + SHUTDOWN);
    assertEquals(new File(root, "www").getPath(), b.getDocumentRoot());
    assertEquals(new File(root, "log/qhs.log").getPath(), b.getLogFile());
    assertEquals(new File(root, "d.jar").getPath(), b.getDebugOutputer().jarFile());
    assertNull(b.getURLRewriter());
    assertEquals("index.html", b.getDefaultPage());
    assertEquals(2048, b.getURIParser().pathMaxLength());
    assertEquals(1024, b.getURIParser().queryMaxLength());
    Base.ServerSocket[] s = b.getServerSockets();
    assertEquals(1, s.length);
    // Attributes the element leaves out take the default values listed in this constructor call.
    assertEquals(new Base.ServerSocket("127.0.0.1", 18443, 100, 30000, false, 30000, false, null, null, false, 100, 600), s[0]);
    assertEquals(18444, b.getShutdownPort());
    // 64 hex characters / 2 = 32 bytes.
    assertEquals(32, b.getShutdownDigest().length);
    assertEquals((byte)0x64, b.getShutdownDigest()[0]);
    assertEquals((byte)0xb2, b.getShutdownDigest()[31]);
    // 绝对路径不解析。
    String abs = new File("/var/www").getAbsolutePath();
    assertEquals(abs, parse(root, "<DocumentRoot>" + abs + "</DocumentRoot>" + SOCKET + SHUTDOWN).getDocumentRoot());
  }

  @Test
  public void missingRequiredValues() {
    assertEquals("缺少DocumentRoot元素。", error(SOCKET + SHUTDOWN));
    assertEquals("DocumentRoot元素未说明值。", error("<DocumentRoot> </DocumentRoot>" + SOCKET + SHUTDOWN));
    assertEquals("未说明任何启用的ServerSocket元素。", error("<DocumentRoot>w</DocumentRoot>" + SHUTDOWN));
    assertEquals("缺少Shutdown元素。", error("<DocumentRoot>w</DocumentRoot>" + SOCKET));
    assertEquals("ServerSocket元素没有Port属性。", error("<DocumentRoot>w</DocumentRoot><ServerSocket Address='::1'/>" + SHUTDOWN));
    assertEquals("ServerSocket元素没有KeyStore属性。",
        error("<DocumentRoot>w</DocumentRoot><ServerSocket Address='::1' Port='1' SSL='true'/>" + SHUTDOWN));
    assertEquals("包含多个DocumentRoot元素。", error("<DocumentRoot>w</DocumentRoot><DocumentRoot>x</DocumentRoot>" + SOCKET + SHUTDOWN));
    assertEquals("根元素的名称不是“Config”。", TestSupport.error(() -> new BaseImpl(null).parse("<Base/>".getBytes(StandardCharsets.UTF_8))));
  }

  @Test
  public void badBooleansAndNumbers() {
    String base = "<DocumentRoot>w</DocumentRoot>" + SHUTDOWN;
    assertEquals("SingleThreadModel元素未说明true值或false值。", error(base + SOCKET + "<SingleThreadModel>yes</SingleThreadModel>"));
    assertEquals("ServerSocket元素的Block属性未说明true值或false值。",
        error(base + "<ServerSocket Address='a' Port='1' Block='1'/>"));
    // "-1" is rejected as not a valid number, while "0" parses but falls outside 1 to 1024, so
    // each gets a different message.
    assertEquals("ThreadCount元素说明的“-1”不是有效的数值，范围应为1至1024。", error(base + SOCKET + "<ThreadCount>-1</ThreadCount>"));
    assertEquals("ThreadCount元素说明的“0”超出范围，范围应为1至1024。", error(base + SOCKET + "<ThreadCount>0</ThreadCount>"));
    assertEquals("ServerSocket元素的Port属性说明的“65536”超出范围，范围应为1至65535。",
        error(base + "<ServerSocket Address='a' Port='65536'/>"));
    assertEquals("ServerSocket元素的Enabled属性未说明true值或false值。",
        error(base + "<ServerSocket Address='a' Port='1' Enabled='no'/>"));
    // Dropping two characters and appending "zz" keeps the length at 64, so only the non-hex
    // characters make the value invalid.
    assertEquals("Shutdown元素的PasswordDigest属性应为64个十六进制字符（密码加换行符的SHA-256摘要）。",
        error("<DocumentRoot>w</DocumentRoot>" + SOCKET + "<Shutdown Port='1' PasswordDigest='" + DIGEST.substring(2) + "zz'/>"));
  }

  @Test
  public void badDefaultPageAndClass() {
    String base = "<DocumentRoot>w</DocumentRoot>" + SOCKET + SHUTDOWN;
    assertEquals("DefaultPage元素说明的“index”缺省页面文件名无效：未包含至少一个'.'字符。", error(base + "<DefaultPage>index</DefaultPage>"));
    assertEquals("DefaultPage元素说明的“a b.html”缺省页面文件名无效：包含错误字符。", error(base + "<DefaultPage>a b.html</DefaultPage>"));
    assertEquals("URLRewriter元素的JarFile属性说明的jar文件无效。", error(base + "<URLRewriter JarFile='u.zip' Class='p.U'/>"));
    assertEquals("ErrorResponseCreater元素的Class属性说明的“p-E”类名无效。", error(base + "<ErrorResponseCreater JarFile='e.jar' Class='p-E'/>"));
  }

  @Test
  public void checkConfigChecksDocumentRootAndJars() throws Exception {
    // checkConfig looks at the file system, unlike parse. A fresh temporary directory means www
    // does not exist at first.
    File dir = Files.createTempDirectory("qhs").toFile();
    try {
      String body = "<DocumentRoot>www</DocumentRoot>" + SOCKET + SHUTDOWN;
      try {
        // parse succeeds here; the missing directory is reported only by checkConfig.
        parse(dir.getPath(), body).checkConfig();
        fail();
      } catch(Exception e) {
        assertEquals("DocumentRoot元素说明的“" + new File(dir, "www").getPath() + "”目录不存在。", e.getMessage());
      }
      assertTrue(new File(dir, "www").mkdir());
      parse(dir.getPath(), body).checkConfig();
      try {
        // The JarFile is resolved against root, and its existence is checked only by checkConfig.
        parse(dir.getPath(), body + "<URLRewriter JarFile='u.jar' Class='p.U'/>").checkConfig();
        fail();
      } catch(Exception e) {
        assertEquals("URLRewriter元素的JarFile属性说明的“" + new File(dir, "u.jar").getPath() + "”文件不存在。", e.getMessage());
      }
    } finally {
      // www is deleted before dir because File.delete does not remove a non-empty directory.
      new File(dir, "www").delete();
      dir.delete();
    }
  }
}
