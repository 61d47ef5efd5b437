package qhs.codec;

/**
 * 消息输出器：向操作员显示一条消息。
 *
 * showMessage(消息, 标题)显示带标题的消息；showError(消息)显示错误消息。
 */
public interface KeyValueSink {

	void showMessage(String message, String title);

	void showError(String message);
}
