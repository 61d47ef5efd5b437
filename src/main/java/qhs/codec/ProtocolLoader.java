package qhs.codec;

import qhs.config.interfaces.Base;
import qhs.interfaces.LogFileWriter;

/**
 * 服务器端访问协议（密钥库）加载器。
 */
public interface ProtocolLoader {

	/**
	 * 返回每个不同密钥库的路径与密码；失败时记录日志并返回null。
	 */
	KeyStoreConfig[] loadProtocols(LogFileWriter logFileWriter, Base base, PasswordProvider passwordProvider);
}
