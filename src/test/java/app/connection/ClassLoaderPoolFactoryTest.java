package app.connection;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qhs.TestSupport;
import qhs.codec.ModuleFactory;
import qhs.codec.ModulePoolProvider;
import qhs.config.Modules;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.ServiceModule;
import qhs.interfaces.ServiceModulePool;
import qhs.sys.JarClassLoaderImpl;

public class ClassLoaderPoolFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> log = new ArrayList<String>();

	/** 编译m包中的类（类名、类体），打包成jar文件，返回jar文件路径。 */
	private String makeJar(String jarName, String... namesAndBodies) throws Exception {
		// LinkedHashMap keeps the classes in argument order. Arguments come in name/body pairs, so
		// an odd count throws on the missing body.
		Map<String, String> sources = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndBodies.length; i += 2)
			sources.put("m." + namesAndBodies[i], "package m; public class " + namesAndBodies[i] + " " + namesAndBodies[i + 1]);
		return TestSupport.jar(new File(tmp.getRoot(), jarName), sources);
	}

	private static Modules modules(String jar, String... classNames) throws Exception {
		StringBuilder sb = new StringBuilder("<Config><Modules JarFile='" + jar + "'>");
		for (String name : classNames) sb.append("<Class Name='").append(name).append("'/>");
		sb.append("</Modules></Config>");
		return new Modules(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static final String HELLO = "implements qhs.interfaces.ServiceModule {"
			+ " public String getID() { return \"/hello\"; }"
			+ " public void invoke(qhs.interfaces.ThreadContext tc) { } }";

	@Test
	public void serviceModulesLoadedIntoOnePoolPerThread() throws Exception {
		String jar = makeJar("mods.jar", "Hello", HELLO);
		Modules modules = modules(jar, "m.Hello");
		ModuleFactory factory = new ClassLoaderPoolFactory();
		ClassLoaderPool pool = factory.createClassLoaderPool(log::add, TestSupport.base(), modules);
		assertNotNull(log.toString(), pool);
		assertArrayEquals(new String[] {jar}, pool.getLoadedJarFiles());

		ModulePoolProvider provider = new ServiceModuleLoader2().createModulePool(log::add, pool, modules, 2);
		assertNotNull(log.toString(), provider);
		ServiceModulePool[] pools = provider.getModulePools();
		assertEquals(2, pools.length);
		ServiceModule m0 = pools[0].get("/hello");
		ServiceModule m1 = pools[1].get("/hello");
		assertNotNull(m0);
		assertNotNull(m1);
		// Each of the two per-thread pools holds its own instance of the module, so the two
		// lookups must return different objects.
		assertNotSame(m0, m1);
		assertEquals("/hello", m0.getID());
		assertNull(pools[0].get("/other"));
		assertTrue(log.contains("   （1）、正在加载m.Hello类...，加载成功，服务模块ID为“/hello”。"));

		// 模块类由jar文件的加载器定义，父加载器是框架的加载器，所以它看到的ServiceModule就是框架的接口。
		Class<?> cls = pool.loadClass(jar, "m.Hello").getLoadedClass();
		assertTrue(cls.getClassLoader() instanceof JarClassLoaderImpl);
		assertSame(ModuleFactory.class.getClassLoader(), cls.getClassLoader().getParent());
		assertTrue(ServiceModule.class.isAssignableFrom(cls));
		// jar与父加载器都没有的类：ClassNotFoundException，不是null。
		assertThrows(ClassNotFoundException.class, () -> cls.getClassLoader().loadClass("m.None"));
	}

	@Test
	public void badJarPathGivesNoPool() throws Exception {
		String jar = makeJar("mods.jar", "Hello", HELLO);
		File missing = new File(tmp.getRoot(), "missing.jar");
		// The second Modules element points at a jar that does not exist. One unloadable jar makes
		// the whole pool fail, even though the first jar loads.
		Modules modules = new Modules(("<Config><Modules JarFile='" + jar + "'><Class Name='m.Hello'/></Modules>"
				+ "<Modules JarFile='" + missing.getAbsolutePath() + "'><Class Name='m.Hello'/></Modules></Config>")
				.getBytes(StandardCharsets.UTF_8));
		assertNull(new ClassLoaderPoolFactory().createClassLoaderPool(log::add, TestSupport.base(), modules));
		assertTrue(log.toString(), log.contains("正在加载“" + missing.getAbsolutePath() + "”文件..."));

		// An empty file is not a readable jar either, so it also yields no pool.
		File empty = tmp.newFile("empty.jar");
		assertNull(new ClassLoaderPoolFactory().createClassLoaderPool(log::add, TestSupport.base(), modules(empty.getAbsolutePath(), "m.Hello")));
	}

	@Test
	public void missingOrWrongModuleClassGivesNoModulePools() throws Exception {
		String jar = makeJar("mods.jar", "Hello", HELLO, "Plain", "{ }");
		// A null logger is accepted.
		ClassLoaderPool pool = new ClassLoaderPoolFactory().createClassLoaderPool(null, TestSupport.base(), modules(jar, "m.Hello"));
		assertNotNull(pool);
		// m.Hello loads but m.Nothing is not in the jar. One missing class fails the whole
		// provider, and the log shows it was the second class tried.
		assertNull(new ServiceModuleLoader2().createModulePool(log::add, pool, modules(jar, "m.Hello", "m.Nothing"), 2));
		assertTrue(log.toString(), log.contains("   （2）、正在加载m.Nothing类..."));
		// m.Plain does not implement ServiceModule, so no module pool is built from it.
		assertNull(new ServiceModuleLoader2().createModulePool(null, pool, modules(jar, "m.Plain"), 1));
	}

	/** 调试输出器经执行器的工作见PlugInsTest；这里：类不合适或jar文件未加载时不安装。 */
	@Test
	public void debugOutputerThatCannotBeInstalledIsRefused() throws Exception {
		String jar = makeJar("debug.jar", "Plain", "{ }");
		ClassLoaderPool pool = new ClassLoaderPoolFactory().createClassLoaderPool(null, TestSupport.base(), modules(jar, "m.Plain"));
		assertNotNull(pool);
		DebugOutputer outer = new DebugOutputer();

		// m.Plain cannot serve as a debug outputer, so the outputer stays unset.
		assertFalse(new DebugOutputerInstaller().bootstrap(log::add, pool, jar, "m.Plain", outer));
		assertNull(outer.get());
		// jar + "x" names a jar this pool never loaded, so installation fails.
		assertFalse(new DebugOutputerInstaller().bootstrap(log::add, pool, jar + "x", "m.Plain", outer));
		assertNull(outer.get());
	}
}
