/*
 * Declares a source that passes value nodes to a listener set through setListener. Each node
 * exposes a tag, key and value bytes, a key match, a value index lookup and a last-node flag, and
 * ValueNodeErrors adds three negative codes.
 */
package qhs.codec;

import qhs.interfaces.headerParser.HeaderParser;

public interface ValueNodeSource {

	void setListener(Listener listener);

	Listener getListener();

	interface Listener {

		void gotValueNode(ValueNode node);

	}

	interface ValueNode {

		int getTag();

		byte[] getKeyBytes();

		boolean matchesKey(byte[] key);

		int getLength();

		byte[] getValueBytes();

		int indexOfValue(byte[] value);

		boolean isLast();
	}

	abstract class ValueNodeErrors extends HeaderParser.ParsingResults {

		public static final int ERROR_2000 = -2000;
		public static final int ERROR_2010 = -2010;
		public static final int ERROR_2020 = -2020;
	}
}
