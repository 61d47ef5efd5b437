package qhs.codec;

/**
 * 一个密钥库文件及解密它的密码。
 */
public interface KeyStoreConfig {

	/** 密钥库文件的路径。 */
	String getKeyStore();

	/** 解密密钥库文件的密码。 */
	String getPassword();
}
