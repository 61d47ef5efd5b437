/*
 * Pool of jar files keyed by file name, with load, unload, listing, clearing, and class lookup
 * that returns a ClassContext.
 */
package qhs.interfaces;

import java.io.FileNotFoundException;

public interface ClassLoaderPool {

    void load(String jarFileName) throws Throwable;

    boolean isLoaded(String jarFileName);

    void unload(String jarFileName) throws Throwable;

    String[] getLoadedJarFiles();

    ClassContext loadClass(String jarFileName, String className) throws ClassNotFoundException, ClassFormatError, FileNotFoundException;

    void clear();

}
