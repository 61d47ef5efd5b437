package qhs.interfaces;

/**
 * 推送请求（PUSH_PROMISE）。
 */
public interface PushPromise {

	/**
	 * Takes the method from the index range startIndex to endIndex of the array.
	 */
	void setMethod(byte[] method, int startIndex, int endIndex);

	void setMethod(byte[] method);

	byte[] getMethod();

	void setPath(byte[] url, int startIndex, int endIndex);

	void setPath(byte[] url);

	byte[] getPath();

	/**
	 * Sends the promise; isSent() reports whether that has happened.
	 */
	void write() throws Exception;

	boolean isSent();
}
