package qhs.codec;

import qhs.interfaces.RequestHeader;

/**
 * 已解码的请求头域集合。
 */
public interface HeaderSet {

	int getHeaderCount();

	RequestHeader getHeader(int index);

	boolean isGet();

	boolean isPost();

	String getMethod();
}
