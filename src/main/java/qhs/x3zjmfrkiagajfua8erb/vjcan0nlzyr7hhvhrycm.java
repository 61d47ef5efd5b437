package qhs.x3zjmfrkiagajfua8erb;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.connection.ActiveQueueFactory;
import app.connection.ByteBufferAllocator;
import app.connection.ClassLoaderPoolFactory;
import app.connection.CommandLineParser;
import app.connection.ConfigSourceImpl;
import app.connection.ConnectionSpecificPool;
import app.connection.ContextCollector;
import app.connection.DebugOutputerInstaller;
import app.connection.DefaultThreadStateFactory;
import app.connection.DialogMessageWriter;
import app.connection.EngineProviders;
import app.connection.ErrorResponseAuthenticator;
import app.connection.HuffmanDecoderProvider;
import app.connection.KeyStoreProtocolLoader;
import app.connection.NioServerFactory;
import app.connection.ReflectiveUriParserFactory;
import app.connection.SelectorCloser;
import app.connection.ServerConfigLoader;
import app.connection.ServerContext;
import app.connection.ServerContextCreator;
import app.connection.ServerWorkerImpl;
import app.connection.ServiceModuleLoader2;
import app.connection.SslContextConfigurer;
import app.connection.SystemTrayUnloader;
import app.connection.ThreadContextFactory;
import app.connection.UrlRewriterInstaller;
import app.connection.WorkerThread;
import qhs.codec.ErrorHandler;
import qhs.codec.EventCodes;
import qhs.codec.KeyStoreConfig;
import qhs.codec.KeyValueSink;
import qhs.codec.ModulePoolProvider;
import qhs.codec.Probe;
import qhs.codec.ProtocolProvider;
import qhs.codec.ServerInfo;
import qhs.config.BaseImpl;
import qhs.config.FileCache;
import qhs.config.MediaTypes;
import qhs.config.Modules;
import qhs.config.Objects;
import qhs.config.URLPaths;
import qhs.config.interfaces.Base;
import qhs.connection.DynamicTable;
import qhs.impl.ApplicationProtocolSetterCreaterImpl_jdk11;
import qhs.impl.ObjectPoolImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.interfaces.ServerSocketAddress;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModulePool;
import qhs.interfaces.ThreadState;
import qhs.sys.ActiveConnectionQueue;
import qhs.sys.ConnectionContext;
import qhs.sys.ExceptionOutputer;
import qhs.sys.HeaderAnalyzer;
import qhs.sys.LogWriterFactoryImpl;
import qhs.sys.ResponseHeaderCreater;
import qhs.sys.ShutdownImpl;
import qhs.sys.ThreadAllContext;
import qhs.sys.ThreadAllContext_ObjectNames;
import qhs.sys.jnio.impl.SocketCreatorLoader;
import qhs.utils.Tool;

/**
 * 执行器：创建并连接启动所需的各个对象，启动http服务器，等待经由终止端口发来的终止指令，
 * 然后停止服务器并释放所有资源。qhs.Start通过反射调用本类。
 */
public class vjcan0nlzyr7hhvhrycm
{
   // 各配置文件的文件名，位于--Config参数说明的目录。
   public static final String CONFIG_FILE_BASE = "Base.xml";
   public static final String CONFIG_FILE_URLPATHS = "URLPaths.xml";
   public static final String CONFIG_FILE_MEDIATYPES = "MediaTypes.xml";
   public static final String CONFIG_FILE_MODULES = "Modules.xml";
   public static final String CONFIG_FILE_OBJECTS = "Objects.xml";
   public static final String CONFIG_FILE_FILECACHE = "FileCache.xml";

   // 检测终止指令的间隔（毫秒）。
   private static final long SHUTDOWN_CHECK_INTERVAL = 200;

