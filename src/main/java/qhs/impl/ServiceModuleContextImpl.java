package qhs.impl;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ServiceModule;
import qhs.interfaces.ThreadContext;

/**
 * 用已加载的类创建服务模块对象，并把调用转发给它。
 */
public class ServiceModuleContextImpl implements ServiceModule {
	private final ServiceModule module;
	private final String id;

	public ServiceModuleContextImpl(ClassContext classContext) throws Throwable {
		// Needs a public no-argument constructor. An exception from that constructor arrives
		// wrapped in InvocationTargetException.
		Object o = classContext.getLoadedClass().getConstructor().newInstance();
		// Checked only after construction, so the constructor has already run even when the class
		// is rejected.
		if (!(o instanceof ServiceModule)) {
			throw new Exception(classContext.getLoadedClass().getName() + "类没有实现“" + ServiceModule.class.getName() + "”接口。");
		}
		this.module = (ServiceModule) o;
		// ID只读取一次，加载之后不变。
		this.id = module.getID();
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public void invoke(ThreadContext tc) throws Throwable {
		module.invoke(tc);
	}
}
