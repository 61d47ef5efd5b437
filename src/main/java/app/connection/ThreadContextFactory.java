/*
 * Builds one ThreadAllContext per worker thread, or a single one in single-thread mode, and later
 * releases them. allocateContexts first picks the shared services out of [id, object] pairs. For
 * each thread it then creates that thread's own objects: buffers, response writers, an HPACK
 * decoder, URI parsers, object pools and a stream buffer pool. These are packed with the shared
 * services into id/object pairs for the ThreadAllContext constructor. The current-time object of
 * each context is kept for getCurrentTimes, and releaseContexts clears and closes the contexts.
 */
package app.connection;

import qhs.config.interfaces.Base;
import qhs.codec.BlockTransform;
import qhs.codec.BufferPool;
import qhs.codec.ClassLoaderListenerProvider;
import qhs.codec.ContextPool;
import qhs.codec.EventCodes;
import qhs.codec.HeaderBlockProvider;
import qhs.codec.LoaderListenerProvider;
import qhs.codec.ModulePoolProvider;
import qhs.codec.ResourceStore;
import qhs.providers.RetrieverProvider;
import qhs.codec.Scanner;
import qhs.codec.StatusPageProvider;
import qhs.codec.UriResolver;
import qhs.codec.HandlerProvider;
import qhs.impl.HTTPResponseImpl;
import qhs.impl.Http2PushPromiseWriter;
import qhs.impl.ObjectPoolImpl;
import qhs.impl.outer.DebugOutputer;
import qhs.interfaces.CurrentTime;
import qhs.interfaces.ServerStatus;
import qhs.interfaces.ServiceModulePool;
import qhs.sys.CurrentTimeImpl;
import qhs.sys.ExceptionOutputer;
import qhs.sys.MutexImpl;
import qhs.sys.ThreadAllContext;
import qhs.sys.ThreadAllContext_ObjectNames;

/*
 * 线程上下文工厂类。
 */
