/*
 * Returns a new jdk11 protocol setter on each getProtocolSetter call.
 */
package qhs.impl;

import qhs.codec.ProtocolProvider;
import qhs.interfaces.ApplicationProtocolSetter;

public class ApplicationProtocolSetterCreaterImpl_jdk11 implements ProtocolProvider
{
	@Override
	public ApplicationProtocolSetter getProtocolSetter()
	{
		return new ApplicationProtocolSetter_jdk11();
	}
}
