/*
 * Loads classes from a jar held entirely in memory. The stream constructor reads every
 * non-directory entry into a name and byte-array pair inside ClassEntries and closes the stream;
 * later lookups define classes from those bytes. loadClass checks classes this loader has already
 * defined, then the jar, and only then the parent, so a jar class takes precedence over a parent
 * class of the same name. The optional DebugListener is told of each entry read, each load
 * attempt, each package definition, and the moments before and after a class is defined.
 */
package qhs.sys;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * <p>Jar文件类文件加载器实现类。</p>
 *
 */
public class JarClassLoaderImpl extends ClassLoader implements qhs.interfaces.ClassLoader {
	/**
	 * 读取jar文件类的条目时读取到的Jar条目名称与字节数据的数组。
	 */
	private final ClassEntries classEntries;
	/**
	 * 调试监听器。
	 */
	private final DebugListener listener;
	
	/**
	 * 构造。
	 * @param is 输入流是jar文件输入和。不论构造方法正常返回还是抛出异常，都会关闭。
	 * @param parent 父类加载器。非null。
	 * @param listener 调试监听器。
	 * @throws Throwable 发生错误。
	 */
	public JarClassLoaderImpl(
			final ClassLoader parent,
			final InputStream is,
			final DebugListener listener) throws Throwable {
		super(parent);
		var classEntries = new ArrayList<ClassEntries.ClassEntry>();//读取到对象的属性时置空。
		JarInputStream jis = null;
		this.listener = listener;
		try {
			jis = new JarInputStream(is, false);
			final var temp = new byte[512];
			JarEntry je;
			while ((je = jis.getNextJarEntry()) != null) {
				if (je.isDirectory()) continue;
				byte[] byteCodes = new byte[0];//字节码。
				var count = 0;
				// The loop ends only when read returns -1 at the end of the current entry. The
				// next getNextJarEntry then moves to the following entry.
				do {
					count = jis.read(temp, 0, temp.length);
					if (0 < count) {
						//将本次读取的数据追加到字节码末尾。
						var newByteCodes = new byte[byteCodes.length + count];
						for (var i = 0; i < byteCodes.length; i++)
							newByteCodes[i] = byteCodes[i];
						for (var i = 0; i < count; i++)
							newByteCodes[byteCodes.length + i] = temp[i];
						byteCodes = newByteCodes;
					}//~if
				} while (count != -1);
				// Every non-directory entry is stored, not only .class files, under its full path
				// name such as a/b/C.class.
				classEntries.add(new ClassEntries.ClassEntry(je.getName(), byteCodes));
				if (listener != null)
					listener.readJarEntry(je.getName(), byteCodes);
			}//~while
			var array = new ClassEntries.ClassEntry[classEntries.size()];
			classEntries.toArray(array);
			// Setting the list to null here tells the finally block the entries were handed over,
			// so that block clears the list only when reading failed.
			classEntries = null;
			this.classEntries = new ClassEntries(array);
			array = null;
		} catch (Throwable t) {
			throw t;
		} finally {
			if (classEntries != null) {
				classEntries.clear();
				classEntries = null;
			}//~if
			// Closing the JarInputStream also closes the wrapped stream. If the JarInputStream was
			// never created, the raw stream is closed directly, so the input is closed on every
			// path.
			if (jis != null) jis.close(); else is.close();
		}//~try
	}//JarClassLoaderImpl

	/**
	 * 构造。父类加载器为系统默认加载器。
	 * @param is 输入流是jar文件输入和。不论构造方法正常返回还是抛出异常，都会关闭。
	 * @param listener 调试监听器。
	 * @throws Throwable 发生错误。
	 */
	public JarClassLoaderImpl(
			final InputStream is,
			final DebugListener listener) throws Throwable {
		this(ClassLoader.getSystemClassLoader(), is, listener);
	}//JarClassLoaderImpl
	
	/**
	 * 构造。父类加载器为系统默认加载器。
	 * @param is 输入流是jar文件输入和。不论构造方法正常返回还是抛出异常，都会关闭。
	 * @throws Throwable 发生错误。
	 */
	public JarClassLoaderImpl(final InputStream is) throws Throwable {
		this(is, null);
	}//JarClassLoaderImpl

	/**
	 * 构造方法。
	 * @param parent 父类加载器。非null。
	 * @param classEntries 类文件条目。
	 */
	public JarClassLoaderImpl(final ClassLoader parent, final ClassEntries classEntries) {
		super(parent);
		this.listener = null;
		this.classEntries = new ClassEntries(classEntries.getEntries());
	}//JarClassLoaderImpl

