package qhs.interfaces;

/**
 * 错误答复创建器的上下文：qhs.impl.ErrorResponseCreaterContextImpl用jar文件内部实现
 * qhs.interfaces.ErrorResponseCreater接口的公开类（带有公开的无参构造方法）创建，并把调用转发给它；
 * 每个http处理线程一个实例。
 */
public interface ErrorResponseCreaterContext {

    /**
     * 将错误信息写到tc的答复中；返回false表示没有写。
     */
    boolean invoke(ThreadContext tc, ErrorReason reason) throws Throwable;

    /**
     * The outer ErrorResponseCreater returns null for this call when no context is set.
     */
    String update(String code) throws Throwable;

}
