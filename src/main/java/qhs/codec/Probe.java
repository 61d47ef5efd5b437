package qhs.codec;

/**
 * The parsed command line: the help flag, the server root (getHost) and the config directory (getPath).
 */
public interface Probe {

	boolean isHelpOnly();

	String getHost();

	String getPath();
}
