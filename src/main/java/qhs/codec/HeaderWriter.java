package qhs.codec;

/**
 * Collects response headers and a status line.
 */
public interface HeaderWriter {

	void writeHeader(String key, String value);

	void writeStatus(String value);
}
