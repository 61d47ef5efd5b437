package qhs.codec;

/**
 * 提供解密密钥库文件的密码。
 */
public interface PasswordProvider {

	/**
	 * 返回解密给定密钥库文件的密码；未输入时返回null或空字符串。
	 */
	String getPassword(String keyStore);
}
