/*
 * Remembers the jar path from the most recent unloaded callback, overwriting earlier ones, until
 * clear resets it to null.
 */
package qhs.sys;

public class ClassLoaderListener
        implements ClassLoaderPoolImpl.Listener
{
    private String unloadedJarFile = null;

    @Override
    public void unloaded(
            String jarFilePath
    )
    {
        unloadedJarFile = jarFilePath;
    }

    public String getUnloadedJarFile()
    {
        return unloadedJarFile;
    }

    public void clear()
    {
        unloadedJarFile = null;
    }
}
