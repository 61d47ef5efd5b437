package qhs.codec;

/**
 * 消息输出器：向操作员显示一条消息。
 *
 * setProperty(消息, 标题)显示带标题的消息；removeProperty(消息)显示错误消息。
 */
public interface KeyValueSink {

	void setProperty(String propertyValue, String propertyName);

	void removeProperty(String propertyValue);
}
