/*
 * Declares a store of path-named entries under a root path: text, response headers and byte chunks
 * are written per path, read-only and hidden flags are set, entries deleted, and an entry opened
 * with a HeaderCodec; raw bytes and data can also be written or appended, and the store closed.
 */
package qhs.codec;

import qhs.interfaces.ResponseHeader;

public interface ResourceStore {

	void writeText(String path, String text) throws Exception;

	void writeHeaders(String path, ResponseHeader[] headers) throws Exception;

	void writeChunks(String path, byte[][] chunks) throws Exception;

	void setReadOnly(String path, boolean value) throws Exception;

	void setHidden(String path, boolean value) throws Exception;

	String getRootPath();

	void deleteEntry(String path) throws Exception;

	void closeStore();

	boolean openEntry(String path, HeaderCodec headerCodec) throws Exception;

	void writeBytes(byte[] bytes, int index, HeaderCodec codec) throws Exception;

	void appendData(byte[] data) throws Exception;
}
