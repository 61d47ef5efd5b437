/*
 * Keeps one ClassLoader per jar file path in a list sorted by path length, then lexicographically,
 * and binary-searches that list on every lookup. load rejects a path already present, builds the
 * loader through the ClassLoaderCreater and inserts it at its sorted position. loadClass resolves
 * a class through the loader of a loaded path. unload and clear remove entries and report each
 * removed path to the optional Listener. Every public method is synchronized on the pool, so list
 * changes and searches do not interleave.
 */
package qhs.sys;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ClassLoader;
import qhs.interfaces.ClassLoaderPool;

public class ClassLoaderPoolImpl implements ClassLoaderPool {

    public static interface Listener {

        public void unloaded( String jarFilePath );
    }

    /**
     * Supplies the loader for a path; any Throwable it raises propagates out of load.
     */
    public static interface ClassLoaderCreater {

        public ClassLoader create(
                String jarFilePath
        ) throws Throwable;
    }

    private static class ClassContextImpl implements ClassContext {

        private final String jarFilePath;

        private final Class cls;

        private ClassContextImpl(
                String jarFilePath,
                Class cls
        )
        {
            this.jarFilePath = jarFilePath;

            this.cls = cls;
        }

        @Override
        public String getJarFilePath()
        {
            return jarFilePath;
        }

        @Override
        public Class getLoadedClass()
        {
            return cls;
        }
    }

    private static class ClassLoaderContext {

        private String jarFilePath;

        private ClassLoader classLoader;

        private ClassLoaderContext(
                String jarFilePath,
                ClassLoader classLoader
        )
        {
            this.jarFilePath = jarFilePath;

            this.classLoader = classLoader;
        }
    }

    /**
     * Shorter paths sort first, so "b.jar" precedes "aa.jar"; paths of equal length fall back to
     * String.compareTo.
     */
    private static class Comparator
            implements java.util.Comparator<ClassLoaderContext>
    {
        @Override
        public int compare(
                ClassLoaderContext c1,
                ClassLoaderContext c2
        )
        {
            if( c1.jarFilePath.length() != c2.jarFilePath.length() )
            {
                return ( c1.jarFilePath.length() - c2.jarFilePath.length() );
            }

            return c1.jarFilePath.compareTo( c2.jarFilePath );
        }
    }

    private static class ClassLoaderCreaterImpl implements ClassLoaderCreater {

        @Override
        public ClassLoader create(
                String jarFilePath
        ) throws Throwable
        {
            // Reads the whole jar into memory and builds the loader from a byte stream over that
            // copy; an empty file throws an Exception that names the path.
            byte[] buf = Files.readAllBytes(
                    Paths.get(
                            jarFilePath
                    )
            );

            if( buf.length == 0 )
            {
                throw new Exception(
                        "\u201c"+jarFilePath+"\u201d\u6587\u4ef6\u7684\u957f\u5ea6\u4e3a0\u3002"
                );
            }

            return new JarClassLoaderImpl(
                    new ByteArrayInputStream(
                            buf
                    )
            );
        }
    }

    private final ArrayList<ClassLoaderContext> list =
            new ArrayList<ClassLoaderContext>();

    private final Comparator comparator = new Comparator();

    private final ClassLoaderCreater classLoaderCreater;

    private final Listener listener;

    public ClassLoaderPoolImpl(
            ClassLoaderCreater cc,
            Listener listener
    )
    {
        this.classLoaderCreater = cc;

        this.listener = listener;
    }

    public ClassLoaderPoolImpl(
            Listener listener
    )
    {
        this(
                new ClassLoaderCreaterImpl(),
                listener
        );
    }

    public synchronized Listener getListener()
    {
        return listener;
    }

    /**
     * Returns the index of the entry with this path, or -(insertion point)-1 when there is none,
     * as Collections.binarySearch does. The probe carries no loader because the comparator reads
     * only the path.
     */
    private int getNodeIndex(
            String jarFilePath
    )
    {
        ClassLoaderContext c = new ClassLoaderContext( jarFilePath, null );

        return Collections.binarySearch(
                list,
                c,
                comparator
        );
    }