   /**
    * Each field stays null until its step succeeds. stop() relies on this to release only what a
    * partial start created.
    */
   private LogFileWriter logFileWriter = null;
   private SystemTrayUnloader trayService = null;
   private ClassLoaderPool classLoaderPool = null;
   private ServiceModulePool[] serviceModulePools = null;
   private ThreadContextFactory threadContextFactory = null;
   private ThreadAllContext[] threadContexts = null;
   private NioServerFactory selectorFactory = null;
   private qhs.sys.outer.Selector selector = null;
   private ServerWorkerImpl[] serverWorkers = null;
   private WorkerThread[] workers = null;
   private ConnectionSpecificPool connectionPool = null;
   private ShutdownImpl shutdown = null;
   private ServerStatusImpl serverStatus = null;
   /**
    * Set only after the worker threads start. stop() writes the termination log line only when
    * this is true.
    */
   private boolean started = false;
   // JVM退出（例如Ctrl+C）时先停止服务器；qhs.Start的System.exit(0)也会执行它。
   private Thread shutdownHook = null;
   /**
    * Counted down at the end of stop(). The shutdown hook waits on it for up to 30 seconds, so the
    * JVM does not halt while resources are still being released.
    */
   private final CountDownLatch stopped = new CountDownLatch(1);

   public vjcan0nlzyr7hhvhrycm()
   {
   }

   /**
    * 入口方法：服务器停止（或者启动失败）后才返回。
    */
   public void bjbncf9klgakxhtrc3ga(String[] args)
   {
      try
      {
         // waitForShutdown runs only after a complete start. stop() runs in every case, including
         // after an exception.
         if (start(args))
            waitForShutdown();
      }
      catch (Throwable e)
      {
         // Before the log writer exists, errors go to standard error.
         if (logFileWriter != null)
            logFileWriter.write("错误：" + ExceptionOutputer.getExceptionString(e));
         else
            e.printStackTrace();
      }
      finally
      {
         stop();
      }
   }

