package qhs.interfaces;

/**
 * 服务模块池，按服务模块ID（请求路径）查找服务模块。每个http处理线程一个。
 */
public interface ServiceModulePool {

    /**
     * 加入服务模块；ID已存在时抛出异常。
     */
    void load(ServiceModule module) throws Throwable;

    /**
     * 返回ID为id的服务模块，没有时返回null。
     */
    ServiceModule get(String id);

    /**
     * Removes all loaded modules, so their IDs can be loaded again.
     */
    void clear();

}
