/*
 * Declares scanning a class loader and returning the resulting readable-data detecter.
 */
package qhs.codec;

import qhs.interfaces.ReadableDataDetecter;

public interface Scanner {

	void scanLoader(ClassLoader classLoader) throws Exception;

	ReadableDataDetecter getDetecter();

}
