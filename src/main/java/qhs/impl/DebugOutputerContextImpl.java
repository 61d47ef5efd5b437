package qhs.impl;

import qhs.interfaces.ClassContext;
import qhs.interfaces.DebugOutputerContext;

/**
 * 用已加载的类创建调试输出器对象，并把调用转发给它。
 */
public class DebugOutputerContextImpl implements DebugOutputerContext {
	private final qhs.interfaces.DebugOutputer outputer;

	/**
	 * Reflective failures (a missing constructor, or a constructor that throws) propagate as
	 * Throwable to the caller.
	 */
	public DebugOutputerContextImpl(ClassContext classContext) throws Throwable {
		// The instance is created before the type check, so the constructor of a non-matching
		// class still runs once.
		Object o = classContext.getLoadedClass().getConstructor().newInstance();
		if (!(o instanceof qhs.interfaces.DebugOutputer)) {
			throw new Exception(classContext.getLoadedClass().getName() + "类没有实现“" + qhs.interfaces.DebugOutputer.class.getName() + "”接口。");
		}
		this.outputer = (qhs.interfaces.DebugOutputer) o;
	}

	/**
	 * Every call is forwarded unchanged; exceptions from the outputer reach the caller.
	 */
	@Override
	public void output(long threadId, String message) {
		outputer.output(threadId, message);
	}

	@Override
	public void outputRequest(long threadId, String message) {
		outputer.outputRequest(threadId, message);
	}

	@Override
	public void outputResponse(long threadId, String message) {
		outputer.outputResponse(threadId, message);
	}

	@Override
	public void outputRequestDynamicTableState(long threadId, String message) {
		outputer.outputRequestDynamicTableState(threadId, message);
	}

	@Override
	public void outputResponseDynamicTableState(long threadId, String message) {
		outputer.outputResponseDynamicTableState(threadId, message);
	}

	@Override
	public void outputReceivedFrame(long threadId, String message) {
		outputer.outputReceivedFrame(threadId, message);
	}

	@Override
	public void outputSendingFrame(long threadId, String message) {
		outputer.outputSendingFrame(threadId, message);
	}
}
