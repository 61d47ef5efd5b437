package qhs.interfaces;

/**
 * 调试输出器。jar文件内部实现本接口的公开类（带有公开的无参构造方法）由
 * qhs.impl.DebugOutputerContextImpl创建，所有线程共用一个实例。
 */
public interface DebugOutputerContext {

    void output(long threadId, String message);

    void outputRequest(long threadId, String message);

    void outputResponse(long threadId, String message);

    void outputRequestDynamicTableState(long threadId, String message);

    void outputResponseDynamicTableState(long threadId, String message);

    void outputReceivedFrame(long threadId, String message);

    void outputSendingFrame(long threadId, String message);

}
