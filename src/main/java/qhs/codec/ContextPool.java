package qhs.codec;

import qhs.interfaces.CurrentTime;
import qhs.sys.ThreadAllContext;

/**
 * 线程上下文池：按 {ID, 对象} 的组为每个http处理线程创建一个线程上下文。
 */
public interface ContextPool {

	ThreadAllContext[] allocateContexts(Object[][] objectImpls);

	void releaseContexts(ThreadAllContext[] contexts);

	CurrentTime[] getCurrentTimes();

}
