package qhs.providers;

import qhs.interfaces.FileRetriever;

/**
 * 为每个线程上下文创建文件获取器。
 */
public interface RetrieverProvider {

	/**
	 * Called once per thread context, so each thread gets its own retriever.
	 */
	FileRetriever createRetriever();

}
