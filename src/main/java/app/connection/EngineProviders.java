package app.connection;

import qhs.codec.ClassLoaderListenerProvider;
import qhs.codec.HandlerProvider;
import qhs.codec.LoaderListenerProvider;
import qhs.codec.PacketHandler;
import qhs.codec.Pusher;
import qhs.codec.Scanner;
import qhs.codec.StatusPageProvider;
import qhs.config.FileCache;
import qhs.impl.FileMemoryCache;
import qhs.impl.FileRetrieverImpl;
import qhs.interfaces.FileRetriever;
import qhs.interfaces.FrameContext;
import qhs.interfaces.FrameParserListener;
import qhs.interfaces.ReadableDataDetecter;
import qhs.providers.RetrieverProvider;
import qhs.sys.FrameContextImpl;
import qhs.sys.FrameParserListenerImpl;
import qhs.sys.ReadableDataDetecterImpl;

/**
 * http/2引擎的各提供器：ThreadContextFactory为每个线程上下文调用一次各获取方法，
 * 每次都创建新的（线程专用的）对象。引擎的类都是内置的，所以登记类加载器的方法不做任何事。
 */
public class EngineProviders implements ClassLoaderListenerProvider, LoaderListenerProvider,
		StatusPageProvider, RetrieverProvider, HandlerProvider, Scanner {
	private final FileMemoryCache fileCache;

	/**
	 * @param fileCache FileCache.xml的配置；为null或没有访存块时不缓存文件
	 */
	public EngineProviders(FileCache fileCache) {
		// An empty chunk list counts the same as a missing config: fileCache stays null and no
		// file is cached.
		this.fileCache = fileCache == null || fileCache.getMemoryChunks().length == 0 ? null : new FileMemoryCache(fileCache);
	}

	@Override
	public void registerLoader(ClassLoader loader, String tagRequest) {
	}

	@Override
	public FrameContext getListener() {
		return new FrameContextImpl();
	}

	@Override
	public FrameParserListener getFrameParserListener() {
		return new FrameParserListenerImpl();
	}

	@Override
	public Pusher getStatusPage() {
		return new StaticPusher();
	}

	@Override
	public FileRetriever createRetriever() {
		// Every retriever gets the same memory cache built in the constructor; only the retriever
		// object is new per thread.
		return new FileRetrieverImpl(fileCache);
	}

	@Override
	public void load(ClassLoader classLoader, String dirs) {
	}

	@Override
	public PacketHandler getHandler() {
		// Each thread gets its own handler because RequestHandler keeps per-request buffers and
		// the push flag in fields.
		return new RequestHandler();
	}

	@Override
	public void scanLoader(ClassLoader classLoader) throws Exception {
	}

	@Override
	public ReadableDataDetecter getDetecter() {
		return new ReadableDataDetecterImpl();
	}
}
