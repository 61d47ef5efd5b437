package qhs.interfaces;

/**
 * 服务模块。jar文件内部实现本接口的公开类（带有公开的无参构造方法）由
 * qhs.impl.ServiceModuleContextImpl创建，每个http处理线程各有一个实例。
 * 请求路径与getID()相同的请求交给该线程的服务模块处理。
 */
public interface ServiceModule {

    /**
     * 服务模块ID，即本模块处理的请求路径，例如“/hello”。
     */
    String getID();

    /**
     * 处理一个请求：通过tc读取请求，写出答复。
     */
    void invoke(ThreadContext tc) throws Throwable;

}
