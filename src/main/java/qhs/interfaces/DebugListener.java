package qhs.interfaces;

/**
 * 推送请求的调试听者：记录写入的头域与发送的帧。
 */
public interface DebugListener {

	void addHeader(String name, String value);

	/**
	 * promisedStreamIdentifier is the stream reserved by the PUSH_PROMISE frame, as in HTTP/2.
	 */
	void logPushPromiseFrame(int streamIdentifier, int promisedStreamIdentifier, boolean endHeaders, int length);

	void logContinuationFrame(int streamIdentifier, boolean endHeaders, boolean endStream, int length);
}
