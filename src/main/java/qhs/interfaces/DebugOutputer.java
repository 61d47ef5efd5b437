package qhs.interfaces;

/**
 * Debug sink; each output call is tagged with the id of the thread it comes from.
 */
public interface DebugOutputer {

    DebugOutputerContext get();

    void set(DebugOutputerContext context);

    void output(long threadId, String message);

    void outputRequest(long threadId, String message);

    void outputResponse(long threadId, String message);

    void outputRequestDynamicTableState(long threadId, String message);

    void outputResponseDynamicTableState(long threadId, String message);

    void outputReceivedFrame(long threadId, String message);

    void outputSendingFrame(long threadId, String message);

}
