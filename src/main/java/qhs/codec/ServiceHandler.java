package qhs.codec;

import qhs.sys.ThreadAllContext;

/**
 * 将错误信息发送给客户端（错误页面）。返回true表示至少头部块已经发送。
 */
public interface ServiceHandler {

	boolean sendErrorPage(ThreadAllContext context, int errorCode, String errorText);

}
