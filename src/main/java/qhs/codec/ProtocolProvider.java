package qhs.codec;

import qhs.interfaces.ApplicationProtocolSetter;

/**
 * 提供应用层协议（ALPN）设置器。
 */
public interface ProtocolProvider {

	ApplicationProtocolSetter getProtocolSetter();
}
