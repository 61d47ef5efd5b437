/*
 * Picks a password provider: a ConsolePasswordPrompter when the JVM has an interactive console,
 * otherwise a PasswordPrompter.
 */
package app.connection;

import qhs.codec.ConfigSource;
import qhs.codec.PasswordProvider;

public class ConfigSourceImpl implements ConfigSource {
    @Override
    public PasswordProvider getConfig() {
        if (System.console() != null) {
            return new ConsolePasswordPrompter();
        }
        return new PasswordPrompter();
    }
}
