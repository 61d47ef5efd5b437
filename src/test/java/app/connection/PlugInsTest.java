package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;

/**
 * 经qhs.Start与curl（HTTP/2）测试Base配置的三个插件：URL重写器、错误答复创建器、调试输出器。
 */
public class PlugInsTest {
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();
	private static TestSupport.Server server;
	private static File debugFile;

	/**
	 * The rewriter maps /old.txt onto /a.txt and /perm onto a permanent redirect to /moved. Every
	 * other path is served unchanged.
	 */
	private static final String REWRITER = "package p; import qhs.interfaces.*; import qhs.sys.RewriteResult;"
			+ " public class R implements URLRewriter { URLRewriterContext c;"
			+ " public RewriteResult rewrite(ThreadContext tc, URIParser u) throws Throwable {"
			+ "  String s = new String(u.getPath(false), \"UTF-8\");"
			+ "  if (s.equals(\"/old.txt\")) { u.parse(u.getScheme(), null, \"/a.txt\".getBytes()); return RewriteResult.RESOURCE_URL; }"
			+ "  if (s.equals(\"/perm\")) { u.parse(u.getScheme(), null, \"/moved\".getBytes()); return RewriteResult.PERMANENT_REDIRECTED_URL; }"
			+ "  return RewriteResult.RESOURCE_URL; }"
			+ " public String update(String s) { return s; }"
			+ " public URLRewriterContext get() { return c; } public void set(URLRewriterContext c) { this.c = c; } }";

	/**
	 * The creater declines paths ending in /false and throws on /throw. Otherwise it writes
	 * "custom", the status code and the reason text as the whole body.
	 */
	private static final String CREATER = "package p; import qhs.interfaces.*;"
			+ " public class E implements ErrorResponseCreater { ErrorResponseCreaterContext c;"
			+ " public boolean invoke(ThreadContext tc, ErrorReason r) throws Throwable {"
			+ "  if (r.get().endsWith(\"/false\")) return false;"
			+ "  if (r.get().endsWith(\"/throw\")) throw new IllegalStateException(\"boom\");"
			+ "  tc.getResponse().tryToSendPartOfPayloadBody((\"custom \" + tc.getResponse().getStatusCode() + \" \" + r.get()).getBytes(\"UTF-8\"), true);"
			+ "  return true; }"
			+ " public String update(String s) { return s; }"
			+ " public ErrorResponseCreaterContext get() { return c; } public void set(ErrorResponseCreaterContext c) { this.c = c; } }";

	/**
	 * Each method appends its own name and message as one line to the file. It is synchronized so
	 * concurrent calls do not interleave lines. Write errors are swallowed, so a bad path only
	 * shows up as a timeout in debugWith.
	 */
	private static String debugger(String file) {
		StringBuilder sb = new StringBuilder("package p; import qhs.interfaces.*;"
				+ " public class D implements DebugOutputer { DebugOutputerContext c;"
				+ " synchronized void w(String k, String m) { try (java.io.FileWriter o = new java.io.FileWriter(\""
				+ file + "\", java.nio.charset.StandardCharsets.UTF_8, true)) { o.write(k + \" \" + m + \"\\n\"); } catch (Exception e) { } }"
				+ " public DebugOutputerContext get() { return c; } public void set(DebugOutputerContext c) { this.c = c; }");
		// The generated class must implement every DebugOutputer method. A missing name makes the
		// compile inside TestSupport.jar fail.
		for (String m : new String[] { "output", "outputRequest", "outputResponse", "outputRequestDynamicTableState",
				"outputResponseDynamicTableState", "outputReceivedFrame", "outputSendingFrame" }) {
			sb.append(" public void ").append(m).append("(long id, String m) { w(\"").append(m).append("\", m); }");
		}
		return sb.append(" }").toString();
	}

	@BeforeClass
	public static void start() throws Exception {
		File root = tmp.newFolder("root");
		debugFile = new File(root, "debug.txt");
		String r = TestSupport.jar(new File(root, "r.jar"), Map.of("p.R", REWRITER));
		String e = TestSupport.jar(new File(root, "e.jar"), Map.of("p.E", CREATER));
		String d = TestSupport.jar(new File(root, "d.jar"), Map.of("p.D", debugger(debugFile.getAbsolutePath())));
		// a.txt is the target of the rewrite test and of the POST in
		// debugOutputerGetsFramesAndHeaders.
		server = new TestSupport.Server(root).file("conf/www/a.txt", "the a file")
				.add("<URLRewriter JarFile='" + r + "' Class='p.R'/>")
				.add("<ErrorResponseCreater JarFile='" + e + "' Class='p.E'/>")
				.add("<DebugOutputer JarFile='" + d + "' Class='p.D'/>").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** 调试输出器的输出在答复之后写出：等到出现text为止。 */
	private static String debugWith(String text) throws Exception {
		String s = "";
		// Polls up to 50 times at 100 ms intervals, about 5 seconds, rereading the whole file each
		// time because the output arrives after the reply.
		for (int i = 0; i < 50 && !s.contains(text); i++, Thread.sleep(100)) {
			s = debugFile.exists() ? TestSupport.read(debugFile) : "";
		}
		assertTrue(s, s.contains(text));
		return s;
	}

	@Test
	public void rewriterServesAnotherFile() throws Exception {
		assertEquals("the a file", server.curl("/old.txt", "--http2-prior-knowledge"));
	}

	@Test
	public void rewriterRedirectsPermanently() throws Exception {
		String r = server.curl("/perm", "--http2-prior-knowledge", "-i");
		assertTrue(r, r.startsWith("HTTP/2 301"));
		assertTrue(r, r.contains("location: /moved\r\n"));
	}

	@Test
	public void errorCreaterWritesThe404() throws Exception {
		assertEquals("custom 404 找不到请求的资源：/missing.txt", server.curl("/missing.txt", "--http2-prior-knowledge"));
		// 返回false或抛出异常：答复没有内容；抛出的异常经调试输出器记录。
		assertTrue(server.curl("/false", "--http2-prior-knowledge", "-i").startsWith("HTTP/2 404"));
		// The reply body is not checked here; only the exception reaching the debug outputer is.
		server.curl("/throw", "--http2-prior-knowledge");
		debugWith("java.lang.IllegalStateException: boom");
	}

	@Test
	public void debugOutputerGetsFramesAndHeaders() throws Exception {
		// The POST body produces the received DATA frame checked below. The static file answers it
		// with 405, which is awaited further down.
		server.curl("/a.txt?post", "--http2-prior-knowledge", "-d", "x=1");
		String s = debugWith(":path: /a.txt?post");
		assertTrue(s, s.contains("outputReceivedFrame {\n  \"frameType\": \"HEADERS\""));
		assertTrue(s, s.contains("outputReceivedFrame {\n  \"frameType\": \"DATA\""));
		assertTrue(s, s.contains("outputSendingFrame {\n  \"frameType\": \"HEADERS\""));
		assertTrue(s, s.contains("outputRequestDynamicTableState {"));
		s = debugWith("outputResponse :status: 405");
		assertTrue(s, s.contains("outputResponseDynamicTableState {"));
	}
}
