/*
 * Builds URI parsers by reflection. registerHandler stores a class loader and a class name. Each
 * later createParser call loads that class, finds its (String, UFormDataParser) constructor and
 * builds an instance from the config and a new UFormDataParserImpl.
 */
package app.connection;

import java.lang.reflect.Constructor;

import qhs.codec.UriResolver;
import qhs.impl.UFormDataParserImpl;
import qhs.interfaces.UFormDataParser;
import qhs.interfaces.URIParser;

public class ReflectiveUriParserFactory implements UriResolver {
	private ClassLoader classLoader = null;
	private String parserClassName = null;

	@Override
	public void registerHandler(ClassLoader classLoader, String className) {
		this.classLoader = classLoader;
		this.parserClassName = className;
	}
	
	@Override
	public URIParser createParser(String config) {
		try {
			Class<?> parserType = classLoader.loadClass(parserClassName);
			Constructor<?> ctor = parserType.getConstructor(String.class, UFormDataParser.class);
			return (URIParser) ctor.newInstance(config, new UFormDataParserImpl());
		} catch (Throwable ex) {
			return null;
		}
	}
}
