/*
 * Builds the selector for a set of server endpoints. createSelector drains the sink and registers
 * the sets with the loader. It then creates one listening descriptor per set and a selector over
 * them, both through classes loaded by name from the supplied class loader and invoked by
 * reflection. An accept listener that wraps a close listener built on the debug outputer is
 * attached before the selector is wrapped for the caller. The created descriptors are kept so that
 * shutdown can close them.
 */
package app.connection;

import java.lang.reflect.Method;
import java.nio.channels.ServerSocketChannel;

import qhs.codec.Loader;
import qhs.codec.ServerInfo;
import qhs.codec.Sink;
import qhs.config.interfaces.Base;
import qhs.impl.AcceptListenerImpl;
import qhs.impl.CloseListenerImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ObjectQueue;
import qhs.interfaces.Selector;
import qhs.interfaces.ServerSocketFD;
import qhs.interfaces.SocketCreator;
import qhs.sys.ExceptionOutputer;
import qhs.sys.InactiveConnectionQueue;
import qhs.sys.outer.AcceptListener;
import qhs.sys.outer.CloseListener;

public class SelectorFactory implements qhs.codec.SelectorFactory
{
    private ServerSocketChannel serverChannels[] = null;
    /**
     * Holds the descriptors from the latest createServerSockets call, in set order; slots stay
     * null for sets not reached before a failure, and shutdown skips them.
     */
    private Object serverSockets[] = null;
    
    /**
     * Used for every class lookup by name in this factory.
     */
    private final ClassLoader cl;
    
    public SelectorFactory(ClassLoader cl)
    {
        super();
        this.cl = cl;
    }
    
    private CloseListenerImpl createCloseListenerImpl(DebugOutputer out)
    {
        return new CloseListenerImpl(out);
    }
    
    private CloseListener createCloseListener(DebugOutputer out)
    {
        return new CloseListener(createCloseListenerImpl(out));
    }
    
    private AcceptListenerImpl createAcceptListenerImpl(CloseListener listener)
    {
        return new AcceptListenerImpl(listener);
    }
    
    /**
     * The accept listener wraps its implementation, which holds a close listener built around the
     * debug outputer.
     */
    private AcceptListener createAcceptListener(DebugOutputer out)
    {
        return new AcceptListener(createAcceptListenerImpl(createCloseListener(out)));
    }
    
    private ServerSocketFD[] createServerSockets(LogFileWriter w, ServerInfo connectionSets[])
    {
        ServerSocketFD ns[] = new ServerSocketFD[connectionSets.length];
        // Replaced on every call, so shutdown reaches only the descriptors from the most recent
        // call.
        serverSockets = new Object[connectionSets.length];
        
        try
        {
            Class<?> fdCreater_;
            Object fdCreater;
            Method cr;
            
            // The creator class and its method are looked up once, before the loop, and reused for
            // every set.
            fdCreater_ = cl.loadClass("qhs.sys.linux.impl.FDCreater");
            fdCreater = fdCreater_.getConstructor().newInstance();
            
            cr = fdCreater_.getDeclaredMethod
            (
                "createServerSocket",
                String.class,
                int.class,
                int.class,
                SocketCreator.class,
                ObjectQueue.class
            );
            
            for (int i = 0; i < ns.length; i++)
            {
                // The inactive queue must be set before the invoke below, which reads it back
                // through getInactiveQueue.
                connectionSets[i].setInactiveQueue
                (
                    new InactiveConnectionQueue
                    (
                        connectionSets[i].getConnections()
                    )
                );
            
                Base.ServerSocket s = connectionSets[i].getServerSocket();

                ns[i] = 
                    (ServerSocketFD)cr.invoke
                    (
                        fdCreater, 
                        s.address(), 
                        s.port(), 
                        s.backlog(),
                        connectionSets[i].getSocketCreator(),
                        connectionSets[i].getInactiveQueue()
                    );
                
                // Recorded on each iteration so that a later failure still leaves earlier
                // descriptors reachable for shutdown.
                serverSockets[i] = ns[i];
            }
            
            return ns;
        }
        catch (Throwable t)
        {
            // Any throwable, including one wrapped by invoke, is logged when a writer exists and
            // then turned into a null result.
            if (w != null)
                w.write
                (
                    "错误：尝试创建服务器套接字通道时抛出异常：\r\n" +
                    ExceptionOutputer.getExceptionString(t)
                );
            
            return null;
        }
    }
    
    private Selector createSelectorImpl
    (
        LogFileWriter w, 
        ServerInfo connectionSets[],
        DebugOutputer out
    )
    {
        try
        {
            ServerSocketFD fds[] = createServerSockets(w, connectionSets);
            
            if (fds == null)
                return null;
            
           Class<?> selectorImpl;
           Selector impl;
           Method setListener;
           
           selectorImpl = cl.loadClass("qhs.sys.linux.impl.SelectorImpl");
           // The array's type selects the constructor that takes ServerSocketFD[]; the Object cast
           // stops newInstance from spreading the array into separate arguments.
           impl = 
                (Selector)selectorImpl.getConstructor(fds.getClass()).newInstance((Object)fds);
           setListener = selectorImpl.getDeclaredMethod
           (
               "setAcceptListener",
               qhs.interfaces.AcceptListener.class
           );
           
           setListener.invoke
           (
               impl, 
               createAcceptListener(out)
           );
           
            return impl;
        }
        catch (Throwable t)
        {
            // Failures here, including reflection errors, reach the caller only as null.
            return null;
        }
    }
    
    @Override
    public qhs.sys.outer.Selector createSelector
    (
        LogFileWriter w, 
        DebugOutputer out, 
        Sink sink,
        Loader loader,
        ServerInfo connectionSets[]
    )
    {
        // A false drain stops before the loader or any socket is touched.
        if (!sink.drain(w, connectionSets))
            return null;
        
        loader.register(connectionSets);
        
        Selector ns = createSelectorImpl(w, connectionSets, out);
        
        if (ns == null)
            return null;
        else
            return new qhs.sys.outer.Selector(ns);
    }

    @Override
    public void shutdown()
    {
        // There is nothing to close if no descriptors were ever created.
        if (serverSockets == null)
            return;
        
        try
        {
            Class<?> impl;
            Method c;
            
            // close is looked up on the implementation class, so each stored descriptor must be an
            // instance of it; an exception from any close ends the loop and is ignored, leaving
            // later descriptors unclosed.
            impl = cl.loadClass("qhs.sys.linux.impl.ServerSocketFDImpl");
            c = impl.getDeclaredMethod("close");
            
            for (Object sso : serverSockets)
            {
                if (sso != null)
                    c.invoke(sso);
            }
        }
        catch (Exception e)
        {//隐藏错误
        }
    }    
}
