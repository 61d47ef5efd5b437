package qhs.interfaces;

/**
 * Debug sink; each output call is tagged with the id of the frame it concerns.
 */
public interface DebugOutputer {

    DebugOutputerContext get();

    void set(DebugOutputerContext context);

    void output(long frameId, String message);

    void outputRequest(long frameId, String message);

    void outputResponse(long frameId, String message);

    void outputRequestDynamicTableState(long frameId, String message);

    void outputResponseDynamicTableState(long frameId, String message);

    void outputReceivedFrame(long frameId, String message);

    void outputSendingFrame(long frameId, String message);

}
