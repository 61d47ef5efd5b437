package qhs.interfaces;

/**
 * 已加载的类及其所在的jar文件。
 */
public interface ClassContext {

    String getJarFilePath();

    /**
     * Callers create instances via getConstructor().newInstance(), so the class needs a public
     * no-argument constructor.
     */
    Class getLoadedClass();

}
