/*
 * Declares a source that returns a PasswordProvider as its configuration.
 */
package qhs.codec;

public interface ConfigSource {

	PasswordProvider getConfig();
}
