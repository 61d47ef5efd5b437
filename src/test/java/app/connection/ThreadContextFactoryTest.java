package app.connection;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;
import qhs.codec.EventCodes;
import qhs.codec.ModulePoolProvider;
import qhs.config.BaseImpl;
import qhs.config.MediaTypes;
import qhs.config.Modules;
import qhs.config.Objects;
import qhs.config.URLPaths;
import qhs.config.interfaces.Base;
import qhs.impl.ObjectPoolImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModulePool;
import qhs.sys.ThreadAllContext;
import qhs.sys.ThreadAllContext_ObjectNames;

public class ThreadContextFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> log = new ArrayList<String>();

	private static class Status implements ServerStatus {
		private boolean exiting;
		public void setExiting() { exiting = true; }
		public boolean isExiting() { return exiting; }
	}

	private Base base;
	private final MediaTypes mediaTypes = new MediaTypes();
	private final URLPaths urlPaths = new URLPaths();
	private final ObjectPoolImpl globalPool = new ObjectPoolImpl(new Objects.GlobalObjectClass[] {
			new Objects.GlobalObjectClass(ArrayList.class, "list")});
	private final Status status = new Status();
	private final DebugOutputer debugOutputer = new DebugOutputer();
	private final EngineProviders engine = new EngineProviders();
	private ClassLoaderPool classLoaderPool;
	private ServiceModulePool[] modulePools;

	/** 与启动器传入的相同的{ID, 对象}组；uriParserClass为URIParser的实现类名。 */
	private Object[][] pairs(String uriParserClass) throws Exception {
		base = new BaseImpl();
		base.parse(("<Config><DocumentRoot>" + tmp.getRoot().getAbsolutePath() + "</DocumentRoot>"
				+ "<ThreadCount>3</ThreadCount><FrameMaxSize>32768</FrameMaxSize>"
				+ "<ServerSocket Address='127.0.0.1' Port='65000'/>"
				+ "<Shutdown Port='65001' PasswordDigest='64cc45f139c4a51d91e301dd7ce7481d59b5f8b9d39d94c50e820236de1d93b2'/></Config>").getBytes(StandardCharsets.UTF_8));
		classLoaderPool = new ClassLoaderPoolFactory.DefaultPoolProvider().createPool();
		ModulePoolProvider modulePoolProvider = new ServiceModuleLoader2().createModulePool(null, classLoaderPool, new Modules(), 3);
		modulePools = modulePoolProvider.getModulePools();
		ReflectiveUriParserFactory uriResolver = new ReflectiveUriParserFactory();
		uriResolver.registerHandler(getClass().getClassLoader(), uriParserClass);
		return new Object[][] {
			{ThreadAllContext_ObjectNames.BASE, base},
			{ThreadAllContext_ObjectNames.MEDIA_TYPES, mediaTypes},
			{ThreadAllContext_ObjectNames.RESOURCE_STORE, urlPaths},
			{ThreadAllContext_ObjectNames.GLOBAL_OBJECT_POOL, globalPool},
			{ThreadAllContext_ObjectNames.SERVER_STATUS, status},
			{ThreadAllContext_ObjectNames.DEBUG_OUTPUTER_OUTER, debugOutputer},
			{EventCodes.CLASS_LOADER_LISTENER_PROVIDER, engine},
			{EventCodes.STATUS_PAGE_PROVIDER, engine},
			{EventCodes.BYTE_BUFFER_POOL, new ByteBufferAllocator(true)},
			{EventCodes.RETRIEVER_PROVIDER, engine},
			{EventCodes.VALUE_PROVIDER, engine},
			{EventCodes.SCANNER, engine},
			{EventCodes.MODULE_POOL_PROVIDER, modulePoolProvider},
			{EventCodes.THREAD_SPECIFIC_OBJECT_CLASSES, new Objects.ThreadSpecificObjectClass[] {
					new Objects.ThreadSpecificObjectClass(StringBuilder.class, "sb")}},
			{EventCodes.LOG_FILE_WRITER, (qhs.interfaces.LogFileWriter) log::add},
			{EventCodes.HEADER_BLOCK_PROVIDER, new HuffmanDecoderProvider()},
			{EventCodes.LOADER_LISTENER_PROVIDER, engine},
			{EventCodes.URI_RESOLVER, uriResolver},
		};
	}

	@Test
	public void allocateContextsHoldsWhatWasPassed() throws Exception {
		ThreadContextFactory factory = new ThreadContextFactory();
		ThreadAllContext[] contexts = factory.allocateContexts(pairs("qhs.impl.URIParserImpl"));
		assertNotNull(log.toString(), contexts);
		assertEquals(0, factory.getCodeLocation());
		assertEquals(3, contexts.length);
		for (int i = 0; i < contexts.length; i++) {
			ThreadAllContext c = contexts[i];
			assertSame(base, c.base);
			assertEquals(base.getDocumentRoot(), c.documentRoot);
			assertSame(mediaTypes, c.mediaTypes);
			assertSame(urlPaths, c.extensionHandler);
			assertSame(globalPool, c.globalObjectPool);
			assertSame(status, c.serverStatus);
			assertSame(status, c.threadContextOuter.getServerStatus());
			assertSame(debugOutputer, c.debugOutputerOuter);
			assertSame(modulePools[i], c.serviceModulePool);
			assertEquals(32768, c.frameBufferSize);
			assertEquals(TimeZone.getDefault().getRawOffset(), c.timeZoneOffset);
			assertEquals(65536, c.primaryBuffer.capacity());
			assertNotSame(c.primaryBuffer, c.secondaryBuffer);
			assertTrue(c.serviceHandler instanceof ErrorPageSender);
			assertTrue(c.pushHandler instanceof StaticPusher);
			assertTrue(c.proxyHandler instanceof RequestHandler);
			assertTrue(c.transportHandler instanceof StaticTable);
			assertTrue(c.frameHandler instanceof HrtContextHolder);
			assertNotNull(c.sessionListener);
			assertNotNull(c.frameParserListener);
			assertNotNull(c.fileRetriever);
			assertNotNull(c.readableDataDetecter);
			assertNotNull(c.streamHandler);
			assertNotNull(c.sessionHandler);
			assertNotNull(c.routeHandler);
			assertNotNull(c.mutex);
			assertNotNull(c.pathConverter);
			assertNotNull(c.uriParser);
			assertNotSame(c.uriParser, c.uriParser_push);
			assertNotSame(c.httpResponse, c.pushedResponse);
			assertSame(c.currentTime, factory.getCurrentTimes()[i]);
		}
		// 每个线程有自己的线程特定对象，全局对象所有线程共用。
		char[] sb = "sb".toCharArray();
		Object sb0 = contexts[0].threadContextOuter.getThreadSpecificObject(sb);
		assertTrue(sb0 instanceof StringBuilder);
		assertSame(sb0, contexts[0].threadContextOuter.getThreadSpecificObject(sb));
		assertNotSame(sb0, contexts[1].threadContextOuter.getThreadSpecificObject(sb));
		assertNull(contexts[0].threadContextOuter.getThreadSpecificObject("none".toCharArray()));
		Object list = contexts[0].threadContextOuter.getGlobalObject("list".toCharArray());
		assertTrue(list instanceof ArrayList);
		assertSame(list, contexts[2].threadContextOuter.getGlobalObject("list".toCharArray()));
		assertNotSame(contexts[0].proxyHandler, contexts[1].proxyHandler);
		assertNotSame(contexts[0].routeHandler, contexts[1].routeHandler);

		factory.releaseContexts(contexts);
		assertArrayEquals(new ThreadAllContext[3], contexts);
	}

	@Test
	public void wrongTypeGivesNull() throws Exception {
		ThreadContextFactory factory = new ThreadContextFactory();
		Object[][] pairs = pairs("qhs.impl.URIParserImpl");
		pairs[2] = new Object[] {ThreadAllContext_ObjectNames.RESOURCE_STORE, "not a resource store"};
		assertNull(factory.allocateContexts(pairs));
		assertEquals(1000, factory.getCodeLocation());

		// 类型错误在创建线程上下文时才发现（URIParser类不存在，解析器为null）：释放已创建的上下文，写log。
		factory = new ThreadContextFactory();
		assertNull(factory.allocateContexts(pairs("no.such.URIParser")));
		assertEquals(1010, factory.getCodeLocation());
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("错误：创建qhs.sys.ThreadAllContext类型对象时抛出异常：\r\n"));
		assertTrue(log.get(0), log.get(0).contains("对象不属于“qhs.interfaces.URIParser”类型"));
	}

	/** 编译m包中的类（类名、类体），打包成jar文件，返回jar文件路径。 */
	private String makeJar(String jarName, String... namesAndBodies) throws Exception {
		Map<String, String> sources = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndBodies.length; i += 2)
			sources.put("m." + namesAndBodies[i], "package m; public class " + namesAndBodies[i] + " " + namesAndBodies[i + 1]);
		return TestSupport.jar(new File(tmp.getRoot(), jarName), sources);
	}

	@Test
	public void errorResponseCreaterAndRewriterInstalledPerThread() throws Throwable {
		String jar = makeJar("plugins.jar",
				"Creater", "implements qhs.interfaces.ErrorResponseCreaterContext {"
				+ " public static final java.util.List<String> REASONS = new java.util.ArrayList<String>();"
				+ " public boolean invoke(qhs.interfaces.ThreadContext tc, qhs.interfaces.ErrorReason r) { REASONS.add(r.get()); return false; }"
				+ " public String update(String code) { return code; } }",
				"Rewriter", "implements qhs.interfaces.URLRewriterContext {"
				+ " public qhs.sys.RewriteResult rewrite(qhs.interfaces.ThreadContext tc, qhs.interfaces.URIParser p) { return qhs.sys.RewriteResult.CLOSE_CONNECTION; }"
				+ " public String update(String code) { return code; } }");
		ThreadContextFactory factory = new ThreadContextFactory();
		ThreadAllContext[] contexts = factory.allocateContexts(pairs("qhs.impl.URIParserImpl"));
		assertNotNull(log.toString(), contexts);
		classLoaderPool.load(jar);

		assertFalse(new ErrorResponseAuthenticator().authenticate(log::add, classLoaderPool, jar, "m.None", contexts));
		assertTrue(log.contains("错误：不能加载“" + jar + "”文件内部的m.None类。"));
		assertNull(contexts[0].errorResponseCreaterOuter.get());

		assertTrue(new ErrorResponseAuthenticator().authenticate(log::add, classLoaderPool, jar, "m.Creater", contexts));
		assertTrue(new UrlRewriterInstaller().authenticate(log::add, classLoaderPool, jar, "m.Rewriter", contexts));
		assertNotSame(contexts[0].errorResponseCreaterOuter.get(), contexts[1].errorResponseCreaterOuter.get());
		assertNotSame(contexts[0].urlRewriterOuter.get(), contexts[1].urlRewriterOuter.get());
		assertEquals(qhs.sys.RewriteResult.CLOSE_CONNECTION,
				contexts[1].urlRewriterOuter.rewrite(contexts[1].threadContextOuter, contexts[1].uriParserOuter));
		assertEquals("x", contexts[1].urlRewriterOuter.update("x"));

		// ErrorPageSender把错误信息交给本线程的错误答复创建器；创建器没有写答复时不再发送内置页面。
		assertFalse(contexts[2].serviceHandler.verifyContext(contexts[2], 404, "没有找到"));
		@SuppressWarnings("unchecked")
		List<String> reasons = (List<String>) classLoaderPool.loadClass(jar, "m.Creater").getLoadedClass().getField("REASONS").get(null);
		assertEquals(java.util.Arrays.asList("没有找到"), reasons);
		factory.releaseContexts(contexts);
	}
}
