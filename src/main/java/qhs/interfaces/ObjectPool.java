package qhs.interfaces;

/**
 * 按id提供对象（全局、线程特定、连接特定对象）。对象在第一次获取时创建并缓存。
 */
public interface ObjectPool {

    /**
     * 返回id对应的对象；没有配置该id时返回null。
     */
    Object get(char[] id);

    /**
     * 对所有已创建的对象调用其公开的无参clear()方法（没有该方法的对象跳过）。
     */
    void invokeClearMethodOnBufferedObjects() throws Throwable;

    /**
     * 丢弃所有已创建的对象。
     */
    void clear();

}
