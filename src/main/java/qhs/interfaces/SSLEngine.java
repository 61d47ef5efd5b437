package qhs.interfaces;

/**
 * 持有一个javax.net.ssl.SSLEngine的对象（SSL套接字）。
 */
public interface SSLEngine {

	/**
	 * The wrapped javax.net.ssl engine, for reading session or handshake state.
	 */
	javax.net.ssl.SSLEngine getInnerSSLEngine();
}
