package qhs.interfaces;

/**
 * 类加载器。找不到类时返回null或者抛出ClassNotFoundException。
 */
public interface ClassLoader {

    /**
     * Callers must handle a null result as well as the exception.
     */
    Class<?> loadClass(String name) throws ClassNotFoundException;

}