public class ThreadContextFactory implements ContextPool {
   /**
    * Error code of the last allocateContexts call: 0 on success, 1000 when reading the inputs
    * throws (for example a failed cast when an id carries the wrong type), and 1010 when building
    * a context throws.
    */
   private int codeLocation;
//.........其他变量.........
   private CurrentTime[] currentTimes = null;
//------构造器---------
   public ThreadContextFactory(){
   }
//------私有-------
   private ObjectPool2 createStreamBufferPool(Base base){  //创建流缓冲区池。
      // Each thread gets its own pool with one state per concurrent stream and one more for a stream
      // refused over the limit, whose header block must still be decoded in order; a limit of 100
      // streams gives 101 states, each holding its own header block and payload buffers.
      int headersBufferSize = base.getHTTPRequest().headerBlockBufferSize();
      int payloadBufferSize = base.getHTTPRequest().payloadBodyBufferSize();
      CodecState[] states = new CodecState[base.getConcurrentStreamMaxCount() + 1];
      for(int i=0; i<states.length; i++){
         states[i] = new CodecState(headersBufferSize, payloadBufferSize);
      }
      // The pool is built over the states array created just above.
      return new ObjectPool2(states);
   }
//------公开-------
   public int getCodeLocation(){
      return codeLocation;
   }
   @Override
   public CurrentTime[] getCurrentTimes(){  //获取当前时间集合。
      // Returns a copy of the array, so callers cannot replace its entries, though the time
      // objects themselves are shared. Before the first successful allocation it returns null.
      return currentTimes==null ? null:currentTimes.clone();
   }
//------实现线程上下文池接口-------
   @Override
   public ThreadAllContext[] allocateContexts(Object[][] objectImpls){    
      codeLocation = 0;
      Base base = null;
      qhs.config.MediaTypes mediaTypes = null; 
      ResourceStore resourceStore = null; 
      qhs.interfaces.ObjectPool globalObjectPool = null; 
      ServerStatus serverStatus = null; 
      DebugOutputer debugOutputer = null; 
      ClassLoaderListenerProvider classLoaderListenerProvider = null; 
      StatusPageProvider statusPageProvider = null; 
      BufferPool byteBufferPool = null; 
      RetrieverProvider retrieverProvider = null; 
      HandlerProvider handlerProvider = null; 
      Scanner scanner = null; 
      ModulePoolProvider modulePoolProvider = null; 
      qhs.config.Objects.ThreadSpecificObjectClass[] threadSpecificObjectsClasses = null; 
      qhs.interfaces.LogFileWriter logFileWriter = null; 
      HeaderBlockProvider headerBlockProvider = null; 
      LoaderListenerProvider loaderListenerProvider = null; 
      UriResolver uriResolver = null; 

      try{
         for(Object[] objectImpl:objectImpls){
            // Malformed entries (null, a length other than 2, a non-Integer id, or a null object)
            // and unknown ids are skipped. A later pair with the same id overwrites an earlier
            // one.
            if(objectImpl!=null && objectImpl.length==2 && objectImpl[0]!=null && objectImpl[0] instanceof Integer && objectImpl[1]!=null){
               int objectID = ((Integer)objectImpl[0]).intValue();
               Object implObject = objectImpl[1];
               if(objectID == ThreadAllContext_ObjectNames.BASE){  
                  base = (Base)implObject;
                  continue;
               }
               if(objectID == ThreadAllContext_ObjectNames.MEDIA_TYPES){
                  mediaTypes = (qhs.config.MediaTypes)implObject;
                  continue;
               }
               if(objectID == ThreadAllContext_ObjectNames.RESOURCE_STORE){
                  resourceStore = (ResourceStore)implObject;
                  continue;
               }
               if(objectID == ThreadAllContext_ObjectNames.GLOBAL_OBJECT_POOL){
                  globalObjectPool = (qhs.interfaces.ObjectPool)implObject;
                  continue;
               }
               if(objectID == ThreadAllContext_ObjectNames.SERVER_STATUS){ 
                  serverStatus = (ServerStatus)implObject;
                  continue;
               }
               if(objectID == ThreadAllContext_ObjectNames.DEBUG_OUTPUTER_OUTER){ 
                  debugOutputer = (DebugOutputer)implObject;
                  continue;
               }
               // The ids come from two constant sets checked in one chain, so the first matching
               // check decides which variable receives an object.
               if(objectID == EventCodes.CLASS_LOADER_LISTENER_PROVIDER){  
                  classLoaderListenerProvider = (ClassLoaderListenerProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.STATUS_PAGE_PROVIDER){  
                  statusPageProvider = (StatusPageProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.BYTE_BUFFER_POOL){  
                  byteBufferPool = (BufferPool)implObject;
                  continue;
               }
               if(objectID == EventCodes.RETRIEVER_PROVIDER){  
                  retrieverProvider = (RetrieverProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.VALUE_PROVIDER){  
                  handlerProvider = (HandlerProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.SCANNER){  
                  scanner = (Scanner)implObject;
                  continue;
               }
               if(objectID == EventCodes.MODULE_POOL_PROVIDER){  
                  modulePoolProvider = (ModulePoolProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.THREAD_SPECIFIC_OBJECT_CLASSES){  
                  threadSpecificObjectsClasses = (qhs.config.Objects.ThreadSpecificObjectClass[])implObject;
                  continue;
               }
               if(objectID == EventCodes.LOG_FILE_WRITER){  
                  logFileWriter = (qhs.interfaces.LogFileWriter)implObject;   
                  continue;
               }
               if(objectID == EventCodes.HEADER_BLOCK_PROVIDER){  //注意：头部块在创建线程全局上下文时就可以使用了。
                  headerBlockProvider = (HeaderBlockProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.LOADER_LISTENER_PROVIDER){  //注意：加载器监听在创建线程全局上下文时就可以使用了。
                  loaderListenerProvider = (LoaderListenerProvider)implObject;
                  continue;
               }
               if(objectID == EventCodes.URI_RESOLVER){  //UriParser提供器。
                  uriResolver = (UriResolver)implObject;
                  continue;
               }
            }
         }
      }catch(Throwable e){
         // The loop only assigns variables, so a throw here comes from the casts.
         codeLocation = 1000;
         return null;
      }
//----------------
      java.util.List<Object[]> list = new java.util.ArrayList<Object[]>();
       
      // One context per thread, e.g. 8 threads give 8 contexts. servicemodulePools is indexed with
      // the same i, so the provider must supply at least that many pools.
      ThreadAllContext[] contexts = new ThreadAllContext[base.getSingleThreadModel() ? 1:base.getThreadCount()];  //创建线程上下文。
      ServiceModulePool[] servicemodulePools = modulePoolProvider.getModulePools();  //获取服务模块池集合。
      // Read once and shared by all threads. getRawOffset excludes daylight saving time.
      java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
      // This yields a string such as "PathComponentMaxLength=2048, QueryComponentMaxLength=1024",
      // which is passed to both parsers created for each thread.
      String componentMaxLengths = "PathComponentMaxLength=" + base.getURIParser().pathMaxLength() + ", " + "QueryComponentMaxLength" + '=' + base.getURIParser().queryMaxLength();
      for(int i=0; i<contexts.length; i++){
         try{
            StaticTable staticTable = new StaticTable();
            // Each thread takes two 64 KiB buffers from the shared pool. buffer2 and staticTable
            // are then handed to the response, the push response and the push promise writer
            // alike.
            java.nio.ByteBuffer buffer1 = byteBufferPool.acquire(65536);
            java.nio.ByteBuffer buffer2 = byteBufferPool.acquire(65536);
            HTTPResponseImpl response = new HTTPResponseImpl(staticTable, buffer2, base.getHeaderCompression());
            HTTPResponseImpl pushResponse = new HTTPResponseImpl(staticTable, buffer2, base.getHeaderCompression());
            BlockTransform blockTransform = headerBlockProvider.createBlockTransform();  //头部压缩转换器。
            // The decoder is given a limit of 70*1024 = 71680 bytes.
            HpackDecoder hpackDecoder = new HpackDecoder(blockTransform, 70*1024);  //请求头块解码器。
            Http2PushPromiseWriter pushPromiseWriter = new Http2PushPromiseWriter(staticTable, buffer2, base.getHeaderCompression());
            // The list is reused for every thread and cleared in the finally block, so each
            // context receives only its own pairs.
            list.add(new Object[]{ThreadAllContext_ObjectNames.DOCUMENT_ROOT, base.getDocumentRoot()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.BASE, base});
            list.add(new Object[]{ThreadAllContext_ObjectNames.CLASS_LOADER_LISTENER, classLoaderListenerProvider.getListener()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.STATUS_PAGE, statusPageProvider.getStatusPage()});
            // Each thread gets its own time object; these are what getCurrentTimes later exposes.
            list.add(new Object[]{ThreadAllContext_ObjectNames.CURRENT_TIME, new CurrentTimeImpl()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.HTTP_RESPONSE, response});
            list.add(new Object[]{ThreadAllContext_ObjectNames.PUSHED_RESPONSE, pushResponse});
            list.add(new Object[]{ThreadAllContext_ObjectNames.FRAME_MAX_SIZE, base.getFrameMaxSize()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.HPACK_DECODER, hpackDecoder});
            list.add(new Object[]{ThreadAllContext_ObjectNames.PUSH_PROMISE_WRITER, pushPromiseWriter});
            list.add(new Object[]{ThreadAllContext_ObjectNames.FRAME_PARSER_LISTENER, loaderListenerProvider.getFrameParserListener()});  //获取帧解析监听通知器。
            list.add(new Object[]{ThreadAllContext_ObjectNames.BUFFER1, buffer1});
            list.add(new Object[]{ThreadAllContext_ObjectNames.BUFFER2, buffer2});
            list.add(new Object[]{ThreadAllContext_ObjectNames.FILE_RETRIEVER, retrieverProvider.createRetriever()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.MEDIA_TYPES, mediaTypes});
            
            list.add(new Object[]{ThreadAllContext_ObjectNames.VALUE_OBJECT, handlerProvider.getHandler()});
            
            list.add(new Object[]{ThreadAllContext_ObjectNames.GLOBAL_OBJECT_POOL, globalObjectPool});
            // A new pool is built for each thread from the same configured classes, so
            // thread-specific objects are not shared between threads.
            list.add(new Object[]{ThreadAllContext_ObjectNames.THREAD_SPECIFIC_OBJECT_POOL, new ObjectPoolImpl(threadSpecificObjectsClasses)});  //线程特有对象池。
            list.add(new Object[]{ThreadAllContext_ObjectNames.TIME_ZONE_OFFSET, Long.valueOf(timeZone.getRawOffset())});
            list.add(new Object[]{ThreadAllContext_ObjectNames.PATH_CONVERTER, new qhs.impl.PathConverterImpl()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.SERVER_STATUS, serverStatus});
            list.add(new Object[]{ThreadAllContext_ObjectNames.URIPARSER, uriResolver.createParser(componentMaxLengths)});
            list.add(new Object[]{ThreadAllContext_ObjectNames.URIPARSER_PUSH, uriResolver.createParser(componentMaxLengths)});
            list.add(new Object[]{ThreadAllContext_ObjectNames.RESOURCE_STORE, resourceStore});
            list.add(new Object[]{ThreadAllContext_ObjectNames.READABLE_DATA_DETECTER, scanner.getDetecter()});
            // Each thread gets the module pool at its own index.
            list.add(new Object[]{ThreadAllContext_ObjectNames.SERVICE_MODULE_POOL, servicemodulePools[i]});  //服务模块池。
            // Each thread builds its own pool, so stream states are never shared between threads.
            list.add(new Object[]{ThreadAllContext_ObjectNames.STREAM_BUFFER_POOL, createStreamBufferPool(base)});      //请求流缓存状态池。
            list.add(new Object[]{ThreadAllContext_ObjectNames.STATIC_TABLE, staticTable});
            list.add(new Object[]{ThreadAllContext_ObjectNames.ERROR_PAGE_SENDER, new ErrorPageSender()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.MUTEX, new MutexImpl()});
            list.add(new Object[]{ThreadAllContext_ObjectNames.DEBUG_OUTPUTER_OUTER, debugOutputer});
            list.add(new Object[]{ThreadAllContext_ObjectNames.HRT_CONTEXT_HOLDER, new HrtContextHolder()});  //高精度时间上下文持有者。
            // Copies the pairs into the array form the ThreadAllContext constructor takes.
            Object[][] objects = new Object[list.size()][];
            for(int m=0; m<objects.length; m++){
               objects[m] = list.get(m);
            }
            contexts[i] = new ThreadAllContext(objects);
         }catch(Throwable e){
            codeLocation = 1010;
            if(logFileWriter != null){
               logFileWriter.write("错误：创建" + ThreadAllContext.class.getName() + "类型对象时抛出异常：\r\n" + ExceptionOutputer.getExceptionString(e));
            }
            // Contexts built before the failure are released; the slots not yet filled are null
            // and releaseContexts skips them.
            releaseContexts(contexts);
            return null;
         }finally{
            list.clear();
         }
      }
//----------------保存各线程的当前时间对象---------------------
      currentTimes = new CurrentTime[contexts.length];
      // Stored only after every context has been built, so a failed call leaves the times of the
      // previous call in place.
      for(int i=0; i<currentTimes.length; i++){
         currentTimes[i] = contexts[i].currentTime;
      }
      return contexts;
   }
   @Override
   public void releaseContexts(ThreadAllContext[] contexts){  //释放线程上下文。
      // A null array is a no-op.
      if(contexts == null){
         return;
      }
      for(int i=0; i<contexts.length; i++){
         ThreadAllContext context = contexts[i];
         if(context != null){
            // The thread-specific pool is cleared before the context is closed and cleared.
            if(context.threadSpecificObjectPool != null){
               context.threadSpecificObjectPool.clear();
            }
            context.close();
            context.clear();
            // The caller's array is modified, so a second release of the same array skips every
            // entry.
            contexts[i] = null;
         }
      }
   }
}
