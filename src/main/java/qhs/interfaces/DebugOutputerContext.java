package qhs.interfaces;

/**
 * 调试输出器的上下文：qhs.impl.DebugOutputerContextImpl用jar文件内部实现qhs.interfaces.DebugOutputer接口的
 * 公开类（带有公开的无参构造方法）创建，并把调用转发给它；所有线程共用一个实例。
 */
public interface DebugOutputerContext {

    /**
     * One instance serves all threads; threadId tells whose message it is. The outer DebugOutputer
     * serializes calls.
     */
    void output(long threadId, String message);

    void outputRequest(long threadId, String message);

    void outputResponse(long threadId, String message);

    void outputRequestDynamicTableState(long threadId, String message);

    void outputResponseDynamicTableState(long threadId, String message);

    void outputReceivedFrame(long threadId, String message);

    void outputSendingFrame(long threadId, String message);

}