   /**
    * 按顺序创建并连接启动所需的对象；任何一步失败时返回false（消息已经输出）。
    */
   private boolean start(String[] args) throws Throwable
   {
      // 1、运行参数。
      KeyValueSink sink = new DialogMessageWriter();
      Probe probe = new CommandLineParser().parse(sink, args);
      // Help alone, or a missing server or config root, ends here without starting anything.
      if (probe.isHelpOnly() || probe.getServerRoot() == null || probe.getConfigRoot() == null)
         return false;
      String serverRoot = probe.getServerRoot();
      // Config file paths are built by plain concatenation, so configDir must already end with a
      // path separator.
      String configDir = probe.getConfigRoot();

      // 2、配置。
      ServerConfigLoader configLoader = new ServerConfigLoader();
      Base base = new BaseImpl(serverRoot);
      trayService = new SystemTrayUnloader();
      boolean loaded = configLoader.loadConfig(configDir + CONFIG_FILE_BASE, new LogWriterFactoryImpl(), sink, trayService, base);
      // Taken before the result is checked, so the entry method's error handler can log even when
      // loading failed.
      logFileWriter = configLoader.getLogFileWriter();
      LogFileWriter lfw = logFileWriter;
      // lfw may be null from here on, and every later write checks for that.
      if (!loaded)
         return false;
      // 头域分析器，必须在创建头域（URLPaths、错误页面、线程上下文）之前设置。
      ResponseHeaderCreater.setHeaderAnalyzer(new HeaderAnalyzer());
      URLPaths urlPaths = new URLPaths();
      if (!configLoader.checkRule(lfw, sink, configDir + CONFIG_FILE_URLPATHS, urlPaths))
         return false;
      MediaTypes mediaTypes = configLoader.loadMediaTypes(lfw, sink, configDir + CONFIG_FILE_MEDIATYPES);
      if (mediaTypes == null)
         return false;
      Modules modules = configLoader.loadModules(lfw, sink, configDir + CONFIG_FILE_MODULES);
      if (modules == null)
         return false;
      // Replaces modules with the copy whose paths are resolved against serverRoot.
      modules = modules.resolvePaths(serverRoot);
      try
      {
         // jar文件必须存在，而且可读（按serverRoot解析之后检查）。
         modules.checkFiles();
      }
      catch (Exception e)
      {
         if (lfw != null)
            lfw.write("错误：" + e.getMessage());
         return false;
      }
      Objects objects = configLoader.loadObjects(lfw, sink, configDir + CONFIG_FILE_OBJECTS);
      if (objects == null)
         return false;
      Objects.GlobalObjectClass[] globalClasses = configLoader.loadGlobalObjectClasses(lfw, objects);
      // A nonzero code location is also a failure, even when an array came back. The same rule
      // applies to the next two loads.
      if (globalClasses == null || configLoader.getCodeLocation() != 0)
         return false;
      Objects.ThreadSpecificObjectClass[] threadClasses = configLoader.loadThreadSpecificObjectClasses(lfw, objects);
      if (threadClasses == null || configLoader.getCodeLocation() != 0)
         return false;
      Objects.ConnectionSpecificObjectClass[] connectionClasses = configLoader.loadConnectionSpecificObjectClasses(lfw, objects);
      if (connectionClasses == null || configLoader.getCodeLocation() != 0)
         return false;

      // 3、SSL密钥库。
      KeyStoreConfig[] keyStores = new KeyStoreProtocolLoader().loadProtocols(lfw, base, new ConfigSourceImpl().getConfig());
      if (keyStores == null)
         return false;
      SslContextConfigurer sslConfigurer = new SslContextConfigurer();
      sslConfigurer.accept(keyStores);

      // 4、类加载器池。
      classLoaderPool = new ClassLoaderPoolFactory().createClassLoaderPool(lfw, base, modules);
      if (classLoaderPool == null)
         return false;

      // 5、每个http处理线程一个服务模块池。
      int threadCount = base.getSingleThreadModel() ? 1 : base.getThreadCount();
      // The single-thread model forces one worker thread and one module pool, whatever the thread
      // count is.
      ModulePoolProvider modulePoolProvider = new ServiceModuleLoader2().createModulePool(lfw, classLoaderPool, modules, threadCount);
      if (modulePoolProvider == null)
         return false;
      serviceModulePools = modulePoolProvider.getModulePools();

      // 6、调试输出器。
      DebugOutputer debugOutputer = new DebugOutputer();
      Base.DebugOutputer debugOutputerConfig = base.getDebugOutputer();
      // Only a configured debug outputer is installed. Without one, the uninstalled DebugOutputer
      // object is still passed to the contexts and the selector.
      if (debugOutputerConfig != null &&
            !new DebugOutputerInstaller().bootstrap(lfw, classLoaderPool, debugOutputerConfig.jarFile(), debugOutputerConfig.className(), debugOutputer))
         return false;

      // 7、线程上下文。
      FileCache fileCache = null;
      byte[] fileCacheData = Tool.loadFile(configDir + CONFIG_FILE_FILECACHE);
      // A missing or unreadable FileCache.xml is not an error, and fileCache stays null. Only a
      // file that fails to parse stops the start.
      if (fileCacheData != null)
      {
         try
         {
            fileCache = new FileCache(fileCacheData);
         }
         catch (Throwable e)
         {
            String s = "分析“" + configDir + CONFIG_FILE_FILECACHE + "”文件时出错：\r\n" + e.getMessage();
            if (lfw != null)
               lfw.write(s);
            // Shown through the sink as well as logged, since lfw may be null.
            sink.showError(s);
            return false;
         }
      }
      EngineProviders engine = new EngineProviders(fileCache);
      ClassLoader cl = getClass().getClassLoader();
      serverStatus = new ServerStatusImpl();
      ReflectiveUriParserFactory uriResolver = new ReflectiveUriParserFactory();
      uriResolver.registerHandler(cl, "qhs.impl.URIParserImpl");
      threadContextFactory = new ThreadContextFactory();
      // Each pair is a name and the object registered under it; engine is registered under six
      // names. The length of the returned array sets the number of worker threads below.
      threadContexts = threadContextFactory.allocateContexts(new Object[][] {
         {ThreadAllContext_ObjectNames.BASE, base},
         {ThreadAllContext_ObjectNames.MEDIA_TYPES, mediaTypes},
         {ThreadAllContext_ObjectNames.RESOURCE_STORE, urlPaths},
         {ThreadAllContext_ObjectNames.GLOBAL_OBJECT_POOL, new ObjectPoolImpl(globalClasses)},
         {ThreadAllContext_ObjectNames.SERVER_STATUS, serverStatus},
         {ThreadAllContext_ObjectNames.DEBUG_OUTPUTER_OUTER, debugOutputer},
         {EventCodes.CLASS_LOADER_LISTENER_PROVIDER, engine},
         {EventCodes.STATUS_PAGE_PROVIDER, engine},
         {EventCodes.RETRIEVER_PROVIDER, engine},
         {EventCodes.VALUE_PROVIDER, engine},
         {EventCodes.SCANNER, engine},
         {EventCodes.LOADER_LISTENER_PROVIDER, engine},
         {EventCodes.BYTE_BUFFER_POOL, new ByteBufferAllocator(true)},
         {EventCodes.MODULE_POOL_PROVIDER, modulePoolProvider},
         {EventCodes.THREAD_SPECIFIC_OBJECT_CLASSES, threadClasses},
         {EventCodes.LOG_FILE_WRITER, lfw},
         {EventCodes.HEADER_BLOCK_PROVIDER, new HuffmanDecoderProvider()},
         {EventCodes.URI_RESOLVER, uriResolver},
      });
      if (threadContexts == null)
         return false;

      // 8、错误答复创建器、URL重写器。
      Base.ErrorResponseCreater errorResponseCreater = base.getErrorResponseCreater();
      // Both the error response creater and the URL rewriter are optional, but a configured one
      // that fails to install stops the start.
      if (errorResponseCreater != null &&
            !new ErrorResponseAuthenticator().authenticate(lfw, classLoaderPool, errorResponseCreater.jarFile(), errorResponseCreater.className(), threadContexts))
         return false;
      Base.URLRewriter urlRewriter = base.getURLRewriter();
      if (urlRewriter != null &&
            !new UrlRewriterInstaller().authenticate(lfw, classLoaderPool, urlRewriter.jarFile(), urlRewriter.className(), threadContexts))
         return false;

      // 9、服务器上下文与连接上下文。
      Base.ServerSocket[] serverSockets = base.getServerSockets();
      ServerInfo[] servers = new ServerInfo[serverSockets.length];
      boolean ssl = false;
      for (int i = 0; i < servers.length; i++)
      {
         final Base.ServerSocket socketConfig = serverSockets[i];
         // The anonymous address reads the final socketConfig on every call rather than copying
         // its values.
         servers[i] = new ServerContext(socketConfig, new ServerSocketAddress()
         {
            @Override
            public String getAddress()
            {
               return socketConfig.address();
            }

            @Override
            public int getPort()
            {
               return socketConfig.port();
            }
         });
         // Any SSL server socket turns on loading of the TLS socket creator in step 10.
         ssl |= socketConfig.isSSLServerSocket();
      }
      ServerContextCreator contextCreator = new ServerContextCreator();
      // 创建连接上下文失败时丢弃已经创建的连接上下文。
      contextCreator.dispatch(new ErrorHandler()
      {
         @Override
         public void handleError(ServerInfo[] infos)
         {
            // On failure, every server's connections are set to null, so no partly built contexts
            // stay referenced.
            for (ServerInfo info : infos)
               info.setConnections(null);
         }
      });
      // 两个尺寸是每个连接的请求、答复动态表的最大尺寸。
      // 请求动态表至少4096字节：对方收到本端的SETTINGS_HEADER_TABLE_SIZE之前按协议的初始值4096编码。
      if (!contextCreator.submit(lfw, servers, Math.max(base.getRequestDynamicTableMaxSize(), DynamicTable.headerTableDefaultSize), base.getResponseDynamicTableMaxSize(), connectionClasses))
         return false;

      // 10、选择器：打开并绑定所有服务器套接字通道。
      SocketCreatorLoader socketLoader = new SocketCreatorLoader();
      // Disabled when no server uses SSL, so the TLS class is not loaded at all then.
      socketLoader.setEnabled(ssl);
      socketLoader.loadClasses(cl);
      selectorFactory = new NioServerFactory(cl);
      // Opens and binds all server channels. On null, selectorFactory is left for stop() to shut
      // down.
      selector = selectorFactory.createSelector(lfw, debugOutputer, sslConfigurer, socketLoader, servers);
      if (selector == null)
         return false;

      // 11、http处理线程。
      ConnectionContext[] connections = new ContextCollector().getContexts(servers);
      ActiveConnectionQueue activeQueue = new ActiveQueueFactory().createQueue(connections);
      // One thread state per context, indexed the same way as threadContexts.
      ThreadState[] threadStates = new DefaultThreadStateFactory().getThreadStates(threadContexts.length);
      ProtocolProvider protocolProvider = new ApplicationProtocolSetterCreaterImpl_jdk11();
      serverWorkers = new ServerWorkerImpl[threadContexts.length];
      workers = new WorkerThread[threadContexts.length];
      for (int i = 0; i < workers.length; i++)
      {
         serverWorkers[i] = new ServerWorkerImpl(lfw);
         serverWorkers[i].initialize(selector, serverStatus, threadContexts[i], activeQueue, threadStates[i], protocolProvider);
         // 一个连接池即包含所有连接，停止时由它关闭仍打开的套接字。
         if (i == 0)
            connectionPool = serverWorkers[i].createConnectionPool(lfw);
         // Every worker receives the full connection array and shares the single active queue.
         serverWorkers[i].initConnections(connections);
         workers[i] = new WorkerThread(serverWorkers[i], threadStates[i], "qhs-http-" + i);
         // This needs workers[i], so it follows the thread's creation. Threads start only after
         // the shutdown port is ready.
         serverWorkers[i].assignConnections(workers[i], connections);
      }

      // 12、终止端口。
      shutdown = new ShutdownImpl(base.getShutdownPort(), base.getShutdownDigest());
      try
      {
         // If the port cannot be opened, start ends before any worker thread runs.
         shutdown.initialize();
      }
      catch (Throwable e)
      {
         if (lfw != null)
            lfw.write("错误：" + e.getMessage());
         return false;
      }
      shutdown.setServerStatus(serverStatus);
      // Marks the server as exiting so the wait loop returns. It then waits up to 30 seconds for
      // stop(), because the JVM halts once all hooks return.
      shutdownHook = new Thread("qhs-shutdown")
      {
         @Override
         public void run()
         {
            serverStatus.setExiting();
            try
            {
               stopped.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
         }
      };
      // Registered before the workers start, so a JVM exit from this point on still lets stop()
      // finish.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      for (WorkerThread worker : workers)
         worker.start();
      started = true;
      if (lfw != null)
         lfw.write("http服务器已启动，终止端口：127.0.0.1:" + base.getShutdownPort());
      return true;
   }

   /**
    * 等待终止指令：接收到正确的密码后服务器状态变为正在退出。
    */
   private void waitForShutdown()
   {
      // Polls every 200 ms. The flag is set either by a valid command on the shutdown port or by
      // the shutdown hook.
      while (!serverStatus.isExiting())
      {
         shutdown.check();
         // Checked again right after the port check, so a valid command does not wait another
         // interval.
         if (serverStatus.isExiting())
            break;
         try
         {
            Thread.sleep(SHUTDOWN_CHECK_INTERVAL);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   /**
    * 停止服务器，按与创建相反的顺序释放已创建的对象。
    */
   private void stop()
   {
      // Every step runs only if its object exists, so stop() works after a start that failed at
      // any step.
      if (serverStatus != null)
         serverStatus.setExiting();
      // Wakes any thread blocked in select so it sees the exiting flag.
      if (selector != null)
         selector.wakeup();
      if (workers != null)
         for (int i = 0; i < workers.length; i++)
            if (workers[i] != null && workers[i].isAlive())
               serverWorkers[i].stopWorker(workers[i]);
      // Closes sockets still open after the workers stop, before the selector and its channels are
      // closed.
      if (connectionPool != null)
         connectionPool.closeAll();
      if (selector != null)
         new SelectorCloser(selector, selectorFactory).flush();
      else if (selectorFactory != null)
         selectorFactory.shutdown();
      if (shutdown != null)
         shutdown.finish();
      if (threadContextFactory != null)
         threadContextFactory.releaseContexts(threadContexts);
      if (serviceModulePools != null)
         for (ServiceModulePool pool : serviceModulePools)
            pool.clear();
      if (classLoaderPool != null)
         classLoaderPool.clear();
      if (trayService != null)
         trayService.unload(getClass().getClassLoader());
      if (started && logFileWriter != null)
         logFileWriter.write("终止http服务器 -- " + ServerConfigLoader.formatTime(System.currentTimeMillis()));
      // Releases the shutdown hook, which waits on this latch.
      stopped.countDown();
      if (shutdownHook != null)
      {
         try
         {
            // After a normal stop the hook is no longer needed and must not run again at JVM exit.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
         }
         catch (IllegalStateException e)
         {
            // JVM正在退出，钩子线程已经在运行。
         }
      }
   }

   /**
    * 服务器状态：终止端口接收到正确的密码后设置为正在退出。
    */
   private static class ServerStatusImpl implements ServerStatus
   {
      /**
       * volatile so that a flag set by the shutdown thread or the hook is seen by the main loop
       * without locking.
       */
      private volatile boolean exiting = false;

      @Override
      public void setExiting()
      {
         exiting = true;
      }

      @Override
      public boolean isExiting()
      {
         return exiting;
      }
   }
}
