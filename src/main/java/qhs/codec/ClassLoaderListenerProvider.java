/*
 * Registers class loaders under a tag and supplies a frame context listener.
 */
package qhs.codec;

import qhs.interfaces.FrameContext;

public interface ClassLoaderListenerProvider
{
	public void registerLoader(ClassLoader loader,String tagRequest);
	
	public FrameContext getListener();
}
