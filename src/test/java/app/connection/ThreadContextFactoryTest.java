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

/**
 * Drives ThreadContextFactory directly with the pairs the launcher would pass. ThreadCount 3 gives
 * three contexts.
 */
public class ThreadContextFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Receives whatever the LOG_FILE_WRITER pair is given. wrongTypeGivesNull relies on it holding
	 * exactly one entry.
	 */
	private final List<String> log = new ArrayList<String>();

	/**
	 * A minimal ServerStatus that only keeps the exiting flag.
	 */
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
	/**
	 * One EngineProviders object answers several provider codes in pairs.
	 */
	private final EngineProviders engine = new EngineProviders(null);
	private ClassLoaderPool classLoaderPool;
	private ServiceModulePool[] modulePools;

	/** 与启动器传入的相同的{ID, 对象}组；uriParserClass为URIParser的实现类名。 */
	private Object[][] pairs(String uriParserClass) throws Exception {
		base = new BaseImpl(null);
		base.parse(("<Config><DocumentRoot>" + tmp.getRoot().getAbsolutePath() + "</DocumentRoot>"
				+ "<ThreadCount>3</ThreadCount><FrameMaxSize>32768</FrameMaxSize>"
				+ "<ServerSocket Address='127.0.0.1' Port='65000'/>"
				+ "<Shutdown Port='65001' PasswordDigest='64cc45f139c4a51d91e301dd7ce7481d59b5f8b9d39d94c50e820236de1d93b2'/></Config>").getBytes(StandardCharsets.UTF_8));
		classLoaderPool = new ClassLoaderPoolFactory.DefaultPoolProvider().createPool();
		// The pool count 3 must equal ThreadCount, because each context i is compared with
		// modulePools[i].
		ModulePoolProvider modulePoolProvider = new ServiceModuleLoader2().createModulePool(null, classLoaderPool, new Modules(), 3);
		modulePools = modulePoolProvider.getModulePools();
		ReflectiveUriParserFactory uriResolver = new ReflectiveUriParserFactory();
		// The URIParser class is looked up by name through this class loader. An unknown name
		// makes allocateContexts fail with code 1010.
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
	public void eachThreadGetsItsOwnContext() throws Exception {
		ThreadContextFactory factory = new ThreadContextFactory();
		ThreadAllContext[] contexts = factory.allocateContexts(pairs("qhs.impl.URIParserImpl"));
		assertNotNull(log.toString(), contexts);
		// 0 means no failure location was recorded.
		assertEquals(0, factory.getCodeLocation());
		assertEquals(3, contexts.length);
		for (int i = 0; i < contexts.length; i++) {
			// 各字段由执行器经此工厂设置，其工作见Http2EngineTest；这里：每个线程自己的服务模块池与当前时间。
			assertSame(modulePools[i], contexts[i].serviceModulePool);
			// The factory and context i share one currentTime object rather than holding separate
			// copies.
			assertSame(contexts[i].currentTime, factory.getCurrentTimes()[i]);
			// Pushed requests parse with their own URIParser, separate from the one for the main
			// request.
			assertNotSame(contexts[i].uriParser, contexts[i].uriParser_push);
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
		assertNotSame(contexts[0].requestHandler, contexts[1].requestHandler);
		assertNotSame(contexts[0].streamPool, contexts[1].streamPool);

		factory.releaseContexts(contexts);
		// releaseContexts clears every slot of the array it is given.
		assertArrayEquals(new ThreadAllContext[3], contexts);
	}

	@Test
	public void wrongTypeGivesNull() throws Exception {
		ThreadContextFactory factory = new ThreadContextFactory();
		Object[][] pairs = pairs("qhs.impl.URIParserImpl");
		// Index 2 is the RESOURCE_STORE pair. A String there fails the type check before any
		// context exists, giving code 1000 without a log line, which is why the log holds only one
		// entry afterwards.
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
		// LinkedHashMap keeps the classes in argument order. Names and bodies alternate, so an odd
		// argument count throws ArrayIndexOutOfBoundsException.
		Map<String, String> sources = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndBodies.length; i += 2)
			sources.put("m." + namesAndBodies[i], "package m; public class " + namesAndBodies[i] + " " + namesAndBodies[i + 1]);
		return TestSupport.jar(new File(tmp.getRoot(), jarName), sources);
	}

	/** 插件经执行器的工作见PlugInsTest；这里：每个线程一个插件对象，类不存在时不安装。 */
	@Test
	public void errorResponseCreaterAndRewriterInstalledPerThread() throws Throwable {
		String i = "qhs.interfaces.";
		String jar = makeJar("plugins.jar",
				"Creater", "implements " + i + "ErrorResponseCreater { " + i + "ErrorResponseCreaterContext c;"
				+ " public boolean invoke(" + i + "ThreadContext tc, " + i + "ErrorReason r) { return false; }"
				+ " public String update(String s) { return s; } public " + i + "ErrorResponseCreaterContext get() { return c; }"
				+ " public void set(" + i + "ErrorResponseCreaterContext c) { this.c = c; } }",
				"Rewriter", "implements " + i + "URLRewriter { " + i + "URLRewriterContext c;"
				+ " public qhs.sys.RewriteResult rewrite(" + i + "ThreadContext tc, " + i + "URIParser p) { return null; }"
				+ " public String update(String s) { return s; } public " + i + "URLRewriterContext get() { return c; }"
				+ " public void set(" + i + "URLRewriterContext c) { this.c = c; } }");
		ThreadContextFactory factory = new ThreadContextFactory();
		ThreadAllContext[] contexts = factory.allocateContexts(pairs("qhs.impl.URIParserImpl"));
		assertNotNull(log.toString(), contexts);
		// The jar must be loaded into the pool before the installers look up classes in it.
		classLoaderPool.load(jar);

		// A missing class returns false, logs an error and leaves every creater slot empty.
		assertFalse(new ErrorResponseAuthenticator().authenticate(log::add, classLoaderPool, jar, "m.None", contexts));
		assertTrue(log.toString(), log.contains("错误：不能加载“" + jar + "”文件内部的m.None类。"));
		assertNull(contexts[0].errorResponseCreaterOuter.get());

		assertTrue(log.toString(), new ErrorResponseAuthenticator().authenticate(log::add, classLoaderPool, jar, "m.Creater", contexts));
		assertTrue(log.toString(), new UrlRewriterInstaller().authenticate(log::add, classLoaderPool, jar, "m.Rewriter", contexts));
		assertNotNull(contexts[0].errorResponseCreaterOuter.get());
		// Each thread gets its own plug-in instance, not a shared one.
		assertNotSame(contexts[0].errorResponseCreaterOuter.get(), contexts[1].errorResponseCreaterOuter.get());
		assertNotNull(contexts[0].urlRewriterOuter.get());
		assertNotSame(contexts[0].urlRewriterOuter.get(), contexts[1].urlRewriterOuter.get());
		factory.releaseContexts(contexts);
	}
}
