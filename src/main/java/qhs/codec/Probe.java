package qhs.codec;

/**
 * Reports whether a host and path can be reached.
 */
public interface Probe {

	boolean isReachable();

	String getHost();

	String getPath();
}
