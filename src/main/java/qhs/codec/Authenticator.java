/*
 * Declares a single boolean check that takes a log writer, a class-loader pool, a URL string, a
 * challenge token key and thread contexts.
 */
package qhs.codec;

import qhs.interfaces.ClassLoaderPool;
import qhs.interfaces.LogFileWriter;
import qhs.sys.ThreadAllContext;

public interface Authenticator {

	boolean authenticate(LogFileWriter logFileWriter, ClassLoaderPool classLoaderPool,
			String url, String challengeTokenKey,
			ThreadAllContext[] contexts);

}
