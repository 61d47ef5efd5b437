/*
 * Registers class loaders under a tag and supplies a frame parser listener.
 */
package qhs.codec;

import qhs.interfaces.FrameParserListener;

public interface LoaderListenerProvider
{
	public void registerLoader(ClassLoader loader,String tagRequest);
	
	public FrameParserListener getFrameParserListener();
}
