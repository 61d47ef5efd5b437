package qhs.codec;

import qhs.interfaces.URIParser;

/**
 * URIParser提供器：按登记的类名创建URIParser。
 */
public interface UriResolver {

	/**
	 * 登记用来加载URIParser实现类的类加载器与类名。
	 */
	void registerHandler(java.lang.ClassLoader handler, String entityName);

	/**
	 * @param data 配置，例如"PathComponentMaxLength=N, QueryComponentMaxLength=M"
	 * @return 新的URIParser；失败时返回null
	 */
	URIParser createParser(String data);
}
