package qhs.codec;

/**
 * The parsed command line: the help flag, the server root and the config directory.
 */
public interface Probe {

	boolean isHelpOnly();

	String getServerRoot();

	String getConfigRoot();
}
