package qhs.impl;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreaterContext;
import qhs.interfaces.ThreadContext;

/**
 * 用已加载的类创建错误答复创建器对象，并把调用转发给它。
 */
public class ErrorResponseCreaterContextImpl implements ErrorResponseCreaterContext {
	private final qhs.interfaces.ErrorResponseCreater creater;

	public ErrorResponseCreaterContextImpl(ClassContext classContext) throws Throwable {
		// The instance is created before the type check, so a class that does not match still has
		// its constructor run.
		Object o = classContext.getLoadedClass().getConstructor().newInstance();
		if (!(o instanceof qhs.interfaces.ErrorResponseCreater)) {
			throw new Exception(classContext.getLoadedClass().getName() + "类没有实现“" + qhs.interfaces.ErrorResponseCreater.class.getName() + "”接口。");
		}
		this.creater = (qhs.interfaces.ErrorResponseCreater) o;
	}

	/**
	 * Forwarded unchanged; whatever the creater throws reaches the caller.
	 */
	@Override
	public boolean invoke(ThreadContext tc, ErrorReason reason) throws Throwable {
		return creater.invoke(tc, reason);
	}

	@Override
	public String update(String code) throws Throwable {
		return creater.update(code);
	}
}
