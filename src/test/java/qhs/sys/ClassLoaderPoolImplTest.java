package qhs.sys;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.connection.ClassLoaderPoolFactory;
import qhs.TestSupport;
import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoaderPool;

public class ClassLoaderPoolImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 一个类p.Hello（其toString()返回text）的jar文件，返回jar文件路径。 */
	private String makeJar(String jarName, String text) throws Exception {
		return TestSupport.jar(new File(tmp.getRoot(), jarName), java.util.Map.of("p.Hello",
				"package p; public class Hello { public String toString() { return \"" + text + "\"; } }"));
	}

	@Test
	public void loadLoadClassUnload() throws Throwable {
		String jar = makeJar("a.jar", "A");
		// 与程序一样，由ClassLoaderPoolFactory创建类加载器池。
		ClassLoaderPoolImpl pool = (ClassLoaderPoolImpl) new ClassLoaderPoolFactory.DefaultPoolProvider().createPool();
		ClassLoaderListener listener = (ClassLoaderListener) pool.getListener();
		pool.load(jar);
		assertTrue(pool.isLoaded(jar));
		assertArrayEquals(new String[] {jar}, pool.getLoadedJarFiles());

		ClassContext context = pool.loadClass(jar, "p.Hello");
		assertEquals(jar, context.getJarFilePath());
		Class<?> cls = context.getLoadedClass();
		assertTrue(cls.getClassLoader() instanceof JarClassLoaderImpl);
		assertEquals("A", cls.getConstructor().newInstance().toString());
		// 同一个加载器再次加载得到同一个类。
		assertSame(cls, pool.loadClass(jar, "p.Hello").getLoadedClass());
		// jar文件中没有的类交给父加载器。
		assertSame(String.class, pool.loadClass(jar, "java.lang.String").getLoadedClass());

		try {
			pool.load(jar);
			fail();
		} catch (Exception e) {
			assertEquals("已加载了“" + jar + "”文件。", e.getMessage());
		}

		pool.unload(jar);
		assertFalse(pool.isLoaded(jar));
		assertEquals(jar, listener.getUnloadedJarFile());
		try {
			pool.loadClass(jar, "p.Hello");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("未加载“" + jar + "”文件。", e.getMessage());
		}
		try {
			pool.unload(jar);
			fail();
		} catch (Exception e) {
			assertEquals("未加载“" + jar + "”文件。", e.getMessage());
		}
	}

	@Test
	public void sameClassInTwoJarsDoesNotClash() throws Throwable {
		String jarA = makeJar("a.jar", "A");
		String jarBB = makeJar("bb.jar", "B");
		ClassLoaderPool pool = new ClassLoaderPoolFactory.DefaultPoolProvider().createPool();
		pool.load(jarBB);
		pool.load(jarA);
		Class<?> a = pool.loadClass(jarA, "p.Hello").getLoadedClass();
		Class<?> b = pool.loadClass(jarBB, "p.Hello").getLoadedClass();
		assertNotSame(a, b);
		assertEquals("A", a.getConstructor().newInstance().toString());
		assertEquals("B", b.getConstructor().newInstance().toString());
		// 按路径长度再按字典序排列，后加载的较短路径排在前面。
		assertArrayEquals(new String[] {jarA, jarBB}, pool.getLoadedJarFiles());

		pool.clear();
		assertEquals(0, pool.getLoadedJarFiles().length);
	}
}
