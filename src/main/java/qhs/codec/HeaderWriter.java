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
	default void showMessage(String message, String title) {
		writeHeader(message, title);
	}

	@Override
	default void showError(String message) {
		writeError(message);
	}
}
