/*
 * Builds ResponseHeader objects with the help of an analyzer object that is reached only through
 * reflection. setHeaderAnalyzer calls the object's public getMethods() to get three method names
 * and looks up each one among the class's declared methods. It checks that each is public and
 * non-static, with the expected parameter and return types, and only then replaces the static
 * fields together. create lowercases the name, calls the name-check method, gets the normalized
 * value bytes and wraps everything in a ResponseHeaderImpl. create depends on an earlier
 * successful setHeaderAnalyzer.
 */
package qhs.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import qhs.impl.ResponseHeaderImpl;
import qhs.interfaces.ResponseHeader;

public class ResponseHeaderCreater
{
	/**
	 * Shared by all callers and written only at the end of setHeaderAnalyzer, under the class
	 * lock.
	 */
	private static Object analyzer = null;
	private static Method method_checkHeaderName = null;
	private static Method method_getNormalizedValue = null;
	private static Method method_isContentTypeHeader = null;
	
	public synchronized static void setHeaderAnalyzer(Object o) throws Throwable
	{
		if (o == null)
			throw new NullPointerException("o == null");
		
		Method method_checkHeaderName_ = null;
		Method method_isContentTypeHeader_ = null;
		Method method_getNormalizedValue_ = null;
		Class clazz = o.getClass();
		int mods;
		// getDeclaredMethod looks only at the object's exact class and not at inherited methods; a
		// missing method throws NoSuchMethodException.
		Method method_getMethods = clazz.getDeclaredMethod("getMethods"); 
		
		if (!Modifier.isPublic(mods = method_getMethods.getModifiers()))
			throw new Exception("无效对象。(1-1)");
		if (Modifier.isStatic(mods))
			throw new Exception("无效对象。(1-2)");
		if (method_getMethods.getReturnType() != (new String[0]).getClass())
			throw new Exception("无效对象。(1-3)");
		
		String[] methods = null;
		
		try
		{
			methods = (String[]) method_getMethods.invoke(o);
		}
		catch (Throwable ex)
		{
			// Reflection wraps the analyzer's own exception in InvocationTargetException;
			// unwrapping passes the original exception to the caller.
			if (ex instanceof InvocationTargetException)
				throw ((InvocationTargetException) ex).getTargetException();
			else
				throw ex;
		}
		
		// Expected order: name check (String, void), content-type test (no arguments, boolean),
		// normalizer (String to byte[]).
		if (methods.length != 3)
			throw new Exception("无效对象。(1-4)");
		
		method_checkHeaderName_ = clazz.getDeclaredMethod(methods[0], String.class);
		
		if (!Modifier.isPublic(mods = method_checkHeaderName_.getModifiers()))
			throw new Exception("无效对象。(2-1)");
		if (Modifier.isStatic(mods))
			throw new Exception("无效对象。(2-2)");
		if (method_checkHeaderName_.getReturnType() != void.class)
			throw new Exception("无效对象。(2-3)");
		
		method_isContentTypeHeader_ = clazz.getDeclaredMethod(methods[1]);
		
		if (!Modifier.isPublic(mods = method_isContentTypeHeader_.getModifiers()))
			throw new Exception("无效对象。(3-1)");
		if (Modifier.isStatic(mods))
			throw new Exception("无效对象。(3-2)");
		if (method_isContentTypeHeader_.getReturnType() != boolean.class)
			throw new Exception("无效对象。(3-3)");
		
		method_getNormalizedValue_ = clazz.getDeclaredMethod(methods[2], String.class);
		
		if (!Modifier.isPublic(mods = method_getNormalizedValue_.getModifiers()))
			throw new Exception("无效对象。(4-1)");
		if (Modifier.isStatic(mods))
			throw new Exception("无效对象。(4-2)");
		if (method_getNormalizedValue_.getReturnType() != (new byte[0]).getClass())
			throw new Exception("无效对象。(4-3)");
		
		// Assigned only after every check passes, so a failed call keeps the previous analyzer.
		method_checkHeaderName = method_checkHeaderName_;
		method_getNormalizedValue = method_getNormalizedValue_;
		method_isContentTypeHeader = method_isContentTypeHeader_;
		ResponseHeaderCreater.analyzer = o;
	}
	
	public synchronized static ResponseHeader create(String name, String value, boolean throwException) throws Throwable
	{
		if (name == null)
			throw new NullPointerException("name == null");
		if (name.length() == 0)
			throw new NullPointerException("name.length() == 0");
		if (value == null)
			throw new NullPointerException("value == null");
		
		// toLowerCase uses the default locale; the analyzer and the header both get the lowercased
		// name.
		name = name.toLowerCase();
		
		try
		{
			// The check returns void, so a rejected name must be signalled by an exception.
			method_checkHeaderName.invoke(analyzer, name);
		}
		catch (Throwable ex)
		{
			if (ex instanceof InvocationTargetException)
				throw ((InvocationTargetException) ex).getTargetException();
			else
				throw ex;
		}
		
		byte[] normalizedValue = null;
		
		try
		{
			normalizedValue = (byte[]) method_getNormalizedValue.invoke(analyzer, value);
		}
		catch (Throwable ex)
		{
			if (ex instanceof InvocationTargetException)
				throw ((InvocationTargetException) ex).getTargetException();
			else
				throw ex;
		}
		
		return new ResponseHeaderImpl(name, value, normalizedValue, throwException);
	}
	
	/**
	 * Same as the three-argument create with throwException false.
	 */
	public synchronized static ResponseHeader create(String name, String value) throws Throwable
	{
		return create(name, value, false);
	}
}
