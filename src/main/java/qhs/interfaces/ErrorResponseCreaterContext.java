package qhs.interfaces;

/**
 * 错误答复创建器。jar文件内部实现本接口的公开类（带有公开的无参构造方法）由
 * qhs.impl.ErrorResponseCreaterContextImpl创建，每个http处理线程一个实例。
 */
public interface ErrorResponseCreaterContext {

    /**
     * 将错误信息写到tc的答复中；返回false表示没有写。
     */
    boolean invoke(ThreadContext tc, ErrorReason reason) throws Throwable;

    String update(String code) throws Throwable;

}
