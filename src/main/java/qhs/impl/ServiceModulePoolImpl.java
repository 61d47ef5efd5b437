package qhs.impl;

import java.util.HashMap;

import qhs.interfaces.ServiceModule;
import qhs.interfaces.ServiceModulePool;

/**
 * 服务模块池实现：服务模块ID（请求路径）到服务模块的映射。
 */
public class ServiceModulePoolImpl implements ServiceModulePool {
	private final HashMap<String, ServiceModule> modules = new HashMap<String, ServiceModule>();

	@Override
	public synchronized void load(ServiceModule module) throws Throwable {
		// getID is called once here. A null or duplicate id throws and leaves the map unchanged,
		// so the first module loaded under an id keeps it.
		String id = module.getID();
		if (id == null) {
			throw new Exception(module.getClass().getName() + "类的服务模块ID为null。");
		}
		if (modules.containsKey(id)) {
			throw new Exception("服务模块ID“" + id + "”重复。");
		}
		modules.put(id, module);
	}

	@Override
	public synchronized ServiceModule get(String id) {
		// Returns null for an unknown id.
		return modules.get(id);
	}

	@Override
	public synchronized void clear() {
		modules.clear();
	}
}
