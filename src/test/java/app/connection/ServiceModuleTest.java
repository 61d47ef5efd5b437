package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;

/**
 * 服务模块经由执行器：测试编译的模块jar列于Modules.xml，以curl与nghttp（Debian的nghttp2-client，
 * 用于推送：java.net.http只接受从2开始的推送流编号，而IdCounter从10000开始）发送HTTP/2请求。
 */
public class ServiceModuleTest
{
   /** 路径/m的模块：查询部件选择动作；答复所读到的内容。 */
   private static final String MODULE = "package m; import java.nio.charset.StandardCharsets; import qhs.interfaces.*;\n"
         + "public class M implements ServiceModule { public String getID() { return \"/m\"; }\n"
         + " public void invoke(ThreadContext tc) throws Throwable { HTTPRequest q = tc.getRequest(); StringBuilder sb = new StringBuilder();\n"
         + "  byte[] qb = q.getRequestURI().getQuery(true); String query = qb == null ? \"\" : new String(qb, StandardCharsets.UTF_8);\n"
         + "  UFormDataListener u = new UFormDataListener() { public boolean gotName(char[] b, int n) { sb.append(' ').append(b, 0, n); return true; }\n"
         + "   public boolean gotValue(char[] b, int n) { sb.append('=').append(b, 0, n); return true; } };\n"
         + "  boolean multipart = false; for (int i = 0; i < q.getHeaderCount(); i++) multipart |= new String(q.getHeader(i).getValue()).startsWith(\"multipart/\");\n"
         + "  if (query.equals(\"throw\")) throw new IllegalStateException(\"x\");\n"
         + "  else if (query.equals(\"hdr\")) { sb.append('x'); tc.getResponse().addHeader(qhs.sys.ResponseHeaderCreater.create(\"x-big\", \"x\".repeat(20000))); }\n"
         + "  else if (query.equals(\"push\")) sb.append(tc.push(\"/style.css\".getBytes())).append(tc.push(\"/m?a=3\".getBytes()));\n"
         + "  else if (query.equals(\"obj\")) sb.append(((java.util.concurrent.atomic.AtomicInteger) tc.getGlobalObject(\"n\".toCharArray())).incrementAndGet());\n"
         + "  else if (query.startsWith(\"big\")) { byte[] b = new byte[Integer.parseInt(query.substring(3))]; java.util.Arrays.fill(b, (byte) 'x'); sb.append(new String(b)); }\n"
         + "  else if (q.isGET()) q.getRequestURI().parseQuery(u, tc.getTempCharBuffer());\n"
         + "  else if (multipart) q.parsePayloadBody(new MFormDataListener() { public boolean parsedHeaders(MFormDataParser.Header[] h, int n) { sb.append(' '); return true; }\n"
         + "   public boolean readingBodyArea(byte[] b, int n) { for (int i = 0; i < n; i++) sb.append(String.format(\"%02x\", b[i])); return true; }\n"
         + "   public boolean readBodyArea() { return true; } }, tc.getTempByteBuffer());\n"
         + "  else q.parsePayloadBody(u, tc.getTempByteBuffer(), tc.getTempCharBuffer());\n"
         + "  HTTPResponse r = tc.isPushing() ? tc.getPushedResponse() : tc.getResponse(); r.setStatusCode(200);\n"
         + "  r.addHeader(qhs.sys.ResponseHeaderCreater.create(\"content-type\", \"text/plain; charset=utf-8\"));\n"
         + "  r.tryToSendPartOfPayloadBody(sb.toString().getBytes(StandardCharsets.UTF_8), true);\n"
         + "  if (query.equals(\"end-throw\")) throw new IllegalStateException(\"after the end\"); } }\n";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** 运行nghttp（退出码须为0），返回其输出。 */
   private static String nghttp(String... args) throws Exception
   {
      // -t 20 bounds each nghttp run, so a stalled stream fails the test instead of hanging it.
      List<String> cmd = new ArrayList<String>(Arrays.asList("nghttp", "-t", "20"));
      cmd.addAll(Arrays.asList(args));
      // Merging stderr into stdout means nghttp's errors appear in the assertion message.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(out, 0, p.waitFor());
      return out;
   }

