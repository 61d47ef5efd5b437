package qhs.interfaces;

/**
 * 头帧日志记录器；即{@link DebugListener}。
 */
public interface FrameLogger extends DebugListener {
}