	/**
	 * 构造方法。父类加载器为系统默认加载器。
	 * @param classEntries 类文件条目。
	 */
	public JarClassLoaderImpl(final ClassEntries classEntries) {
		this(ClassLoader.getSystemClassLoader(), classEntries);
	}//JarClassLoaderImpl
	
	public synchronized DebugListener getListener() {
		return this.listener;
	}//getListener
	
	/**
	 * 定义包。
	 * @param name 包名。
	 * @throws IllegalArgumentException
	 */
	private void definePackage(final String name) {
		// A package already known to this loader or its ancestors is not defined again, and the
		// listener is not told about it.
		if (this.getPackage(name) != null) return;
		try {
			// All attributes are null, so the package carries no specification, version or sealing
			// data. The listener is notified in the finally block even when definition throws.
			this.definePackage(name, null, null, null, null, null, null, null);
		} finally {
			//在定义之后通知监听器。
			if (this.listener != null)
				this.listener.definedPackage(name);
		}//~try
	}//definePackage
	
	private Class defineClass(
			final String name,
			final ClassEntries.ClassEntry classEntry) throws ClassFormatError {
		// The package is the text before the last dot, so a.b.C defines package a.b. A name with
		// no dot belongs to the unnamed package, and no package is defined.
		final var index = name.lastIndexOf('.');
		if (index != -1)
			this.definePackage(name.substring(0, index));
		var failed = false;
		try {
			//在定义之前通知监听器。
			if (this.listener != null)
				this.listener.beforeDefiningClass(classEntry);
			return super.defineClass(name, classEntry.byteCodes, 0, classEntry.byteCodes.length);
		} catch (Throwable t) {
			failed = true;
			throw t;
		} finally {
			// definedClass fires only when defineClass returned, because failed is set in the
			// catch block before the rethrow.
			if (this.listener != null && !failed)
				this.listener.definedClass(name);
		}//~
	}//defineClass
	
	@Override
	protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // The binary class name is mapped to its jar path; for example, a.b.C looks up
        // a/b/C.class.
        final var classEntry = this.classEntries.find(name.replace('.', '/').concat(".class"));
        if (classEntry != null)
            return this.defineClass(name, classEntry);
        else
            throw new ClassNotFoundException(name);
	}//findClass

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The listener hears every request, including classes that are already loaded or that come
		// from the parent.
		if (this.listener != null)
			this.listener.tryToLoadClass(name);
		Class c;
		if ((c = super.findLoadedClass(name)) != null)
			return c;
		try {
			// A ClassNotFoundException from the jar lookup is swallowed so the request falls
			// through to the parent. A ClassFormatError from defining the bytes is not caught and
			// propagates to the caller.
			return this.findClass(name);
		} catch (ClassNotFoundException e) {
			//不在jar文件中：交给父类加载器。
		}
		// super.loadClass consults findLoadedClass again and then the parent. If the parent fails,
		// it calls findClass, which throws again for names absent from the jar.
		return super.loadClass(name, resolve);
	}//loadClass
	
	/**
	 * 获取类文件条目。
	 * @return 类文件条目对象。
	 */
	public synchronized ClassEntries getClassEntries() {
		// The caller receives a new ClassEntries built from this loader's entries, not the
		// loader's own object.
		return new ClassEntries(this.classEntries.getEntries());
	}//getClassEntries
	
	/**
	 * 加载器调试监听器。
	 *
	 */
	public interface DebugListener {
		/**
		 * 读取到jar文件类的条目时触发。
		 * @param name 条目名称。
		 * @param byteCodes 字节码。
		 */
		void readJarEntry(final String name, final byte[] byteCodes);
		
		/**
		 * 触发此方法之后，才开始尝试加载类。
		 * @param name 类名称。
		 */
		void tryToLoadClass(final String name);
		
		/**
		 * 定义包时触发。
		 * @param name 包名称。
		 */
		void definedPackage(final String name);
		
		/**
		 * 定义类之前触发。
		 * @param classEntry 类条目。它的byteCodes属性是字节码。
		 */
		void beforeDefiningClass(final ClassEntries.ClassEntry classEntry);
		
		/**
		 * 定义类时触发。它此时被调用，说明此时类已定义。
		 * @param name 类名称。
		 */
		void definedClass(final String name);
	}//DebugListener
}//JarClassLoaderImpl