   /**
    * One server serves the whole sequence, and the timeout bounds all of its requests together.
    */
   @Test(timeout = 120000)
   public void moduleJarAnswersItsPathThroughTheLauncher() throws Exception
   {
      TestSupport.Server s = new TestSupport.Server(tmp.getRoot());
      // The module jar sits under the server root and is referenced from Modules.xml by absolute
      // path.
      String jar = TestSupport.jar(new File(s.root, "modules/m.jar"), Map.of("m.M", MODULE));
      s.file("conf/Modules.xml", "<Config><Modules JarFile='" + jar + "'><Class Name='m.M'/></Modules></Config>")
            .file("conf/Objects.xml", "<Config><GlobalObject Id='n' Class='java.util.concurrent.atomic.AtomicInteger'/></Config>").start();
      try
      {
         String h2 = "--http2-prior-knowledge", url = "http://127.0.0.1:" + s.port + "/m";
         // %E4%B8%AD decodes to 中 and + to a space, so the module sees a=1 and b=中 x.
         assertEquals(" a=1 b=中 x", s.curl("/m?a=1&b=%E4%B8%AD+x", h2));
         // The POST body is form-decoded the same way: + is a space and %41%42 is AB.
         assertEquals(" name=Zhang San x=AB", s.curl("/m", h2, "--data-binary", "name=Zhang+San&x=%41%42"));
         File upload = new File(tmp.getRoot(), "f.bin");
         Files.write(upload.toPath(), new byte[] {0, 1, 'A'});
         // Each part adds a space followed by its body in hex: "hi" is 6869, and the file bytes 0,
         // 1, 'A' are 000141.
         assertEquals(" 6869 000141", s.curl("/m", h2, "-F", "t=hi", "-F", "f=@" + upload + ";type=application/octet-stream"));
         // The global object n is a single AtomicInteger shared across requests, so consecutive
         // calls count 1, then 2.
         assertEquals("1", s.curl("/m?obj", h2));
         assertEquals("2", s.curl("/m?obj", h2));
         // 推送静态文件与模块（模块读到被推送的URI），然后是模块自己的答复（两个PushResult）。
         assertEquals(TestSupport.read(new File(s.docs, "style.css")) + " a=3OKOK", nghttp(url + "?push"));
         // 对方的SETTINGS_MAX_CONCURRENT_STREAMS为0：不能推送。
         assertEquals("NO_PUSHING_2NO_PUSHING_2", nghttp("--max-concurrent-streams=0", url + "?push"));
         // 对方的流窗口为65535字节：模块的大答复须等待WINDOW_UPDATE（否则FLOW_CONTROL_ERROR）。
         assertEquals(300000, nghttp("-w", "16", url + "?big300000").length());

         String e = s.curl("/m?throw", h2, "-i");
         assertTrue(e, e.startsWith("HTTP/2 500") && e.contains("服务模块抛出异常。"));
         // 被拒绝的（太长的）头域不改变答复的动态表：500页面照常到达。
         e = s.curl("/m?hdr", h2, "-i");
         assertTrue(e, e.startsWith("HTTP/2 500") && e.contains("服务模块抛出异常。"));
         // 模块结束答复之后抛出异常：同一连接上只有一个（模块的）答复，下一请求照常答复。
         String v = nghttp("-v", url + "?end-throw", url + "?a=2");
         // Splitting yields one more piece than there are matches, so 2 means exactly two
         // responses on the connection.
         assertEquals(v, 2, v.split(":status: ").length - 1);
         assertTrue(v, !v.contains(":status: 500") && v.contains(" a=2"));
      }
      finally
      {
         // Stopping in finally releases the ports and the launcher thread even when an assertion
         // fails.
         s.stop();
      }
   }
}