    @Override
    public synchronized void load(
            String jarFilePath
    ) throws Throwable
    {
        int index = getNodeIndex( jarFilePath );

        // A non-negative index means the path is already loaded, so loading it again throws.
        if(
                ( 0 <= index ) && ( index < list.size() )
        )
        {
            throw new Exception(
                    "\u5df2\u52a0\u8f7d\u4e86\u201c"+jarFilePath+"\u201d\u6587\u4ef6\u3002"
            );
        }

        // The loader is created before the list is touched, so a creator failure leaves the pool
        // unchanged.
        ClassLoader classLoader = classLoaderCreater.create( jarFilePath );

        ClassLoaderContext context = new ClassLoaderContext(
                jarFilePath,
                classLoader
        );

        // Turns the negative search result into the insertion point; for example -3 becomes 2.
        index = -index - 1;

        // Inserts inside the list when the point is before its end, and otherwise appends, which
        // also covers the empty list; either way the sort order holds.
        if(
                ( list.size() > 0 )
                &&
                ( list.size() > index )
        )
        {
            list.add( index, context );
        }
        else
        {
            list.add( context );
        }
    }

    @Override
    public synchronized boolean isLoaded(
            String jarFilePath
    )
    {
        int index = Collections.binarySearch(
                list,
                new ClassLoaderContext(
                        jarFilePath,
                        null
                ),
                comparator
        );

        if(
                ( 0 <= index ) && ( index < list.size() )
        )
        {
            return true;
        }

        return false;
    }

    @Override
    public synchronized void unload(
            String jarFilePath
    ) throws Throwable
    {
        int index = getNodeIndex( jarFilePath );

        // Unloading a path that is not present throws an Exception naming it.
        if( index < 0 )
        {
            throw new Exception(
                    "\u672a\u52a0\u8f7d\u201c"+jarFilePath+"\u201d\u6587\u4ef6\u3002"
           );
        }

        ClassLoaderContext context = list.get( index );

        list.remove( index );

        // The listener learns of the removal only after the entry has left the list.
        if( listener != null )
        {
            listener.unloaded( context.jarFilePath );
        }
    }

    @Override
    public synchronized String[] getLoadedJarFiles()
    {
        // Paths come out in the pool's sort order.
        String[] a = new String[ list.size() ];

        for( int i = 0; i < list.size(); i ++ )
        {
            a[i] = list.get(i).jarFilePath;
        }

        return a;
    }

    @Override
    public synchronized ClassContext loadClass(
            String jarFilePath,
            String className
    ) throws
            ClassNotFoundException,
            ClassFormatError,
            FileNotFoundException
    {
        int index = getNodeIndex( jarFilePath );

        // An unknown path is reported as FileNotFoundException, unlike the plain Exception thrown
        // by unload.
        if( index < 0 )
        {
            throw new FileNotFoundException(
                "\u672a\u52a0\u8f7d\u201c"+jarFilePath+"\u201d\u6587\u4ef6\u3002"
           );
        }

        ClassLoaderContext context = list.get( index );

        // A class that neither the jar nor its parent has yields null instead of a ClassContext.
        Class cls;
        try
        {
            cls = context.classLoader.loadClass( className );
        }
        catch( ClassNotFoundException e )
        {
            cls = null;
        }

        if( cls == null )
        {
            return null;
        }

        return new ClassContextImpl(
                context.jarFilePath,
                cls
        );
    }

    @Override
    public synchronized void clear()
    {
        // Every loaded path is reported to the listener, in sort order, before the list is
        // emptied.
        for( int i = 0; i < list.size(); i ++ )
        {
            ClassLoaderContext context = list.get( i );

            if( listener != null )
            {
                listener.unloaded( context.jarFilePath );
            }
        }

        list.clear();
    }
}
