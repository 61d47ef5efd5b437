package qhs.codec;

/**
 * 为每个线程上下文提供推送器。
 */
public interface StatusPageProvider {

	Pusher getStatusPage();

}
