/*
 * Declares a reader that fills a tag buffer between offsets and reports whether an entity tag was
 * found.
 */
package qhs.codec;

import qhs.interfaces.headerParser.HeaderParser;

public interface TagReader {

	boolean readTag(byte[] tagBuffer, int offset, int offset2);

	boolean foundEntityTag();

	byte[] getTagBuffer();

	abstract class TagReaderErrors extends HeaderParser.ParsingResults {

		public static final int ERROR_2000 = -2000;
	}
}
