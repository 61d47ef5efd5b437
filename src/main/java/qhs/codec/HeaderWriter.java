package qhs.codec;

/**
 * Collects response headers and a status line.
 *
 * The same message sink as KeyValueSink under other method names.
 */
public interface HeaderWriter extends KeyValueSink {

	void writeHeader(String key, String value);

	void writeError(String value);

	@Override
	default void setProperty(String propertyValue, String propertyName) {
		writeHeader(propertyValue, propertyName);
	}

	@Override
	default void removeProperty(String propertyValue) {
		writeError(propertyValue);
	}
}
