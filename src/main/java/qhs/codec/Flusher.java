/*
 * Declares a single flush operation with no arguments and no result.
 */
package qhs.codec;

public interface Flusher {

	void flush();

}
