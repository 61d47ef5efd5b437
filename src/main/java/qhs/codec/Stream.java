/*
 * Declares a readable byte source with open, end and position queries and a read into a caller
 * array returning an int.
 */
package qhs.codec;

import qhs.interfaces.headerParser.HeaderParser;

public interface Stream {

	boolean isOpen();

	boolean isEnd();

	int getPosition();

	int read(byte[] bytes);

	/**
	 * Adds negative codes -2000 to -2004 on top of those inherited from
	 * HeaderParser.ParsingResults.
	 */
	abstract class StreamErrors extends HeaderParser.ParsingResults {

		public static final int ERROR_2000 = -2000;
		public static final int ERROR_2001 = -2001;
		public static final int ERROR_2002 = -2002;
		public static final int ERROR_2003 = -2003;
		public static final int ERROR_2004 = -2004;
	}
}
