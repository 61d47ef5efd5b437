/*
 * Supplies a Selector from the qhs.sys.outer package.
 */
package qhs.codec;

import qhs.sys.outer.Selector;

public interface SelectorProvider
{
	public Selector getSelector();
}
