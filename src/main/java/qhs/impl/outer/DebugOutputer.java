package qhs.impl.outer;

import qhs.interfaces.DebugOutputerContext;

/**
 * 调试输出器的外部对象：可以设置调试输出器，并把调用转发给它；没有设置时什么也不输出。
 * 所有线程共用一个对象，所以每个方法都同步。
 */
public class DebugOutputer implements qhs.interfaces.DebugOutputer {

    /**
     * null means no output is produced; set(null) turns output off again.
     */
    private DebugOutputerContext context = null;

    @Override
    public synchronized DebugOutputerContext get() {
        return context;
    }

    @Override
    public synchronized void set(DebugOutputerContext context) {
        this.context = context;
    }

    @Override
    public synchronized void output(long threadId, String message) {
        // The context is called while this object's lock is held. Messages from different threads
        // are therefore serialized, and a slow context also delays set.
        if (context != null) context.output(threadId, message);
    }

    @Override
    public synchronized void outputRequest(long threadId, String message) {
        if (context != null) context.outputRequest(threadId, message);
    }

    @Override
    public synchronized void outputResponse(long threadId, String message) {
        if (context != null) context.outputResponse(threadId, message);
    }

    @Override
    public synchronized void outputRequestDynamicTableState(long threadId, String message) {
        if (context != null) context.outputRequestDynamicTableState(threadId, message);
    }

    @Override
    public synchronized void outputResponseDynamicTableState(long threadId, String message) {
        if (context != null) context.outputResponseDynamicTableState(threadId, message);
    }

    @Override
    public synchronized void outputReceivedFrame(long threadId, String message) {
        if (context != null) context.outputReceivedFrame(threadId, message);
    }

    @Override
    public synchronized void outputSendingFrame(long threadId, String message) {
        if (context != null) context.outputSendingFrame(threadId, message);
    }
}
